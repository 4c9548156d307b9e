/*
 * Flow collector that writes every emitted value into the camera's openCardTopDp, overwriting the
 * previous one.
 */
package com.prirator.mirage.ui.map

import kotlinx.coroutines.flow.FlowCollector

private class OpenCardTopCollector(
    private val camera: MapCamera,
) : FlowCollector<Double> {
    override suspend fun emit(value: Double) {
        camera.openCardTopDp = value
    }
}
