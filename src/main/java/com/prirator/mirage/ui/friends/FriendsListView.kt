/*
 * Renders the friends screen: a pull-to-refresh lazy list built from FriendsListBuilder.build,
 * with an add-friend button, a chip bar for filtering by group or stage, and a tappable error
 * notice laid over the top. FriendsListView holds the screen's UI state (chosen group, expanded
 * fold kinds, refresh flag and notice). It checks that state against the current groups and zones
 * and passes the result to the builder on every recomposition. The private composables below only
 * draw what they are given and report taps through callbacks, so selection, expansion and refresh
 * all flow back into FriendsListView's state. NamePlaceLine uses its own measure policy so the
 * name claims width first and the separator and location share what remains.
 */
package com.prirator.mirage.ui.friends

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.GroupAdd
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.layout
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import com.prirator.mirage.core.logic.ViewerLocationState
import com.prirator.mirage.core.model.FriendPosition
import com.prirator.mirage.core.model.Friendships
import com.prirator.mirage.core.model.Group
import com.prirator.mirage.core.model.Zone
import com.prirator.mirage.data.Friend
import com.prirator.mirage.ui.components.AgeLabel
import com.prirator.mirage.ui.components.Avatar
import com.prirator.mirage.ui.components.EmptyState
import com.prirator.mirage.ui.components.GlassButton
import com.prirator.mirage.ui.components.GlassCard
import com.prirator.mirage.ui.components.LazyScreenScaffold
import com.prirator.mirage.ui.glass.GlassStyle
import com.prirator.mirage.ui.glass.mirageGlass
import com.prirator.mirage.ui.theme.MirageColors
import com.prirator.mirage.ui.theme.MirageRadii
import com.prirator.mirage.ui.theme.MirageType
import java.time.Instant
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch

/**
 * The lazy list is rebuilt from the builder's model on each recomposition, so changes to friends,
 * positions, groups or zones show up without local caching. The caller owns the stage filter
 * (stageFilterZoneId and onClearStageFilter). This composable owns only the group chip choice, the
 * expanded folds and the refresh feedback.
 */
