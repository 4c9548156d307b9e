/*
 * Decides each frame which turn channel drives the single camera rotation and feeds it elapsed
 * seconds from nanosecond stamps. Call frame once per frame with a monotonic now; both channels
 * share one clock, so the first frame after creation yields dt 0, and a frame spent on the north
 * turn still advances the stamp, so the next follow frame's dt covers only its own interval.
 */
package com.prirator.mirage.ui.map

/**
 * Folds the two turn channels into one per-frame rotation owner; only one camera rotation exists, so
 * exactly one channel moves per frame. Owns the dt bookkeeping, the fresh-fix arming and the turn channels.
 * @property startSeq the heading reading seq present at creation; follow turns wait for a newer one.
 */
class MapTurnDriver(private val startSeq: Long) {
    /**
     * A 2° band keeps small heading jitter from starting a follow turn.
     */
    private val followTurn = MapTurn(2.0)
    /**
     * A zero band means any nonzero arc starts the north turn, and arrival snaps exactly to 0.
     */
    private val toNorth = MapTurn(0.0)
    /**
     * Zero means no frame has been stamped yet.
     */
    private var last = 0L
    private var fresh = false

    /** Follow-only heading-driven orientation waits until a fresh valid reading arrives. */
    var followWaiting = true
        private set

    val turningToNorth: Boolean get() = toNorth.turning

    /** Seconds since the previous frame stamp; 0 on the first frame. */
    private fun dtSeconds(now: Long): Double {
        val dt = if (last == 0L) 0.0 else (now - last) / 1e9
        last = now
        return dt
    }

    /**
     * One frame: the active channel's rotation (radians) or null, where the north turn beats everything.
     */
    fun frame(
        now: Long, northTurning: Boolean, mode: MapLocationMode, reading: HeadingReading?,
        rotation: Double, northAngleRadians: Double
    ): Double? =
        when {
            northTurning -> northFrame(now, rotation)
            mode == MapLocationMode.Follow -> followFrame(now, reading, rotation, northAngleRadians)
            else -> null
        }

    fun northFrame(now: Long, rotation: Double): Double? =
        toNorth.step(0.0, rotation, dtSeconds(now))

    fun followFrame(
        now: Long, reading: HeadingReading?, rotation: Double, northAngleRadians: Double
    ): Double? {
        // dt every Follow frame so the turn clock keeps running; invalid readings skip only the turn step.
        val dt = dtSeconds(now)
        if (reading == null || !MapHeading.isValid(reading)) {
            // No usable heading: stop the turn and wait again.
            followTurn.clear()
            followWaiting = true
            return null
        }
        // Once a reading newer than startSeq arrives, fresh stays true for this driver's lifetime,
        // even across later invalid readings; with startSeq 5, readings at seq 5 keep
        // followWaiting true and seq 6 arms it.
        if (reading.seq > startSeq) fresh = true
        followWaiting = !fresh
        if (!fresh) return null
        return followTurn.step(MapHeading.followRotation(reading.angleDeg, northAngleRadians), rotation, dt)
    }
}
