/*
 * Maps a list index to the key of that pair in items.
 */
package com.prirator.mirage.ui.schedule

class StageRailKey(
    private val key: (Pair<String, String>) -> Any,
    private val items: List<Pair<String, String>>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
