/*
 * Returns null for every item, so all items share one content type.
 */
package com.prirator.mirage.ui.festivals

internal object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
