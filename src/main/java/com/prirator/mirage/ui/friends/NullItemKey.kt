package com.prirator.mirage.ui.friends

/**
 * Per-item function for lazy lists that returns `null` for every item.
 */
internal val NullItemKey: (item: Any?) -> Any? = { null }
