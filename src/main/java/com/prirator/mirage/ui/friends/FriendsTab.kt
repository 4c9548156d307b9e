/*
 * Shows the friends tab by collecting app-service flows into Compose state and then rendering
 * either one friend's live direction screen or the full friend list. The choice rests on
 * presentedFriendId, which survives recreation through rememberSaveable; a row tap sets it, and
 * back, the on-screen back action or a new listOpens value clears it. The "direction.friends"
 * update wait is switched on at tap time and then held by UpdateWait while a friend stays
 * presented. A small card for a friend who is looking for the user is built separately and passed
 * into the list as its header.
 */
package com.prirator.mirage.ui.friends

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.WifiTethering
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.prirator.mirage.LocalAppServices
import com.prirator.mirage.core.model.FriendPosition
import com.prirator.mirage.data.Friend
import com.prirator.mirage.ui.components.GlassCard
import com.prirator.mirage.ui.components.rememberAgeTick
import com.prirator.mirage.ui.shell.UpdateWait
import com.prirator.mirage.ui.theme.MirageColors
import com.prirator.mirage.ui.theme.MirageRadii
import com.prirator.mirage.ui.theme.MirageType
import java.time.Instant

/**
 * Friends tab: renders the friend list through [FriendsListView] and wires in
 * the app services. Tapping a friend shows [LiveFriendDirection] in place of
 * the list until the user goes back.
 */
