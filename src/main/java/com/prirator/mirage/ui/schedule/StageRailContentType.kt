/*
 * Maps a list index to the content type of that pair in items.
 */
package com.prirator.mirage.ui.schedule

class StageRailContentType(
    private val contentType: (Pair<String, String>) -> Any?,
    private val items: List<Pair<String, String>>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
