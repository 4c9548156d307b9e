/*
 * Accepts any argument, including null, and never inspects it.
 */
package com.prirator.mirage.ui.schedule

// Default content type: every item shares the same (null) type.
private fun lineupNullContentType5(item: Any?): Any? {
    return null
}
