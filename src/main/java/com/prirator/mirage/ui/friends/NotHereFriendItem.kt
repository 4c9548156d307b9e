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
internal fun LazyItemScope.NotHereFriendItem(
    friend: Friend,
    onSelectFriend: (Friend) -> Unit,
) {
    // Keyed on the callback and the friend, so recomposition reuses the same click lambda.
    NotHereFriendRow(
        friend,
        remember(onSelectFriend, friend) { { onSelectFriend(friend) } },
    )
}
