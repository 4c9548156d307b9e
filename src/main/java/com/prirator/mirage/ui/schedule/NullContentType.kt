/*
 * One shared function that returns null for every item passed to it.
 */
package com.prirator.mirage.ui.schedule

// Default content type for list items: none.
internal object NullContentType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
