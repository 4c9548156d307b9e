/*
 * Wraps NotHereFriendRow for lazy lists and binds the friend into its click handler.
 */
package com.prirator.mirage.ui.friends

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.prirator.mirage.data.Friend

// Lazy list row for a friend who is not here.
@Composable
internal fun LazyItemScope.NotHereFriendItemB(
    friend: Friend,
    onSelectFriend: (Friend) -> Unit,
) {
    // Recreated only when the callback or the friend changes, so the row gets a stable click
    // lambda.
    NotHereFriendRow(
        friend,
        remember(onSelectFriend, friend) { { onSelectFriend(friend) } },
    )
}
