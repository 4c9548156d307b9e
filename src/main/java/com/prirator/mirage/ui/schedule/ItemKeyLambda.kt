/*
 * Each call reads the item at the index, so an out-of-range index throws, then applies key.
 */
package com.prirator.mirage.ui.schedule

// Maps an item index to the key of the item at that index.
internal class ItemKeyLambda(
    private val key: ((Any?) -> Any),
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(p1: Int): Any = key.invoke(items[p1])
}
