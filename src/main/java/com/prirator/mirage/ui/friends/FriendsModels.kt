/*
 * Maps location authorization, the last known coordinate and an on-grounds flag to the viewer's
 * location state.
 */
package com.prirator.mirage.ui.friends

import com.prirator.mirage.core.logic.ViewerLocationState
import com.prirator.mirage.core.model.Coordinate
import com.prirator.mirage.location.Authorization

fun viewerLocationState(
    authorization: Authorization,
    coordinate: Coordinate?,
    isOnGrounds: Boolean,
): ViewerLocationState {
    return when (authorization) {
        Authorization.Denied, Authorization.NotDetermined -> ViewerLocationState.LocationOff
        // Even with permission, a missing coordinate counts as location off, and only a known
        // coordinate with the on-grounds flag set gives OnGrounds.
        Authorization.WhenInUse, Authorization.Always -> when {
            coordinate == null -> ViewerLocationState.LocationOff
            !isOnGrounds -> ViewerLocationState.OffGrounds
            else -> ViewerLocationState.OnGrounds(coordinate)
        }
    }
}
