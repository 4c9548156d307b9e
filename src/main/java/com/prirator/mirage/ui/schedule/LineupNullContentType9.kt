/*
 * Ignores the item it receives and yields the same result for every call.
 */
package com.prirator.mirage.ui.schedule

// Default content type: every item shares the same (null) type.
private fun lineupNullContentType9(item: Any?): Any? {
    return null
}
