/*
 * Caches friends' saved sets, each with its etag, per festival id in a state flow. The cache is
 * loaded from disk once and written back after every change, and all access locks on the store.
 */
package com.prirator.mirage.data

import com.prirator.mirage.core.model.FriendsSavedSets
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/**
 * Holds the last-fetched friends' saved sets per festival, each with its `etag`, persisted as JSON on
 * [disk].
 */
class FriendsSavedSetsStore(private val disk: Disk) {

    @Serializable
    data class Held(val value: FriendsSavedSets, val etag: String?) {
        /**
         * Maps each friend id to that friend's set ids; if two friends share an id, the later one
         * wins.
         */
        val savedBy: Map<String, List<String>> get() = value.friends.associate { it.id to it.setIds }
    }

    /**
     * When the read returns null, the store starts empty.
     */
    private val _held = MutableStateFlow(disk.readOrNull(SERIALIZER, FILE) ?: emptyMap())
    val held: StateFlow<Map<String, Held>> = _held.asStateFlow()

    fun etag(festivalId: String): String? = synchronized(this) { _held.value[festivalId]?.etag }

    fun fetched(festivalId: String, value: FriendsSavedSets, etag: String?) {
        synchronized(this) {
            // Replaces only this festival's entry, leaving the others intact, before the whole map
            // is written to disk.
            _held.value = _held.value + (festivalId to Held(value, etag))
            disk.write(SERIALIZER, _held.value, FILE)
        }
    }

    fun reset() {
        synchronized(this) {
            _held.value = emptyMap()
            disk.remove(FILE)
        }
    }

    private companion object {
        const val FILE = "saved-sets/friends.json"
        val SERIALIZER: KSerializer<Map<String, Held>> =
            MapSerializer(String.serializer(), Held.serializer())
    }
}
