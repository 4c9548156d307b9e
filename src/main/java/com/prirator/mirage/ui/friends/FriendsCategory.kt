/*
 * Describes one friends list section and derives an optional fold label and its spoken counterpart
 * from the not-here list.
 */
package com.prirator.mirage.ui.friends

import com.prirator.mirage.data.Friend

/** Presentation model for a category section.
 *
 *  [kind] tells which section this is; `present` holds the rows shown and
 *  `notHere` the friends that can be folded away when [foldsNotHere] is set.
 *  `heading` null = no section label. */
data class FriendsCategory(
    val kind: FriendsCategoryKind,
    val heading: String?,
    val present: List<PresentFriendRowModel>,
    val notHere: List<Friend>,
    val foldsNotHere: Boolean,
) {
    /**
     * Null unless folding is on and the list is nonempty; three friends give "+ 3 not here".
     */
    val notHereFoldLabel: String?
        get() = if (foldsNotHere && notHere.isNotEmpty()) {
            "+ ${notHere.size} not here"
        } else {
            null
        }

    val notHereAccessibilityLabel: String?
        get() = if (foldsNotHere && notHere.isNotEmpty()) {
            val count = notHere.size
            // Singular only for exactly one, so 1 gives "1 person not here" and 2 gives "2 people
            // not here".
            if (count == 1) "1 person not here" else "$count people not here"
        } else {
            null
        }
}
