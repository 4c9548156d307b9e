/*
 * Chooses how a camera move treats zoom: keep it, scale it by a multiple, or fit the target.
 */
package com.prirator.mirage.ui.map

sealed interface CameraZoom {
    data object Keep : CameraZoom

    data class Relative(val multiple: Double) : CameraZoom

    data object FitTarget : CameraZoom
}
