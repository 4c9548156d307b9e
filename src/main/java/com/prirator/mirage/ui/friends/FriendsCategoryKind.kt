/*
 * Distinguishes the two section kinds a FriendsCategory can have.
 */
package com.prirator.mirage.ui.friends

/** Which kind of category section a [FriendsCategory] is. */
enum class FriendsCategoryKind {
    Direct,
    Connected,
}
