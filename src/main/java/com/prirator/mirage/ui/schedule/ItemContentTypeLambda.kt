/*
 * Each call reads the item at the index and returns contentType's answer for it, which may be
 * null.
 */
package com.prirator.mirage.ui.schedule

// Maps an item index to the content type of the item at that index.
internal class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
