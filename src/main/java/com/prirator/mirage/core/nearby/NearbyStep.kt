/*
 * Maps the labels shown to users onto precision steps; of returns null for any label that matches
 * no step exactly.
 */
package com.prirator.mirage.core.nearby

/** Precision steps shown by Nearby, ordered from weakest to strongest signal. */
enum class NearbyStep(val label: String) {
    Nearby("Nearby"),
    Close("Close"),
    RightHere("Right here");

    companion object {
        fun of(label: String): NearbyStep? = entries.find { it.label == label }
    }
}
