/*
 * Shows a modal bottom sheet for one pile of friends on the map, with a header (stage name and
 * member count) and a scrollable roster of every member. Each member's ring colours are worked out
 * here from the group list, the hidden categories and the member's direct flag, and
 * `PileMemberRow` draws them. One remembered sheet state and coroutine scope are shared by the
 * sheet and every row's click handler. A tap first hides the sheet, and only when that job ends
 * are `onDismiss` and then `onSelectFriend` called.
 */
package com.prirator.mirage.ui.map

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.prirator.mirage.core.model.Group
import com.prirator.mirage.core.model.PackTheme
import com.prirator.mirage.ui.components.AgeLabel
import com.prirator.mirage.ui.components.Avatar
import com.prirator.mirage.ui.components.GlassCard
import com.prirator.mirage.ui.components.screenDusk
import com.prirator.mirage.ui.theme.MirageColors
import com.prirator.mirage.ui.theme.MirageType
import java.time.Instant
import kotlinx.coroutines.launch

/**
 * The same shape clips the content and shapes the sheet, so the dusk background and the
 * transparent container have matching top corners.
 */
private val PileSheetShape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp)

/**
 * Bottom sheet listing every friend in a map pile, each row with the constellation
 * avatar ring of its visible groups. Tapping a row hides the sheet, then calls
 * `onDismiss` and `onSelectFriend` with the friend's id.
 */
@Composable
fun MapPileSheet(
    pile: PositionedPile,
    groups: List<Group>,
    theme: PackTheme,
    hiddenCategories: Set<String>,
    now: Instant,
    onSelectFriend: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The sheet's own content insets are zero; the content pads for the navigation
    // bars itself.
    val sheetState = rememberModalBottomSheetState()
    // `sheetState.hide()` suspends, so click handlers need this composition-bound scope to launch
    // it.
    val scope = rememberCoroutineScope()

    // Group id to palette index; the first occurrence of an id wins.
    val indexById = remember(groups) {
        // The index is a position in `groups` and picks the palette colour. For example, groups
        // [a, b, a] give a→0 and b→1. The map is rebuilt only when `groups` changes.
        HashMap<String, Int>(groups.size).apply {
            groups.forEachIndexed { i, g -> putIfAbsent(g.id, i) }
        }
    }
    // The "__direct__" entry in `hiddenCategories` controls whether direct friends get the pearl
    // tint. Real group ids in that set are filtered out separately below.
    val showDirect = "__direct__" !in hiddenCategories
    // Falls back to a fixed label when the pile has no stage name.
    val title = pile.stageName ?: "Here"
    val subtitle = "${pile.members.size} friends"

    // Swiping down or tapping the scrim calls `onDismiss` directly. The built-in drag handle is
    // turned off because one is drawn inside the content instead.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = PileSheetShape,
        containerColor = Color.Transparent,
        dragHandle = null,
        contentWindowInsets = { WindowInsets(0) },
    ) {
        // The sheet container is transparent, so the content draws its own dusk
        // background clipped to the sheet's top corners.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(PileSheetShape)
                .screenDusk(),
            contentAlignment = Alignment.TopStart,
        ) {
            // Navigation-bar padding is applied here, inside the dusk box, so the background
            // reaches the screen edge while the rows stay clear of the bar.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .windowInsetsPadding(WindowInsets.navigationBars)
                    .padding(horizontal = 16.dp),
            ) {
                Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    // The handle is drawn inside the content so it sits on the dusk background
                    // rather than the transparent container.
                    BottomSheetDefaults.DragHandle(color = MirageColors.textSecondary)
                }

                Column(
                    modifier = Modifier.padding(start = 4.dp, bottom = 14.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // The title is kept to one line so a long stage name does not push the roster
                    // down.
                    Text(
                        text = title,
                        color = MirageColors.textPrimary,
                        style = MirageType.heading,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    Text(
                        text = subtitle,
                        color = MirageColors.textSecondary,
                        style = MirageType.detailMedium,
                    )
                }

                // The roster can be long; scroll it within the sheet.
                Column(
                    modifier = Modifier
                        .verticalScroll(rememberScrollState())
                        .padding(bottom = 24.dp),
                ) {
                    // All rows share one card. Rows are stacked without dividers.
                    GlassCard(
                        cornerRadius = 8.dp,
                    ) {
                        Column {
                            // Rows follow the order of `pile.members`. They have no keys, so row
                            // state is matched by position.
                            for (item in pile.members) {
                                // The lambda is remembered per member and rebuilt if any captured
                                // value changes, so each row keeps a stable `onClick` across
                                // recompositions.
                                val onClick: () -> Unit = remember(scope, sheetState, onDismiss, onSelectFriend, item) {
                                    {
                                        // Hide the sheet, then dismiss and select the friend.
                                        scope.launch { sheetState.hide() }
                                            .invokeOnCompletion {
                                                // The completion handler runs when the hide job
                                                // finishes, whether it ends normally or is
                                                // cancelled. So the dismiss and select callbacks
                                                // fire either way, always in this order.
                                                onDismiss()
                                                onSelectFriend(item.id)
                                            }
                                    }
                                }
                                // Ring tints: the member's visible groups in palette order,
                                // plus pearl for a direct friend while Direct is shown; pearl
                                // alone if nothing remains.
                                val tints = run {
                                    // Hidden groups are dropped, ids missing from `indexById` are
                                    // skipped, and the palette indices are sorted. For example,
                                    // ids [g2, g0, gX] with g0→0 and g2→3, where gX is hidden,
                                    // give tints for [0, 3]. Sorting by index keeps ring order the
                                    // same for every member.
                                    val fromGroups = item.groupIds
                                        .filter { it !in hiddenCategories }
                                        .mapNotNull { indexById[it] }
                                        .sorted()
                                        .map { ConstellationColors.tint(it, theme) }
                                    val withDirect =
                                        if (item.isDirect && showDirect) {
                                            // Pearl always comes after the group tints.
                                            fromGroups + MirageColors.pearl
                                        } else {
                                            fromGroups
                                        }
                                    // For example, a non-direct member whose groups are all hidden
                                    // gets [pearl], so the ring is never empty.
                                    withDirect.ifEmpty { listOf(MirageColors.pearl) }
                                }
                                PileMemberRow(item, tints, now, onClick)
                            }
                        }
                    }
                }
            }
        }
    }

}

