/*
 * Converts a Number argument to Int and returns its element's contentType; out-of-range indexes
 * throw.
 */
package com.prirator.mirage.ui.festivals

class ItemContentTypeSecond(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = contentType(items[(item as Number).toInt()])
}
