/*
 * Sealed, so a when over a tap result needs exactly these two branches and no else.
 */
package com.prirator.mirage.ui.map

/** The pile-tap decision: zoom to the members, or open the stacked sheet. */
sealed interface PileTapAction {
    data class ZoomToMembers(val command: MapCameraCommand.Crew) : PileTapAction
    data object OpenSheet : PileTapAction
}
