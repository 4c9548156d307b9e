/*
 * Models the place search as four sealed states; only Found carries results, as a list of Android
 * Address objects.
 */
package com.prirator.mirage.ui.events.create

import android.location.Address

/**
 * State of the place search: idle, running, the places found, or a failure
 * with its message.
 */
sealed interface Search {
    data object Idle : Search
    data object Running : Search
    data class Found(val places: List<Address>) : Search
    data class Failed(val message: String) : Search
}
