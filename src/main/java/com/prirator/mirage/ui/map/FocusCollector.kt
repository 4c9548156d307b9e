/*
 * Turns each emitted MapRect, null included, into a Focus camera command for one fixed place. The
 * place is projected through whatever projection the State holds at emission time.
 */
package com.prirator.mirage.ui.map

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

private class FocusCollector(
    private val place: MapPlace,
    private val selection: Any?,
    private val currentProjectionState: State<MapProjection>,
    private val cameraCommandState: MutableState<MapCameraCommand?>,
) : FlowCollector<MapRect?> {
    /**
     * The rect itself is ignored; only the emission triggers the write.
     */
    override suspend fun emit(value: MapRect?) {
        // Re-focus on the place whenever the visible rect changes, keeping the current zoom.
        cameraCommandState.value = MapCameraCommand.Focus(
            currentProjectionState.value.point(place.coordinate),
            CameraZoom.Keep,
            true,
            true,
            selection,
        )
    }
}
