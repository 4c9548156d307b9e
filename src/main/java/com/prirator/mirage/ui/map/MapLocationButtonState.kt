/*
 * Value-compared state for the location button: a mode, a follow-waiting flag and a nullable
 * reason.
 */
package com.prirator.mirage.ui.map

data class MapLocationButtonState(
    val mode: MapLocationMode,
    val followWaiting: Boolean,
    val cannotCentreReason: String?,
)
