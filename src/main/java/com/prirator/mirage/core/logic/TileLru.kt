/*
 * Keeps tiles in an access-ordered map, and both put and setVisible trim afterward. Trimming
 * evicts the least-recently-accessed keys that are not in the visible set until at most
 * extraCapacity such entries remain. Trim never counts or evicts visible entries.
 */
package com.prirator.mirage.core.logic

import java.util.LinkedHashMap

/**
 * Bounded least-recently-used cache. Entries in the current visible set are
 * pinned; non-visible entries beyond [extraCapacity] are dropped in
 * least-recently-used order.
 */
class TileLru<K, V>(private val extraCapacity: Int = DEFAULT_EXTRA_CAPACITY) {

    /**
     * Access order (the third argument is true) moves a key to the tail on get and put, so
     * iteration starts at the least-recently-used entry.
     */
    private val map = LinkedHashMap<K, V>(64, 0.75f, true) // access-ordered
    private var visible: Set<K> = emptySet()

    val size: Int get() = map.size

    fun get(key: K): V? = map[key]

    operator fun contains(key: K): Boolean = key in map

    fun put(key: K, value: V) {
        map[key] = value
        trim()
    }

    /** Declares the keys visible now, refreshes their recency, then trims the cache. */
    fun setVisible(keys: Set<K>) {
        visible = keys
        // Reading each key moves it to the tail. Keys that are absent stay absent.
        keys.forEach { map[it] } // touch to refresh LRU recency
        trim()
    }

    /** Drops entries matching [predicate]. */
    fun removeAll(predicate: (K) -> Boolean) {
        val it = map.entries.iterator()
        while (it.hasNext()) if (predicate(it.next().key)) it.remove()
    }

    fun clear() {
        map.clear()
        visible = emptySet()
    }

    private fun trim() {
        var nonVisible = map.keys.count { it !in visible }
        if (nonVisible <= extraCapacity) return
        val it = map.entries.iterator()
        // Example: with extraCapacity 2 and non-visible A, B, C in that order, only A is removed.
        while (it.hasNext() && nonVisible > extraCapacity) {
            val entry = it.next()
            if (entry.key !in visible) {
                it.remove()
                nonVisible--
            }
        }
    }

    companion object {
        const val DEFAULT_EXTRA_CAPACITY = 32
    }
}
