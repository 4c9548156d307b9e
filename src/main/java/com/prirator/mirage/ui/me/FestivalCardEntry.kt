/*
 * Holds everything one festival-card row needs, bundled in a single value. The card, its image
 * file and its stats may each be absent, while companions are already resolved for display. The
 * row's identity comes from its pack.
 */
package com.prirator.mirage.ui.me

import com.prirator.mirage.core.FestivalStats
import com.prirator.mirage.core.model.FestivalCard
import com.prirator.mirage.core.model.Pack

import java.io.File

/** One festival-card row — the pack, its card and card image file, its stats, and its resolved
 *  companions. */
data class FestivalCardEntry(
    val pack: Pack,
    val card: FestivalCard?,
    val cardImageFile: File?,
    val stats: FestivalStats?,
    val companions: List<CompanionDisplay>,
    /** Whether the card shows the grounds line. */
    val showsGroundsLine: Boolean = false,
    /** Whether the user is going to this festival. */
    val isGoing: Boolean = false,
    /** Friends confirmed going to this festival. */
    val goingFriends: List<GoingFriendFace> = emptyList(),
    /** Whether the user may choose to go right now. */
    val canChoose: Boolean = false,
) {
    /**
     * A getter rather than a constructor property, so equals and copy depend only on the pack and
     * the other fields.
     */
    val id: String get() = pack.id
}