@Composable
fun FriendsListView(
    friends: List<Friend>,
    positions: Collection<FriendPosition>,
    groups: List<Group>,
    zones: List<Zone>,
    viewerLocation: ViewerLocationState,
    ageOf: (FriendPosition) -> Double,
    now: Instant,
    onSelectFriend: (Friend) -> Unit,
    friendships: Friendships,
    onAddFriend: () -> Unit,
    onRefresh: suspend () -> Unit = {},
    stageFilterZoneId: String? = null,
    onClearStageFilter: () -> Unit = {},
    happening: Boolean = true,
    viewerHere: Boolean = true,
    guestIds: Set<String>? = null,
    emptyContent: @Composable () -> Unit,
    topCard: (@Composable () -> Unit)? = null,
    initialExpandedCategories: Set<FriendsCategoryKind> = emptySet(),
) {
    // null selects "Everyone"
    var selectedGroup by rememberSaveable { mutableStateOf<String?>(null) }
    // The expanded kinds are saved as their enum names in a list, a form rememberSaveable can put
    // in a saved-state Bundle. The initial set only seeds the first composition and is ignored
    // once a saved value exists.
    var expandedRaw by rememberSaveable { mutableStateOf(initialExpandedCategories.map { it.name }) }
    // Converting back through toSet drops duplicate names, so tapping a fold twice in a row still
    // leaves one entry per kind.
    val expanded = expandedRaw.map { FriendsCategoryKind.valueOf(it) }.toSet()
    // Both the spinner flag and the failure notice use plain remember, so they reset when the
    // screen is recreated. Only the group and fold choices survive.
    var isRefreshing by remember { mutableStateOf(false) }
    // Shown when a pull-to-refresh fails; tap to dismiss.
    var refreshNotice by remember { mutableStateOf<String?>(null) }
    // This scope is tied to this composition. Leaving the screen cancels an in-flight refresh,
    // which arrives as the CancellationException handled below.
    val scope = rememberCoroutineScope()
    // The indicator below is handed the same pull state that PullToRefreshBox drives, so the
    // spinner follows the user's drag.
    val pullState = rememberPullToRefreshState()

    // "direct" is a pseudo group id for friends who are direct friends. It is only offered, and
    // only accepted below, when at least one such friend exists.
    val hasDirectFriends = friends.any { it.isDirect }
    // A saved choice that no longer matches anything falls back to Everyone without clearing
    // selectedGroup. For example, if group "g1" disappears the list shows Everyone, and if "g1"
    // returns later it is selected again.
    val effectiveGroup = selectedGroup?.let { selected ->
        val known = if (selected == "direct") hasDirectFriends else groups.any { it.id == selected }
        if (known) selected else null
    } // unknown group -> Everyone
    // An id with no matching zone counts as no stage filter at all, so the builder, chips and
    // messages all receive null.
    val stageFilterZone = stageFilterZoneId?.let { id -> zones.firstOrNull { it.id == id } }

    // A null badge means the add-friend button shows no pill and keeps its default accessibility
    // label.
    val pendingBadge = PendingRequestsBadge.from(friendships)

    // The builder receives the effective group rather than the raw saved choice, so it never sees
    // an id that has gone stale.
    val model = FriendsListBuilder.build(
        friends,
        positions,
        zones,
        viewerLocation,
        effectiveGroup,
        ageOf,
        stageFilterZone?.id,
        viewerHere,
        guestIds,
        happening,
    )

    // The outer Box lets the refresh notice, drawn after the list, sit on top of it at the top
    // edge.
    Box(Modifier.fillMaxSize()) {
        PullToRefreshBox(
            isRefreshing = isRefreshing,
            onRefresh = {
                if (!isRefreshing) {
                    isRefreshing = true
                    scope.launch {
                        // The spinner must settle even if the refresh call throws.
                        try {
                            onRefresh()
                        } catch (e: CancellationException) {
                            // Cancellation is rethrown so a scope being torn down is not shown as
                            // a refresh error. The finally block still clears the spinner.
                            throw e
                        } catch (e: Exception) {
                            // Any other failure becomes the notice text, using a fixed fallback
                            // when the exception has no message. A successful refresh does not
                            // clear an earlier notice. Only a tap dismisses it.
                            refreshNotice = e.message ?: "Couldn't refresh."
                        } finally {
                            isRefreshing = false
                        }
                    }
                }
            },
            modifier = Modifier.fillMaxSize(),
            state = pullState,
            indicator = {
                PullToRefreshDefaults.Indicator(
                    state = pullState,
                    isRefreshing = isRefreshing,
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .statusBarsPadding(),
                    containerColor = MirageColors.plum,
                    color = MirageColors.pearl,
                )
            },
        ) {
            // Every item below gets a fixed string key, and the lazy list needs these keys to be
            // unique across the whole list.
            LazyScreenScaffold(
                title = "Friends",
                topPadding = 12.dp,
            ) {
                // An optional caller-supplied card always sits above the add-friend button when
                // present.
                if (topCard != null) {
                    item(key = "top_card") { topCard() }
                }

                // The add-friend button is shown even when the friend list is empty.
                item(key = "add_friend") {
                    AddFriendButton(
                        badge = pendingBadge,
                        onClick = onAddFriend,
                    )
                }

                // The test uses the unfiltered friends list. When a filter simply leaves nobody,
                // the filter bar stays and the none-present card appears instead of the empty
                // slot.
                if (friends.isEmpty()) {
                    item(key = "empty") {
                        Column(
                            modifier = Modifier.padding(top = 30.dp),
                            verticalArrangement = Arrangement.spacedBy(18.dp),
                        ) { emptyContent() }
                    }
                } else {
                    // The bar is hidden when there would be nothing useful to switch between. For
                    // example, with a single group, no direct friends and no stage, the only chips
                    // would be Everyone and that group, so the bar is skipped.
                    if (groups.size > 1 || hasDirectFriends || stageFilterZone != null) {
                        item(key = "group_filter") {
                            Box(Modifier.padding(bottom = 6.dp)) {
                                // The chip selection comes from the builder's chipSelection with
                                // both the stage id and the effective group, so the bar and the
                                // list agree on which chip is lit.
                                GroupFilterBar(
                                    groups = groups,
                                    hasDirectFriends = hasDirectFriends,
                                    selection = FriendsListBuilder.chipSelection(stageFilterZone?.id, effectiveGroup),
                                    onSelect = { sel ->
                                        // Group and stage are mutually exclusive: picking a group ends the stage.
                                        onClearStageFilter()
                                        selectedGroup = sel
                                    },
                                    stageZoneName = stageFilterZone?.name,
                                    onClearStage = onClearStageFilter,
                                )
                            }
                        }
                    }

                    // The builder decides when the none-present card appears. Its wording depends
                    // on the stage name, the group, the happening flag and whether a guest filter
                    // was given.
                    if (model.showsNonePresent) {
                        item(key = "none_present") {
                            GlassCard(
                                Modifier.fillMaxWidth(),
                                MirageRadii.card,
                                20.dp,
                                false,
                            ) {
                                // Passing guestIds != null tells the message builder whether a
                                // guest filter applies, without handing over the ids themselves.
                                Text(
                                    FriendsListBuilder.nonePresentMessage(stageFilterZone?.name, effectiveGroup, happening, guestIds != null),
                                    style = MirageType.body,
                                    color = MirageColors.textSecondary,
                                )
                            }
                        }
                    }

                    // The index is used only to tighten the first heading's top padding.
                    model.categories.forEachIndexed { index, category ->
                        if (category.heading != null) {
                            // Heading keys include the kind name, so each kind may appear at most
                            // once in model.categories or the keys would collide.
                            item(key = "category_heading_${category.kind.name}") {
                                Text(
                                    text = category.heading,
                                    modifier = Modifier
                                        .padding(
                                            start = 4.dp,
                                            // Tighter top spacing for the first heading when no
                                            // None-present card precedes it.
                                            top = if (index == 0 && !model.showsNonePresent) 4.dp else 16.dp,
                                        )
                                        .semantics { heading() },
                                    color = MirageColors.textSecondary,
                                    style = MirageType.heading,
                                )
                            }
                        }

                        // Present rows are keyed by friend id with their own prefix, so one friend
                        // may appear as present and not-here at once without a clash, but not
                        // twice in present lists. The place label is hidden while a stage filter
                        // is active.
                        items(
                            category.present,
                            key = { "present_" + it.friend.id },
                        ) { row ->
                            PresentFriendRow(
                                model = row,
                                showsLocationLabel = stageFilterZone == null,
                                now = now,
                                onClick = { onSelectFriend(row.friend) },
                            )
                        }

                        // An empty not-here list produces neither a fold row nor any away rows.
                        if (category.notHere.isNotEmpty()) {
                            // When foldsNotHere is set, the builder must also supply both fold
                            // labels, because the !! below throws on null.
                            if (category.foldsNotHere) {
                                // Expansion is tracked per category kind, so folding one category
                                // leaves the others as they are.
                                val isExpanded = expanded.contains(category.kind)
                                val foldLabel = category.notHereFoldLabel!!
                                val foldAccessibility = category.notHereAccessibilityLabel!!
                                // While expanded, the fold reads "Hide", but its accessibility
                                // label stays the builder's text. The onClick uses the expanded
                                // set captured at this composition. For example, with {A}
                                // expanded, tapping B's fold saves [A, B], and tapping A's fold
                                // then saves [B].
                                item(key = "not_here_fold_${category.kind.name}") {
                                    NotHereFoldRow(
                                        kind = category.kind,
                                        label = if (isExpanded) "Hide" else foldLabel,
                                        isExpanded = isExpanded,
                                        accessibilityLabel = foldAccessibility,
                                        onClick = {
                                            expandedRaw = if (isExpanded) {
                                                (expanded - category.kind).map { it.name }
                                            } else {
                                                (expanded + category.kind).map { it.name }
                                            }
                                        },
                                    )
                                }
                                // Collapsed folds emit no away rows at all, so those friends have
                                // no list items until the fold is expanded.
                                if (isExpanded) {
                                    items(category.notHere, key = { "not_here_" + it.id }) { friend ->
                                        NotHereFriendRow(
                                            friend = friend,
                                            onClick = { onSelectFriend(friend) },
                                        )
                                    }
                                }
                            } else {
                                // Categories that don't fold always list their not-here friends
                                // inline, using the same keys as folded ones.
                                items(category.notHere, key = { "not_here_" + it.id }) { friend ->
                                    NotHereFriendRow(
                                        friend = friend,
                                        onClick = { onSelectFriend(friend) },
                                    )
                                }
                            }
                        }
                    }

                    // The trailing spacer gives the last row some room above the bottom edge. It
                    // is only added in the non-empty branch.
                    item(key = "end_spacer") { Spacer(Modifier.height(24.dp)) }
                }
            }
        }

        // The notice is drawn after the pull-to-refresh box inside the same Box, so it covers the
        // top of the list. Tapping anywhere on the card sets the notice back to null, which
        // removes it.
        refreshNotice?.let { notice ->
            GlassCard(
                Modifier
                    .align(Alignment.TopCenter)
                    .statusBarsPadding()
                    .padding(horizontal = 20.dp, vertical = 8.dp)
                    .fillMaxWidth()
                    .clickable { refreshNotice = null },
                20.dp,
                14.dp,
                false,
            ) {
                Text(
                    text = notice,
                    style = MirageType.body,
                    color = MirageColors.textPrimary,
                )
            }
        }
    }
}

