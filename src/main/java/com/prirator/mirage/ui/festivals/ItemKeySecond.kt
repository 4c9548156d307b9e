/*
 * Converts a Number argument to Int and returns key for the element at that position.
 */
package com.prirator.mirage.ui.festivals

class ItemKeySecond(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = key(items[(item as Number).toInt()])
}