@Composable
fun FriendsTab(
    onCreateGroup: () -> Unit,
    onScan: () -> Unit,
    onAddFriend: () -> Unit,
    stageFilterZoneId: String? = null,
    onClearStageFilter: () -> Unit = {},
    listOpens: Int = 0,
    lookingForYouUserId: String? = null,
    /**
     * Called with `true` when a friend's direction screen is shown and with
     * `false` when it is closed or this tab leaves the composition.
     */
    onPushedChange: (Boolean) -> Unit = {},
) {
    val services = LocalAppServices.current
    // Each flow is collected with lifecycle awareness, so collection pauses when the lifecycle
    // drops below started, and any new emission recomposes this function.
    val friends by services.groups.friends.collectAsStateWithLifecycle()
    val groups by services.groups.groups.collectAsStateWithLifecycle()
    val positions by services.friends.positions.collectAsStateWithLifecycle()
    val anchorCount by services.friends.anchorCount.collectAsStateWithLifecycle()
    val packById by services.packs.pairs.collectAsStateWithLifecycle()
    val activeGathering by services.packs.liveFestival.collectAsStateWithLifecycle()
    val friendships by services.friendships.friendships.collectAsStateWithLifecycle()
    val authorization by services.location.authorization.collectAsStateWithLifecycle()
    val coordinate by services.location.coordinate.collectAsStateWithLifecycle()
    val onGrounds by services.location.isOnGrounds.collectAsStateWithLifecycle()
    val isHereNow by services.friends.here.collectAsStateWithLifecycle()
    val gatherings by services.gatherings.gatherings.collectAsStateWithLifecycle()

    // Id of the friend whose direction screen is shown. Set on row tap,
    // cleared on back.
    var presentedFriendId by rememberSaveable { mutableStateOf<String?>(null) }

    // Report showing / closing the direction screen to the caller.
    DisposableEffect(presentedFriendId != null) {
        // The key is the boolean, not the id, so switching from friend "a" to friend "b" does not
        // rerun the effect. Each flip disposes the old effect first, so closing reports false
        // twice in a row; the caller must treat repeated values as harmless.
        onPushedChange(presentedFriendId != null)
        onDispose { onPushedChange(false) }
    }

    // A new [listOpens] value (the tab was opened again) closes any open
    // direction screen and returns to the list.
    val lastListOpens = rememberSaveable {
        mutableIntStateOf(listOpens)
    }
    // The previous value is saved, so after recreation an unchanged counter does not close the
    // screen. For example, if the saved value is 3 and the parent passes 4, the saved value
    // becomes 4 and the presented friend is cleared. Because this writes state during composition,
    // another recomposition follows.
    if (listOpens != lastListOpens.intValue) {
        lastListOpens.intValue = listOpens
        presentedFriendId = null
    }

    // Keep the "direction.friends" update wait in step with the presented friend.
    UpdateWait("direction.friends", active = presentedFriendId != null)

    // A local copy lets the delegated var be smart-cast to a non-null String below.
    val currentPresented = presentedFriendId
    val activeFestivalId = activeGathering?.id

    // While a friend is presented, show their direction screen instead of the
    // list; system back returns to the list.
    if (currentPresented != null) {
        // BackHandler is composed only on this branch, so system back reaches other handlers
        // whenever the list is showing.
        BackHandler {
            presentedFriendId = null
        }
        LiveFriendDirection(
            festivalId = activeFestivalId,
            userId = currentPresented,
            onClose = { presentedFriendId = null },
        )
        // Returning early removes everything below from the composition. The roster effect and the
        // pinned-time remembers are dropped and are created fresh when the list comes back.
        return
    }

    // Resolve the friend who is looking for the user from the current friends
    // list. If the id is not known locally yet, refresh the roster so the card
    // appears on a later composition.
    val friend = lookingForYouUserId?.let { id -> friends.firstOrNull { it.id == id } }
    // The effect restarts when the id changes or when the friend goes between missing and found.
    // After the friend appears, the restart does nothing; if the refresh never brings the friend,
    // no retry happens until a key changes.
    LaunchedEffect(lookingForYouUserId, friend == null) {
        if (lookingForYouUserId != null && friend == null) {
            services.refreshRosterRecorded()
        }
    }

    // Pin "now" per age tick (and whenever positions change) so every row's
    // age is computed against the same instant.
    val tick = rememberAgeTick()
    // Both values are taken in the same composition, keyed the same way, so the elapsed clock and
    // the wall clock stay paired for every row.
    val pinnedElapsedMs = remember(tick, anchorCount, positions) { services.friends.elapsedNowMs() }
    val pinnedNow = remember(tick, anchorCount, positions) { Instant.now() }
    // The lambda is remembered per pinned instant, so the list gets the same function instance
    // until time moves on.
    val pinnedAge = remember(pinnedElapsedMs) {
        { position: FriendPosition -> services.friends.ageSeconds(position, pinnedElapsedMs) }
    }

    // Tapping a friend starts the update wait and opens their direction screen.
    val onFriendClick: (Friend) -> Unit = { friend ->
        services.updates.setWait("direction.friends", true)
        presentedFriendId = friend.id
    }

    // guestUserIds is null when no festival is live or no gathering matches its id. The list
    // therefore cannot tell "no guest data" apart from "no festival" by that value alone.
    FriendsListView(
        friends = friends,
        positions = positions.values,
        groups = groups,
        // Zones of the live festival's pack; empty when there is none.
        zones = activeGathering?.let { packById[it.id]?.pack }?.zones.orEmpty(),
        viewerLocation = viewerLocationState(authorization, coordinate, onGrounds),
        ageOf = pinnedAge,
        now = pinnedNow,
        onSelectFriend = onFriendClick,
        friendships = friendships,
        onAddFriend = onAddFriend,
        onRefresh = {
            services.friendships.refresh()
            services.friends.poll()
        },
        stageFilterZoneId = stageFilterZoneId,
        onClearStageFilter = onClearStageFilter,
        happening = activeGathering != null,
        viewerHere = isHereNow,
        // Guest ids of the gathering that matches the live festival.
        guestIds = activeGathering?.id?.let { id ->
            gatherings.firstOrNull { it.id == id }?.guests?.mapTo(HashSet()) { it.id }
        },
        emptyContent = {
            FriendsDefaultEmptyState(onCreateGroup, onScan)
        },
        // "Looking for you" card, only when that friend is known.
        topCard = friend?.let { f ->
            {
                LookingForYouCard(name = f.name)
            }
        },
    )
}

/**
 * Card at the top of the friends list telling the user that [name] is
 * looking for them.
 */
@Composable
fun LookingForYouCard(name: String) {
    GlassCard(
        modifier = Modifier.fillMaxWidth(),
        cornerRadius = MirageRadii.card,
        padding = 18.dp,
        interactive = false,
        tag = "looking-for-you",
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The icon has no content description, so accessibility services read only the text
            // beside it.
            Icon(
                Icons.Rounded.WifiTethering,
                contentDescription = null,
                tint = MirageColors.pearl.copy(alpha = 0.85f),
                modifier = Modifier.size(20.dp),
            )
            Spacer(Modifier.width(12.dp))
            Text(
                "$name is looking for you. Keep Mirage open.",
                style = MirageType.bodyMedium,
                color = MirageColors.textPrimary,
            )
        }
    }
}
