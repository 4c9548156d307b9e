/*
 * Stores trace events per festival as newline-delimited JSON, one file per festival id under root,
 * mirrored in a StateFlow map loaded once at construction. Every write goes through the private
 * append, which appends, fsyncs, then publishes the re-sorted list; merge dedupes by id first and
 * reset wipes both disk and map.
 */
package com.prirator.mirage.location

import android.util.Log
import com.prirator.mirage.core.mirageJson
import com.prirator.mirage.core.model.TraceEvent
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Trace events persisted per festival as JSON lines under [root], with an in-memory view.
 * [append] fsyncs every write.
 */
class TraceStore(private val root: File) {
    /**
     * load runs during construction, so the creating thread does the disk read.
     */
    private val _events = MutableStateFlow(load())
    /** festival id → events, sorted by time. */
    val events: StateFlow<Map<String, List<TraceEvent>>> = _events

    fun events(festivalId: String): List<TraceEvent> =
        _events.value[festivalId].orEmpty()

    fun append(e: TraceEvent, festivalId: String) = append(listOf(e), festivalId)

    /** Merges a server pull, deduped by id; events without an id are dropped. Returns how many were added. */
    @Synchronized
    fun merge(server: List<TraceEvent>, festivalId: String): Int {
        val seen = events(festivalId).mapNotNull { it.id }.toMutableSet()
        // seen::add is false for an id already seen, so repeats inside the pull are dropped too.
        // Stored {a}, pull [a, b, b, no id] gives [b] and returns 1.
        val fresh = server.filter { event -> event.id?.let(seen::add) == true }
        append(fresh, festivalId)
        return fresh.size
    }

    /** Deletes every stored trace. */
    @Synchronized
    fun reset() {
        root.deleteRecursively()
        _events.value = emptyMap()
    }

    @Synchronized
    private fun append(list: List<TraceEvent>, festivalId: String) {
        if (list.isEmpty()) return
        root.mkdirs()
        // Each event ends in a newline, so lines from separate appends never run together.
        val text = list.joinToString("") { mirageJson.encodeToString(TraceEvent.serializer(), it) + "\n" }
        FileOutputStream(file(festivalId), true).use { stream ->
            stream.write(text.toByteArray())
            // The map is updated only after the sync returns; if the write throws, the in-memory
            // view stays unchanged.
            stream.fd.sync()
        }
        // sortedBy is stable, so events with equal times keep their append order.
        _events.value += festivalId to (events(festivalId) + list).sortedBy { it.at }
    }

    /**
     * A missing root gives null from listFiles, which becomes an empty map.
     */
    private fun load(): Map<String, List<TraceEvent>> = root.listFiles { it.extension == "jsonl" }.orEmpty()
        .mapNotNull {
            try {
                // Lines that don't parse are skipped.
                it.nameWithoutExtension to it.readLines()
                .mapNotNull { l -> runCatching { mirageJson.decodeFromString(TraceEvent.serializer(), l) }.getOrNull() }
                .sortedBy { e -> e.at }
            } catch (e: IOException) {
                // One unreadable file must not drop every other festival's trace.
                Log.w("TraceStore", "Ignoring unreadable trace file ${it.name}", e)
                null
            }
        }.toMap()

    /**
     * The festival id is used directly as the file name.
     */
    private fun file(festivalId: String) = File(root, "$festivalId.jsonl")
}