// Default content for the `emptyContent` slot.
@Composable
fun FriendsDefaultEmptyState(onCreateGroup: () -> Unit, onJoinWithQR: () -> Unit) {
    // Two actions are offered: starting a new crew or joining one by scanning a QR code. Each
    // button simply forwards to its callback.
    EmptyState(
        icon = Icons.Filled.Group,
        title = "Find your crew",
        detail = "Start a crew to share an invite link, or scan a friend's QR code to join theirs.",
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Only the new-crew button is marked primary, so it takes the primary button styling.
            GlassButton(
                title = "New crew",
                icon = Icons.Filled.GroupAdd,
                primary = true,
                onClick = onCreateGroup,
            )
            GlassButton(
                title = "Scan QR code",
                icon = Icons.Filled.QrCodeScanner,
                onClick = onJoinWithQR,
            )
        }
    }
}

// ----- Add-friend button ----------------------------------------------------

@Composable
private fun AddFriendButton(
    badge: PendingRequestsBadge?,
    onClick: () -> Unit,
) {
    // Both the pill and the accessibility label are null together when no badge exists, so the
    // button falls back to its plain form.
    GlassButton(
        title = "Add friend",
        icon = Icons.Filled.PersonAdd,
        onClick = onClick,
        accessibilityLabel = badge?.accessibilityLabel,
        trailing = if (badge != null) {
            { PendingRequestsPill(badge) }
        } else {
            null
        },
    )
}

