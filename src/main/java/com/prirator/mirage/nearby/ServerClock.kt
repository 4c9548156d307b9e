/*
 * The server's time as seen from this device: the offset between the last server "now" and the
 * wall clock, kept on disk with the boot it was measured in. A new boot drops the offset, so the
 * clock falls back to the wall clock until the server answers again.
 */
package com.prirator.mirage.nearby

import com.prirator.mirage.data.Disk
import java.time.Instant
import kotlinx.serialization.Serializable

class ServerClock(
    private val disk: Disk,
    private val wallMs: () -> Long,
    private val bootCount: () -> Int,
) {
    @Serializable
    private data class Offset(val offsetMs: Long, val boot: Int)

    @Volatile private var offset: Offset? = disk.readOrNull(Offset.serializer(), FILE)

    /** Takes the server's [serverNow] as the current time. */
    @Synchronized
    fun update(serverNow: Instant) {
        val next = Offset(serverNow.toEpochMilli() - wallMs(), bootCount())
        offset = next
        disk.write(Offset.serializer(), next, FILE)
    }

    /** The wall clock corrected by the offset measured in this boot. */
    fun now(): Instant {
        val held = offset?.takeIf { it.boot == bootCount() }
        return Instant.ofEpochMilli(wallMs() + (held?.offsetMs ?: 0L))
    }

    @Synchronized
    fun reset() {
        offset = null
        disk.remove(FILE)
    }

    private companion object {
        const val FILE = "clock.json"
    }
}
