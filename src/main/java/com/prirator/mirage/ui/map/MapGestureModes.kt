/*
 * Tracks one touch gesture and decides when it stops being a tap and when it releases a pinned
 * camera. Multi-touch frames go to twoFingers and single-finger frames to oneFinger. A twist
 * recognized by the gate, or a move past the slop radius, ends in leavePinned, which stops turns,
 * sets the camera to Free and raises leftPinned.
 */
package com.prirator.mirage.ui.map

import kotlin.math.hypot

/**
 * Touch-side gesture state for the canvas: the twist turn-mode accumulator and the one-finger
 * slop check.
 */
class MapGestureModes(
    private val camera: MapCamera,
    start: MapPoint,
    private val onStopTurns: () -> Unit,
) {
    init {
        // A gesture starting in Free mode stops any ongoing turn right away.
        if (camera.mode == MapLocationMode.Free) onStopTurns()
    }

    private val twist = TwistGate()

    /** Where the current one-finger gesture began: the slop origin. */
    private var slopOrigin: MapPoint = start

    /**
     * Finger count of the previous frame, so oneFinger can tell when the gesture drops from two
     * fingers to one.
     */
    private var lastCount = 1

    /** True once this gesture was recognized as multi-touch (lifting does NOT drop). */
    var wasMultiTouch = false
        private set

    /** The slop verdict: pans/pinches cancel a would-be tap. */
    var movedPastSlop = false
        private set

    /** The camera was switched to Free mode during this gesture. */
    var leftPinned = false
        private set

    /** Feed one multi-touch input frame. Returns the rotation delta from the twist gate. */
    fun twoFingers(dAngle: Double?): Double {
        wasMultiTouch = true
        movedPastSlop = true // a pinch always cancels the tap intent
        lastCount = 2
        // No angle this frame: the twist gate restarts and no rotation is applied.
        if (dAngle == null) {
            twist.reset()
            return 0.0
        }
        val delta = twist.sample(dAngle)
        if (twist.twisting) leavePinned()
        return delta
    }

    /**
     * Feed one single-finger input frame. Returns true if this frame crossed the slop.
     */
    fun oneFinger(position: MapPoint, slop: Double): Boolean {
        // This happens only in a pinned mode; in Free the earlier slop verdict stands.
        if (lastCount >= 2 && camera.mode != MapLocationMode.Free) {
            // Back to one finger after a multi-touch in a pinned mode: the slop check restarts
            // from here.
            movedPastSlop = false
            slopOrigin = position
        }
        lastCount = 1
        // Written as not-within, so a NaN distance also counts as crossing; a move of (3, 4) gives
        // a distance of 5, which is past a slop of 4.
        if (!movedPastSlop && !(hypot(position.x - slopOrigin.x, position.y - slopOrigin.y) <= slop)) {
            movedPastSlop = true
            leavePinned()
            return true
        }
        return false
    }

    private fun leavePinned() {
        // Does nothing when the camera is already Free, so repeated calls neither stop turns again
        // nor set leftPinned.
        if (camera.mode == MapLocationMode.Free) return
        onStopTurns()
        camera.mode = MapLocationMode.Free
        leftPinned = true
    }
}
