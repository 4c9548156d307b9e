/*
 * Models three location outcomes as a sealed type, so the exhaustive when in unavailableReason
 * needs no else branch. Each case yields either a coordinate or a message, never both.
 */
package com.prirator.mirage.core.logic

import com.prirator.mirage.core.model.Coordinate

/** The viewer's location relative to the festival grounds. */
sealed interface ViewerLocationState {
    /** Location is off — location cannot be retrieved. */
    data object LocationOff : ViewerLocationState

    /** Location works but the viewer is away from the grounds. */
    data object OffGrounds : ViewerLocationState

    /** The viewer is on the grounds at a known coordinate. */
    data class OnGrounds(val coordinate: Coordinate) : ViewerLocationState

    /** The on-grounds coordinate, or `null` when location isn't available. */
    val onGroundsCoordinate: Coordinate?
        get() = (this as? OnGrounds)?.coordinate

    /** A clear reason location isn't available right now, or `null` when it is. */
    val unavailableReason: String?
        get() = when (this) {
            is OnGrounds -> null
            // Only OnGrounds yields a coordinate, and it is the only state that gives no message.
            OffGrounds -> "You are off the festival grounds"
            LocationOff -> "Your location is off"
        }
}
