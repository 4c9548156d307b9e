/*
 * Returns null for every item, giving all list items one shared content type.
 */
package com.prirator.mirage.ui.festivals

// Content type for list items: always null.
object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
