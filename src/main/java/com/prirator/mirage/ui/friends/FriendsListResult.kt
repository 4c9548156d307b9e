package com.prirator.mirage.ui.friends

import com.prirator.mirage.data.Friend

/**
 * The Friends list: ordered [FriendsCategory]es (Direct-first, empty ones already dropped by
 * [FriendsListBuilder]) plus the "no one is here" empty-state signal.
 *
 * [showsNonePresent] is true when the day is happening and there are no present rows.
 */
data class FriendsListResult(
    val categories: List<FriendsCategory>,
    val showsNonePresent: Boolean,
) {
    /** Flattened present rows across all categories, in section order. */
    val present: List<PresentFriendRowModel>
        get() = categories.flatMap { it.present }

    /** Flattened not-here rows across all categories, in section order. */
    val notHere: List<Friend>
        get() = categories.flatMap { it.notHere }
}
