/*
 * Gives every now-playing item one result, whatever value or null is passed.
 */
package com.prirator.mirage.ui.schedule

// Default content type: every item shares the same (null) type.
private fun nowNullContentType1(item: Any?): Any? {
    return null
}
