/*
 * Maps a numeric index to key(items[index]); a non-Number argument throws ClassCastException.
 */
package com.prirator.mirage.ui.festivals

class ItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = key(items[(item as Number).toInt()])
}
