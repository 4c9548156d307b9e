/*
 * Lists the display states of the art-job offer, from hidden to approvable.
 */
package com.prirator.mirage.ui.events.owner

/** How the art-job offer is shown. */
enum class ArtJobOffer {
    Hidden,
    Plain,
    Loading,
    Retry,
    Approvable,
}
