/*
 * Remembers the camera scale, offset and rotation after a FitLine command and reports whether the
 * camera still has exactly that framing; call executed after every command so that holds compares
 * against the latest one.
 */
package com.prirator.mirage.ui.map

/**
 * Tracks whether the camera is still exactly at the framing of the last executed
 * `FitLine` command. The comparison is exact, so any change of scale, offset or
 * rotation clears the hold.
 */
internal class LineFitHold {
    /**
     * Null means no hold, so holds returns false until a FitLine is recorded, because a Triple
     * never equals null.
     */
    private var held: Triple<Double, MapPoint, Double>? = null

    /** Record a just-executed command.
     *  Only a `FitLine` is tracked; anything else clears any prior hold. */
    fun executed(command: MapCameraCommand, scale: Double, offset: MapPoint, rotation: Double) {
        held = if (command is MapCameraCommand.FitLine) {
            Triple(scale, offset, rotation)
        } else {
            null
        }
    }

    /** Whether the map is still exactly at the last executed `FitLine`'s framing. */
    fun holds(scale: Double, offset: MapPoint, rotation: Double): Boolean =
        held == Triple(scale, offset, rotation)
}
