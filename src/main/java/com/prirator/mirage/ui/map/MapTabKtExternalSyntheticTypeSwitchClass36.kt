/*
 * Maps a value to the position of its type in a fixed, ordered list of subtypes, so callers can
 * branch on an integer. The list covers camera commands, places, projection modes and tap targets.
 * Each function is stateless and independent of the others. Passing a larger restartIndex resumes
 * matching past cases already tried.
 */
package com.prirator.mirage.ui.map

import java.util.Objects

// Each dispatcher returns the index of the first case at or after restartIndex that matches,
// -1 for a null target and -2 when no case matches.
object `MapTabKt$$ExternalSyntheticTypeSwitchClass36` {
    @JvmStatic
    fun switchDispatch(target: Any?, restartIndex: Int): Int {
        // Rejects restartIndex outside 0..6 with IndexOutOfBoundsException before any type test; 6
        // passes, but no case reaches it, so a non-null target then gets -2.
        Objects.checkIndex(restartIndex, 7)
        if (target == null) {
            return -1
        }
        // Testing == 0 here equals testing <= 0, because negative indices were already rejected.
        if (restartIndex == 0 && target is MapCameraCommand.FitLine) {
            return 0
        }
        if (restartIndex <= 1 && target is MapCameraCommand.Locate) {
            return 1
        }
        if (restartIndex <= 2 && target is MapCameraCommand.NorthUp) {
            return 2
        }
        if (restartIndex <= 3 && target is MapCameraCommand.Crew) {
            return 3
        }
        if (restartIndex <= 4 && target is MapCameraCommand.Focus) {
            return 4
        }
        // Example: a Recenter target with restartIndex 3 fails the four earlier tests and returns
        // 5; with restartIndex 6 it returns -2.
        return if (restartIndex > 5 || !(target is MapCameraCommand.Recenter)) -2 else 5
    }

    @JvmStatic
    fun `switchDispatch$1`(target: Any?, restartIndex: Int): Int {
        // Bound 3 admits restartIndex 2, which skips both cases, so any non-null target then
        // returns -2.
        Objects.checkIndex(restartIndex, 3)
        if (target == null) {
            return -1
        }
        if (restartIndex == 0 && target is MapPlace.StagePlace) {
            return 0
        }
        return if (restartIndex > 1 || !(target is MapPlace.PoiPlace)) -2 else 1
    }

    @JvmStatic
    fun `switchDispatch$2`(target: Any?, restartIndex: Int): Int {
        Objects.checkIndex(restartIndex, 3)
        if (target == null) {
            return -1
        }
        if (restartIndex == 0 && target is MapProjection.Mode.Affine) {
            return 0
        }
        return if (restartIndex > 1 || !(target is MapProjection.Mode.Equirectangular)) -2 else 1
    }

    @JvmStatic
    fun `switchDispatch$3`(target: Any?, restartIndex: Int): Int {
        Objects.checkIndex(restartIndex, 4)
        if (target == null) {
            return -1
        }
        if (restartIndex == 0 && target is MapTapTarget.Friend) {
            return 0
        }
        if (restartIndex <= 1 && target is MapTapTarget.Pile) {
            return 1
        }
        return if (restartIndex > 2 || !(target is MapTapTarget.Place)) -2 else 2
    }
}
