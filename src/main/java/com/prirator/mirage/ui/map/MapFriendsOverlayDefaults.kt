package com.prirator.mirage.ui.map

/**
 * Shared default sizes for the friends overlay.
 */
object MapFriendsOverlayDefaults {
    /** Size of a friend avatar bubble. */
    const val AVATAR_SIZE_DP = 40.0

    /** Size of a pile bubble. */
    const val PILE_SIZE_DP = 48.0

    /** Alpha applied to stale friends. */
    const val STALE_ALPHA = 0.74f

    /** Maximum width of a friend's name label. */
    const val MAX_FRIEND_NAME_WIDTH_DP = 76.0
}
