/*
 * Models the outline offer as a closed set of four states; being sealed, a `when` over it must
 * cover each one, and only Found carries an Outline.
 */
package com.prirator.mirage.ui.events.create

import com.prirator.mirage.core.model.Outline

/**
 * State of the outline offer: nothing offered, a lookup in progress, an
 * [Outline] found, or a failure with its message.
 */
sealed interface OutlineOffer {
    data object None : OutlineOffer
    data object Looking : OutlineOffer
    data class Found(val outline: Outline) : OutlineOffer
    data class Failed(val message: String) : OutlineOffer
}
