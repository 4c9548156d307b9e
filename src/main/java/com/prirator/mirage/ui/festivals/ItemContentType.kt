/*
 * Maps a numeric index to contentType(items[index]); for example, 1L yields contentType(items[1]).
 */
package com.prirator.mirage.ui.festivals

class ItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = contentType(items[(item as Number).toInt()])
}
