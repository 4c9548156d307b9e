package com.prirator.mirage.ui.friends

// Default content type for lazy items: every item shares the same (null) type.
internal val nullContentType: (Any?) -> Any? = { null }
