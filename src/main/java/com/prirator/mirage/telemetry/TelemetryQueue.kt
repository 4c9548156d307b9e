/*
 * Keeps pending telemetry events as one JSON list in a file, with a single lock so that read, add,
 * remove and clear never interleave. Each change reads the whole list, edits it in memory and
 * writes it all back. A missing file counts as an empty queue, so deleting the file empties it.
 */
package com.prirator.mirage.telemetry

import android.util.Log
import com.prirator.mirage.core.mirageJson
import com.prirator.mirage.data.Disk
import java.io.File
import java.io.IOException
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer

/** Persistent queue of pending telemetry events. */
class TelemetryQueue(val file: File) {
    private val lock = Any()
    private val serializer = ListSerializer(TelemetryEvent.serializer())

    fun read(): List<TelemetryEvent> = synchronized(lock) { readLocked() }

    fun add(event: TelemetryEvent): Int = synchronized(lock) {
        val current = readLocked()
        // A repeated id leaves the file untouched and returns the current count, so queuing the
        // same event again does no harm.
        if (current.any { it.id == event.id }) return current.size  // idempotent re-queue
        val next = current + event
        writeLocked(next)
        next.size
    }

    fun remove(ids: Set<String>) {
        synchronized(lock) {
            // Returns before any file access, so an empty set never rewrites the file.
            if (ids.isEmpty()) return
            val next = readLocked().filterNot { it.id in ids }
            // Deleting the file instead of writing an empty list works because readLocked treats a
            // missing file as empty.
            if (next.isEmpty()) file.delete() else writeLocked(next)
        }
    }

    fun clear(): Boolean = synchronized(lock) { file.delete() }

    /**
     * I/O failures keep the file for a later read, while content that fails to decode is deleted
     * so that it cannot break every later read.
     */
    private fun readLocked(): List<TelemetryEvent> {
        if (!file.exists()) return emptyList()
        return try {
            mirageJson.decodeFromString(serializer, file.readText())
        } catch (e: IOException) {
            Log.w(TAG, "Unreadable telemetry queue", e)
            emptyList()
        } catch (e: SerializationException) {
            Log.w(TAG, "Ignoring corrupt telemetry queue", e)
            file.delete()
            emptyList()
        } catch (e: IllegalArgumentException) {
            Log.w(TAG, "Ignoring invalid telemetry queue", e)
            file.delete()
            emptyList()
        }
    }

    private fun writeLocked(events: List<TelemetryEvent>) {
        Disk.writeAtomically(file, mirageJson.encodeToString(serializer, events).toByteArray())
    }

    companion object {
        private const val TAG = "TelemetryQueue"
    }
}