/**
 * One roster row: the member's avatar with its constellation ring, name, age and a
 * chevron. Stale members are dimmed.
 */
@Composable
private fun PileMemberRow(
    item: MapFriendItem,
    tints: List<Color>,
    now: Instant,
    onClick: () -> Unit,
) {
    val stale = item.isStale
    // One size is shared by the box, the avatar and the ring so the ring lines up exactly over the
    // photo.
    val avatarSize = 44.dp
    // Clipping comes before `clickable`, so the ripple has rounded corners. Padding comes after
    // it, so the padded area is part of the touch target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The ring is drawn over the avatar at the same size.
        Box(modifier = Modifier.size(avatarSize).alpha(if (stale) 0.74f else 1f), contentAlignment = Alignment.Center) {
            // The box's alpha dims both the avatar and the ring. `stale` is also passed to each of
            // them.
            Avatar(name = item.name, photoUrl = item.photoUrl, size = avatarSize, stale = stale)
            ConstellationAvatarRing(
                tints = tints,
                stale = stale,
                dashed = false,
                modifier = Modifier.size(avatarSize),
            )
        }
        // Weight 1 takes the remaining width, which keeps the chevron at the row's end and lets a
        // long name ellipsize.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // Stale members also get their name text at 0.68 alpha.
            Text(
                text = item.name,
                color = if (stale) MirageColors.textPrimary.copy(alpha = 0.68f) else MirageColors.textPrimary,
                style = MirageType.bodySemibold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // Every row receives the same `now` from the caller, so all ages are measured from one
            // instant.
            AgeLabel(ageSeconds = item.ageSeconds, now = now)
        }
        // The chevron is decorative and has no content description. The row itself carries the
        // button role for accessibility.
        Icon(
            imageVector = Icons.Rounded.ChevronRight,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = MirageColors.textSecondary,
        )
    }
}
