/*
 * Returns one fixed result for any item, so pack lineup items never differ.
 */
package com.prirator.mirage.ui.schedule

// Default content type: every item shares the same (null) type.
private fun packLineupNullContentType1(item: Any?): Any? {
    return null
}
