/*
 * Adapts a present-friend row model to PresentFriendRow inside a lazy list, turning the shared
 * selection callback into a click lambda for each row.
 */
package com.prirator.mirage.ui.friends

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.prirator.mirage.core.model.Zone
import com.prirator.mirage.data.Friend
import java.time.Instant

// Lazy list row for a friend who is present; the row is flagged when no stage zone is set.
@Composable
internal fun LazyItemScope.PresentFriendItem(
    row: PresentFriendRowModel,
    stageZone: Zone?,
    now: Instant,
    onSelectFriend: (Friend) -> Unit,
) {
    // Keyed on both the callback and the row, so the click lambda is rebuilt only when either
    // changes.
    PresentFriendRow(
        row,
        stageZone == null,
        now,
        remember(onSelectFriend, row) { { onSelectFriend(row.friend) } },
    )
}