@Composable
private fun PendingRequestsPill(badge: PendingRequestsBadge) {
    // The minimum size of 26 by 26 keeps a single digit in a round pill. Longer counts widen it
    // horizontally with the 9dp side padding.
    Box(
        modifier = Modifier
            .defaultMinSize(minWidth = 26.dp, minHeight = 26.dp)
            .then(
                if (badge.hasIncoming) {
                    // Incoming requests get a solid pink fill. Otherwise the pill uses the
                    // selected-tab glass style.
                    Modifier.clip(CircleShape).background(MirageColors.pink)
                } else {
                    Modifier.mirageGlass(
                        shape = CircleShape,
                        style = GlassStyle.tabSelection,
                        tag = "add-friend-requests-pill",
                    )
                },
            )
            .padding(horizontal = 9.dp, vertical = 3.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Tabular figures ("tnum") give every digit the same width, so the pill doesn't jitter as
        // the count changes.
        Text(
            text = badge.count.toString(),
            style = MirageType.detailMedium.copy(
                fontWeight = FontWeight.SemiBold,
                fontFeatureSettings = "tnum",
            ),
            color = if (badge.hasIncoming) {
                MirageColors.primaryButtonText
            } else {
                MirageColors.textPrimary
            },
            maxLines = 1,
        )
    }
}

// ----- Group filter bar -----------------------------------------------------

@Composable
private fun GroupFilterBar(
    groups: List<Group>,
    hasDirectFriends: Boolean,
    selection: FilterChipSelection,
    onSelect: (String?) -> Unit,
    stageZoneName: String?,
    onClearStage: () -> Unit,
) {
    // The scroll state is remembered here, so the chip bar keeps its scroll offset across
    // recompositions while it stays in the list.
    val scroll = rememberScrollState()
    // The window width is converted from pixels to dp using the current density so it can be
    // compared with dp sizes.
    val windowWidth = with(LocalDensity.current) { LocalWindowInfo.current.containerSize.width.toDp() }
    // The stage chip is capped at the window width minus 40dp, so a long zone name ellipsizes
    // instead of pushing the chip off screen.
    val maxChipWidth = windowWidth - 40.dp
    Row(
        modifier = Modifier
            // Widen the scrolling row by 20dp on each side so chips scroll past the padding.
            .layout { measurable, constraints ->
                val bleed = 40.dp.roundToPx()
                // The child is measured 40dp wider than allowed, and only when width is bounded.
                // For example, a 360dp slot measures the scrolling row at up to 400dp.
                val placeable = measurable.measure(
                    constraints.copy(
                        minWidth = (constraints.minWidth + bleed).coerceAtLeast(0),
                        maxWidth = if (constraints.hasBoundedWidth) constraints.maxWidth + bleed else constraints.maxWidth,
                    ),
                )
                // The modifier still reports the original width, but places the row 20dp to the
                // left. The row therefore spans from -20dp to +20dp past the slot, and its 20dp
                // inner padding lines the first chip up with the slot's edge.
                layout(constraints.maxWidth, placeable.height) {
                    placeable.placeRelative(-20.dp.roundToPx(), 0)
                }
            }
            .horizontalScroll(scroll)
            .padding(horizontal = 20.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The stage chip comes first and only exists while a stage filter is active. Tapping it
        // clears the stage rather than selecting it.
        if (stageZoneName != null) {
            GroupFilterChip(stageZoneName, selection == FilterChipSelection.Stage, onClick = onClearStage, modifier = Modifier.widthIn(max = maxChipWidth))
        }
        // Everyone sends null, which is also what an unknown saved group falls back to.
        GroupFilterChip("Everyone", selection == FilterChipSelection.Everyone, onClick = { onSelect(null) })
        // The Friends chip uses the same "direct" pseudo id that FriendsListView checks against
        // hasDirectFriends.
        if (hasDirectFriends) {
            GroupFilterChip("Friends", selection == FilterChipSelection.Group("direct"), onClick = { onSelect("direct") })
        }
        // Group chips follow the order of the groups list, and each is selected when the selection
        // equals Group with that chip's id.
        groups.forEach { group ->
            GroupFilterChip(group.name, selection == FilterChipSelection.Group(group.id), onClick = { onSelect(group.id) })
        }
    }
}

/**
 * Chips are marked with the tab role for accessibility. An unselected chip is dimmed to 0.78 alpha
 * and uses the plain button glass, with a 40dp minimum height.
 */
@Composable
private fun GroupFilterChip(
    title: String,
    isSelected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first, so a width cap such as the stage chip's applies before
    // the padding and glass.
    Box(
        modifier = modifier
            .defaultMinSize(minHeight = 40.dp)
            .alpha(if (isSelected) 1f else 0.78f)
            .mirageGlass(
                shape = CircleShape,
                style = if (isSelected) GlassStyle.tabSelection else GlassStyle.button,
                tag = "friends-chip-$title",
            )
            .clickable(role = Role.Tab, onClick = onClick)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        // A single line with ellipsis keeps every chip one line tall, so the Row's top alignment
        // holds.
        Text(
            text = title,
            color = if (isSelected) MirageColors.textPrimary else MirageColors.textSecondary,
            style = if (isSelected) MirageType.detailMedium else MirageType.detail,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

// ----- Shared name + place line ---------------------------------------------

/**
 * Friend name, followed by a separator and the location label if there is one.
 */
@Composable
private fun NamePlaceLine(
    name: String,
    locationLabel: String?,
    modifier: Modifier = Modifier,
) {
    // The policy captures nothing from the composition, so it is remembered once and reused.
    val measurePolicy = remember {
        // Children sit on one line, each getting the width the ones before it left over.
        MeasurePolicy { measurables, constraints ->
            var remaining = constraints.maxWidth
            // Each child is measured with maxWidth set to the space the earlier ones left. For
            // example, with 300px available, a 120px name leaves 180px for the separator, and a
            // 15px separator leaves 165px for the label. A child measured after the space runs out
            // gets a maximum width of zero.
            val placeables = measurables.map { measurable ->
                measurable.measure(constraints.copy(minWidth = 0, maxWidth = remaining.coerceAtLeast(0)))
                    .also { remaining -= it.width }
            }
            // The total width is the sum of the children's widths, clamped into the incoming
            // constraints.
            val width = placeables.sumOf { it.width }.coerceIn(constraints.minWidth, constraints.maxWidth)
            // The height is that of the tallest child, which can be a name that wrapped. It would
            // be 0 with no children and is clamped to the constraints.
            val height = (placeables.maxOfOrNull { it.height } ?: 0)
                .coerceIn(constraints.minHeight, constraints.maxHeight)
            // Children are placed left to right with no gaps. Spacing comes only from the
            // separator text itself.
            layout(width, height) {
                // x advances by each placed width, so every child starts where the previous one
                // ended.
                var x = 0
                placeables.forEach { placeable ->
                    placeable.placeRelative(x, 0)
                    x += placeable.width
                }
            }
        }
    }
    // The separator and location are emitted together and only when a label exists, so a missing
    // label leaves just the name.
    Layout(
        content = {
            Text(
                text = name,
                color = MirageColors.textPrimary,
                style = MirageType.body.copy(fontWeight = MirageType.bodySemibold.fontWeight),
            )
            if (locationLabel != null) {
                // The separator uses the secondary colour, which sets it apart from the name and
                // the place.
                Text(
                    text = " · ",
                    color = MirageColors.textSecondary,
                    style = MirageType.body,
                )
                // The location gets the pearl colour at 0.9 alpha and takes whatever width the
                // name and separator left.
                Text(
                    text = locationLabel,
                    color = MirageColors.pearl.copy(alpha = 0.9f),
                    style = MirageType.body,
                )
            }
        },
        modifier = modifier,
        measurePolicy = measurePolicy,
    )
}

// ----- Present friend row ---------------------------------------------------

@Composable
internal fun PresentFriendRow(
    model: PresentFriendRowModel,
    showsLocationLabel: Boolean,
    now: Instant,
    onClick: () -> Unit,
) {
    // A stale row dims in layers: the whole row to 0.84, the name line to 0.6 within it, and the
    // chevron to 0.35 alpha. The avatar is also told it is stale.
    val isStale = model.isStale
    // The 80dp minimum height keeps present rows a steady size whether or not a detail prefix is
    // shown.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 80.dp)
            .alpha(if (isStale) 0.84f else 1f)
            .mirageGlass(
                shape = RoundedCornerShape(MirageRadii.friendRow),
                style = GlassStyle.card,
                tag = "friend-row-${model.id}",
            )
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // The avatar is 58dp here, against 46dp on away rows.
        Avatar(
            name = model.friend.name,
            photoUrl = model.friend.photoUrl,
            size = 58.dp,
            stale = model.isStale,
        )

        // The weighted column takes all the width between the avatar and the chevron, and that
        // width becomes the name line's maxWidth.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            // The location label is passed only when the caller allows it, which is false while a
            // stage filter is active.
            NamePlaceLine(
                name = model.friend.name,
                locationLabel = if (showsLocationLabel) model.locationLabel else null,
                modifier = Modifier.alpha(if (model.isStale) 0.6f else 1f),
            )
            // Detail prefix · age label, with the dot dimmed.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The dot separator appears only together with a prefix, so a row without one
                // shows the age label alone.
                model.detailPrefix?.let { detailPrefix ->
                    Text(
                        text = detailPrefix,
                        color = MirageColors.textSecondary,
                        style = MirageType.detailMedium.copy(fontFeatureSettings = "tnum"),
                        maxLines = 1,
                    )
                    Text(
                        text = "·",
                        color = MirageColors.textSecondary.copy(alpha = 0.65f),
                        style = MirageType.detail,
                    )
                }
                // The age label gets both the builder's age in seconds and the screen's shared
                // now, so all rows read their age from the same instant.
                AgeLabel(
                    ageSeconds = model.ageSeconds,
                    now = now,
                )
            }
        }

        // The chevron is decorative and has no content description, so the row's click is what
        // assistive tools announce.
        Icon(
            imageVector = Icons.Filled.ChevronRight,
            contentDescription = null,
            modifier = Modifier
                .padding(end = 4.dp)
                .size(18.dp),
            tint = MirageColors.pearl.copy(alpha = if (model.isStale) 0.35f else 0.65f),
        )
    }
}

// ----- Away fold + away row -------------------------------------------------

@Composable
private fun NotHereFoldRow(
    kind: FriendsCategoryKind,
    label: String,
    isExpanded: Boolean,
    accessibilityLabel: String,
    onClick: () -> Unit,
) {
    // The fold row groups its label and arrow into one accessible button, with the builder's label
    // and an expanded or collapsed state.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 56.dp)
            .alpha(0.7f)
            .mirageGlass(
                shape = RoundedCornerShape(MirageRadii.notHereRow),
                style = GlassStyle.card,
                tag = "friend-away-fold-${kind.name}",
            )
            .clickable(role = Role.Button, onClick = onClick)
            .semantics(mergeDescendants = true) {
                contentDescription = accessibilityLabel
                // The state description is announced along with the content description. Without
                // it, a screen reader could not tell whether the away friends are shown.
                stateDescription = if (isExpanded) "expanded" else "collapsed"
            }
            .padding(horizontal = 18.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            text = label,
            modifier = Modifier
                .weight(1f)
                // The row's own content description already covers this label.
                .clearAndSetSemantics { },
            color = MirageColors.textSecondary,
            style = MirageType.body,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // The arrow is turned 180 degrees while expanded, so it points up, matching the "Hide"
        // label.
        Icon(
            imageVector = Icons.Filled.KeyboardArrowDown,
            contentDescription = null,
            modifier = Modifier
                .size(20.dp)
                .rotate(if (isExpanded) 180f else 0f),
            tint = MirageColors.textSecondary,
        )
    }
}

/**
 * Away rows are always drawn as stale: the avatar gets isStale true and the whole row sits at 0.7
 * alpha. They show no location or age, only a smaller avatar and the name.
 */
@Composable
internal fun NotHereFriendRow(
    friend: Friend,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 76.dp)
            .alpha(0.7f)
            .mirageGlass(
                shape = RoundedCornerShape(MirageRadii.notHereRow),
                style = GlassStyle.card,
                tag = "friend-away-${friend.id}",
            )
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The avatar is smaller here (46dp, against 58dp on present rows).
        Avatar(name = friend.name, photoUrl = friend.photoUrl, size = 46.dp, stale = true)
        // A single line with ellipsis keeps long names from wrapping inside the weighted slot.
        Text(
            text = friend.name,
            modifier = Modifier.weight(1f),
            color = MirageColors.textSecondary,
            style = MirageType.body,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}
