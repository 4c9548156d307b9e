/*
 * Shows a friend's profile inside a small saveable back stack whose entries are either a person
 * ("p:" plus user id) or a crew ("c:" plus group id). Back pops the stack, and onClose is called
 * only at the root. For a person entry, it collects many app-wide flows, then loads the friend's
 * detail, watched sets and companion time in effects keyed to festival, pack, poll counter and
 * phase. It derives the profile cards through FriendProfileLogic. When the friend has a live
 * position and a pair exists for this festival, it renders the direction screen; otherwise it
 * renders the plain profile. Overlays for an opened set, the block confirmation and the report
 * sheet are drawn after either screen.
 */
package com.prirator.mirage.ui.friends

import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.semantics.Role
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.prirator.mirage.LocalAppServices
import com.prirator.mirage.core.isGatheringId
import com.prirator.mirage.core.logic.FestivalPhase
import com.prirator.mirage.core.logic.FriendProfileLogic
import com.prirator.mirage.core.logic.ProfilePerson
import com.prirator.mirage.core.logic.ScheduleIndex
import com.prirator.mirage.core.model.FriendDetail
import com.prirator.mirage.core.model.FriendWatchedSet
import com.prirator.mirage.core.model.Group
import com.prirator.mirage.core.model.ReportKind
import com.prirator.mirage.data.ApiError
import com.prirator.mirage.data.DirectStatus
import com.prirator.mirage.data.Fetched
import com.prirator.mirage.data.Friend
import com.prirator.mirage.data.OpenProfileSets
import com.prirator.mirage.data.PackStore
import com.prirator.mirage.ui.glass.GlassStyle
import com.prirator.mirage.ui.glass.mirageGlass
import com.prirator.mirage.ui.theme.MirageColors
import com.prirator.mirage.ui.components.LocalBottomBarInset
import com.prirator.mirage.ui.components.rememberAgeTick
import com.prirator.mirage.ui.glass.DuskBackground
import com.prirator.mirage.ui.shell.FullScreenOverlay
import com.prirator.mirage.telemetry.Telemetry
import com.prirator.mirage.ui.me.CrewScreen
import com.prirator.mirage.ui.schedule.ScheduleOpenRequest
import com.prirator.mirage.ui.schedule.ScheduleOpenTarget
import com.prirator.mirage.ui.schedule.ScheduleRoute
import com.prirator.mirage.ui.schedule.ScheduleTab
import java.time.Instant
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.map

/**
 * Friend profile with its own back stack of profile (`p:`) and crew (`c:`)
 * entries. System Back pops nested entries; [onClose] fires only when the root
 * entry is popped.
 */
@Composable
fun LiveFriendDirection(festivalId: String?, userId: String, onClose: () -> Unit) {
    // Keyed by userId, so the stack survives recreation but starts over when another friend is
    // opened. Example: opening crew g1 and then member m2 from u1 gives ["p:u1", "c:g1", "p:m2"].
    var navStack by rememberSaveable(userId) { mutableStateOf(listOf("p:$userId")) }
    // Enabled only above the root, so at the root entry system Back is left to whatever handles it
    // outside this composable.
    BackHandler(navStack.size > 1) {
        if (navStack.size > 1) navStack = navStack.dropLast(1) else onClose()
    }
    // An empty stack draws nothing.
    val top = navStack.lastOrNull() ?: return
    if (top.startsWith("c:")) {
        // key(top) gives each entry its own composition, so remembered state from the previous top
        // is not reused after a push or pop.
        key(top) {
            // Crew back pops or closes, and tapping a member pushes a "p:" entry on top of the
            // crew.
            CrewScreen(
                top.removePrefix("c:"),
                { if (navStack.size > 1) navStack = navStack.dropLast(1) else onClose() },
                { memberId -> navStack = navStack + "p:$memberId" },
            )
        }
    } else {
        key(top) {
            // The id is taken from the entry rather than from userId, so pushed member profiles
            // load their own data; opening a crew pushes a "c:" entry.
            FriendProfileOrDirection(
                festivalId = festivalId,
                userId = top.removePrefix("p:"),
                onClose = {
                    if (navStack.size > 1) navStack = navStack.dropLast(1) else onClose()
                },
                onOpenCrew = { groupId -> navStack = navStack + "c:$groupId" },
            )
        }
    }
}

/** Shows the direction screen when the friend has a live position in the
 *  festival's pack, otherwise the plain profile. */
@Composable
private fun FriendProfileOrDirection(
    festivalId: String?,
    userId: String,
    onClose: () -> Unit,
    onOpenCrew: (String) -> Unit,
) {
    val services = LocalAppServices.current
    // Logged once for each user id shown, not on every recomposition.
    LaunchedEffect(userId) { Telemetry.log("screen", mapOf("screen" to "friend_profile")) }
    // Each collected flow recomposes this function when it emits, and collection pauses while the
    // lifecycle is below STARTED.
    val me by services.session.me.collectAsStateWithLifecycle()
    val friends by services.groups.friends.collectAsStateWithLifecycle()
    val groups by services.groups.groups.collectAsStateWithLifecycle()
    val livePositions by services.friends.positions.collectAsStateWithLifecycle()
    val livePlacedState by services.friends.anchorCount.collectAsStateWithLifecycle()
    val pairs by services.packs.pairs.collectAsStateWithLifecycle()
    val currentState by services.packs.shown.collectAsStateWithLifecycle()
    val friendships by services.friendships.friendships.collectAsStateWithLifecycle()
    val pollMarker by services.friends.pollCount.collectAsStateWithLifecycle()
    val rosters by services.friends.rosterTags.collectAsStateWithLifecycle()
    val savedSlugs by services.friendsSaved.held.collectAsStateWithLifecycle()
    val savedWithTitles by services.savedSets.saved.collectAsStateWithLifecycle()
    val locationState by services.location.authorization.collectAsStateWithLifecycle()
    val coords by services.location.coordinate.collectAsStateWithLifecycle()
    val onGrounds by services.location.isOnGrounds.collectAsStateWithLifecycle()
    val isHere by services.friends.here.collectAsStateWithLifecycle()
    // Kept as a State object and handed on unread, so heading changes are not read in this
    // function.
    val headingReading = services.location.heading.collectAsStateWithLifecycle()

    // Null until the first fresh fetch, and reset when the festival or user changes.
    var detail by remember(festivalId, userId) { mutableStateOf<FriendDetail?>(null) }
    // A one-slot array rather than snapshot state, so storing the etag does not trigger
    // recomposition; it is passed to detail() on the next poll.
    val detailEtag = remember(festivalId, userId) { arrayOfNulls<String>(1) }
    // Set once the friend has been shown; if they vanish afterwards the screen
    // closes instead of showing the missing-friend view.
    val friendSeen = remember(festivalId, userId) { booleanArrayOf(false) }
    // Changes periodically and drives the recomputation of time-based values below.
    val ageTick = rememberAgeTick()
    // A festival-specific pair is looked up only when festivalId is given; currentPair falls back
    // to the pair of the shown pack.
    val pair = if (festivalId != null) pairs[festivalId] else null
    val currentPair = pair ?: currentState.pair
    val effectivePackId = currentPair?.pack?.id
    // Null until loaded; also stays null when the loading effect skips the pack.
    var friendSets by remember(effectivePackId, userId) { mutableStateOf<List<FriendWatchedSet>?>(null) }
    // Without a pack there is no OpenProfileSets, and the sets effect returns early.
    val openSets = remember(effectivePackId, userId) {
        if (effectivePackId != null) OpenProfileSets(services.friends, effectivePackId, userId) else null
    }
    // Null until loaded, or when the friend is not in the companions list.
    var companionSeconds by remember(effectivePackId, userId) { mutableStateOf<Int?>(null) }
    // Saveable, so an opened set overlay reopens after recreation.
    var openSetId by rememberSaveable(userId) { mutableStateOf<String?>(null) }

    // Keyed on whether a festival is present, so ownScreenShown(true) and ownScreenShown(false)
    // are always called in pairs for the same case.
    DisposableEffect(festivalId != null) {
        if (festivalId != null) {
            services.location.ownScreenShown(true)
        }
        onDispose {
            if (festivalId != null) {
                services.location.ownScreenShown(false)
            }
        }
    }

    // Read during composition because repeatOnLifecycle below needs the owner inside the
    // coroutine.
    val lifecycleOwner = LocalLifecycleOwner.current
    val lookHeld by services.lookSessions.held.collectAsStateWithLifecycle()
    val lookLoops by services.lookSessions.loops.collectAsStateWithLifecycle()
    // Maps the shared positions flow to this friend's entry and forwards every emission, null
    // included, to focus(). Forwarding runs only while STARTED and restarts when the app returns
    // to the foreground.
    LaunchedEffect(festivalId, userId) {
        if (festivalId == null) return@LaunchedEffect
        val position = services.friends.positions.map { it[userId] }
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            position.collect { services.friends.focus(festivalId, userId, it) }
        }
    }
    // Looks for this friend while the screen is up; each answer is merged into the list.
    LaunchedEffect(festivalId, userId) {
        if (festivalId == null) return@LaunchedEffect
        searchFindable(services, festivalId, userId, FindableFlow(services.friends.positions, userId))
    }

    // pollMarker is a key, so every poll restarts the fetch; the stored etag lets the server
    // report no change, and only a Fresh result replaces detail.
    LaunchedEffect(festivalId, userId, pollMarker) {
        if (festivalId == null) return@LaunchedEffect
        try {
            val fetched = services.friends.detail(festivalId, userId, detailEtag[0])
            if (fetched is Fetched.Fresh) {
                detail = fetched.value
                detailEtag[0] = fetched.etag
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiError) {
            // A friend the server no longer knows closes this stack entry.
            if (e.code == "not_found") {
                onClose()
            } else {
                Log.w("LiveFriendDirection", "failed to load friend detail for $userId", e)
            }
        } catch (e: Exception) {
            // Other failures are only logged, and the previous detail stays on screen.
            Log.w("LiveFriendDirection", "failed to load friend detail for $userId", e)
        }
    }

    val anchorCount = livePlacedState
    val position = livePositions[userId]
    // Recomputed only when the tick, the anchor count or this friend's position changes, so
    // remembers keyed on now stay stable between those events.
    val now = remember(ageTick, anchorCount, position) { Instant.now() }
    // Null without a pair; the later cards treat a null phase like a non-Upcoming one, except
    // setsCaught.
    val phase = if (currentPair != null) FriendProfileLogic.phase(currentPair.pack, now) else null

    // The key uses the Boolean rather than the phase, so the effect restarts once when Upcoming
    // ends but not when Live becomes Ended. A null phase also counts as not Upcoming.
    LaunchedEffect(effectivePackId, userId, pollMarker, phase != FestivalPhase.Upcoming) {
        val packId = effectivePackId ?: return@LaunchedEffect
        val sets = openSets ?: return@LaunchedEffect
        // Gathering packs and upcoming festivals never load sets, so friendSets stays null for
        // them.
        if (isGatheringId(packId) || phase == FestivalPhase.Upcoming) return@LaunchedEffect
        try {
            // reread() refreshes the holder, and its sets are then copied into state to recompose.
            sets.reread()
            friendSets = sets.sets
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiError) {
            if (e.code == "not_found") {
                onClose()
            } else {
                Log.w("LiveFriendDirection", "failed to load friend sets for $userId", e)
            }
        } catch (e: Exception) {
            Log.w("LiveFriendDirection", "failed to load friend sets for $userId", e)
        }
    }

    // Roster tag changes trigger a reload of the companions list.
    LaunchedEffect(effectivePackId, userId, rosters, phase != FestivalPhase.Upcoming) {
        val packId = effectivePackId ?: return@LaunchedEffect
        if (phase == FestivalPhase.Upcoming) return@LaunchedEffect
        try {
            // Only this friend's entry is used; if they are absent, companionSeconds becomes null.
            companionSeconds = services.friends.companions(packId).firstOrNull { it.id == userId }?.seconds
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w("LiveFriendDirection", "failed to load companions for $packId", e)
        }
    }

    // Null both before the friends list loads and after the friend is removed.
    val friend = friends.firstOrNull { it.id == userId }
    val livePosition = if (festivalId != null) livePositions[userId] else null
    // The missing-friend view appears only if the friend was never shown and some friends or
    // groups have loaded. With both lists empty, the data is treated as still loading.
    if (friend == null && !friendSeen[0] && (friends.isNotEmpty() || groups.isNotEmpty())) {
        FriendMissingView(onClose)
        return
    }
    // The spinner also covers a live position that has no festival-specific pair. A friend who
    // disappears after being shown closes the entry once, through LaunchedEffect(Unit).
    if (friend == null || (livePosition != null && pair == null)) {
        if (friendSeen[0] && friend == null) {
            LaunchedEffect(Unit) { onClose() }
        }
        DuskBackground()
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = MirageColors.pearl)
        }
        return
    }
    // Runs only after a composition that reached this point, so a friend is counted as seen only
    // once actually rendered.
    SideEffect { friendSeen[0] = true }

    val sharedGroups = groups.filter { friend.groupIds.contains(it.id) }
    val status = DirectStatus.of(userId, friendships)
    val sharing: @Composable () -> Unit = {
        PersonSharingSection(friend.name, userId, sharedGroups, status)
    }
    // Building the schedule index is redone only when the pair changes.
    val index = remember(currentPair) {
        if (currentPair != null) ScheduleIndex(currentPair.pack, currentPair.schedule) else null
    }
    // Maps each friend id to its name and photo; the now card and sets-caught cards resolve people
    // through it.
    val people = remember(friends) {
        friends.associate { it.id to ProfilePerson(it.id, it.name, it.photoUrl) }
    }
    // Empty after the festival ends or without a pack. savedBy holds the friend's saved items for
    // this pack, and mine holds the viewer's.
    val upNext = remember(index, effectivePackId, savedSlugs, savedWithTitles, userId, now, phase) {
        if (index != null && effectivePackId != null && phase != FestivalPhase.Ended) {
            val savedBy = savedSlugs[effectivePackId]?.savedBy?.get(userId) ?: emptyList()
            val mine = savedWithTitles[effectivePackId] ?: emptySet()
            FriendProfileLogic.upNext(savedBy, mine, index, now)
        } else {
            emptyList()
        }
    }
    // Null before the festival starts, so no shared-time card is shown then.
    val youTwo = remember(index, companionSeconds, friendSets, me?.id, phase) {
        if (index != null && phase != FestivalPhase.Upcoming) {
            FriendProfileLogic.youTwo(companionSeconds, friendSets, me?.id, index)
        } else {
            null
        }
    }
    // Null while Upcoming or without a phase; index is non-null only with a pair, and a pair
    // always yields a phase.
    val setsCaught = remember(index, friendSets, me?.id, now, people, phase) {
        if (index != null && phase != null && phase != FestivalPhase.Upcoming) {
            FriendProfileLogic.setsCaught(friendSets, me?.id, index, now, people, phase)
        } else {
            null
        }
    }
    // Set taps are offered only when there is a schedule to open them in.
    val onOpenSet: ((String) -> Unit)? = if (currentPair != null) {
        { openSetId = it }
    } else {
        null
    }
    // Tied to this composition, so a block request in flight is cancelled if the screen leaves.
    val scope = rememberCoroutineScope()
    var blockConfirm by rememberSaveable(userId) { mutableStateOf(false) }
    var reportOpen by rememberSaveable(userId) { mutableStateOf(false) }
    // Not saveable, so an in-flight flag or error message does not outlive recreation.
    var blocking by remember(userId) { mutableStateOf(false) }
    var blockError by remember(userId) { mutableStateOf<String?>(null) }

    // Requires the festival-specific pair, so the shown-pack fallback never drives the direction
    // screen.
    if (livePosition != null && pair != null) {
        val nearby = rememberNearby(userId, livePosition.coordinate != null)
        val zoneId = livePosition.zoneId
        // The zone is null when the position has no zone id or the id is not in the pack.
        val zone = if (zoneId != null) pair.pack.zones.firstOrNull { it.id == zoneId } else null
        // The elapsed time is sampled on each tick, anchor change or position change, and the
        // position's age in seconds is derived from it.
        val elapsedMs = remember(ageTick, livePlacedState, livePosition) { services.friends.elapsedNowMs() }
        val ageSeconds = remember(livePosition, elapsedMs) { services.friends.ageSeconds(livePosition, elapsedMs) }
        val direction = FriendDirectionState(
            friend,
            livePosition,
            zone,
            ageSeconds,
            viewerLocationState(locationState, coords, onGrounds),
            sharedGroups,
            isHere,
        )
        val nowCard = remember(
            index, userId, livePosition, now, detail, livePositions, people,
            direction.exactDistanceMeters, ageSeconds, phase,
        ) {
            // The now card exists only while the festival is Live; its inputs include every
            // friend's position and this friend's history events.
            if (index != null && phase == FestivalPhase.Live) {
                FriendProfileLogic.nowCard(
                    userId,
                    livePosition,
                    index,
                    now,
                    detail?.history?.events,
                    livePositions.values,
                    people,
                    direction.exactDistanceMeters,
                    ageSeconds,
                )
            } else {
                null
            }
        }
        val profile = FriendProfileData(phase, nowCard, upNext, youTwo, setsCaught)
        // livePosition is non-null only when festivalId is non-null, so the assertion cannot fail
        // here.
        val lookKey = LookSessions.key(festivalId!!, userId)
        val held = lookHeld[lookKey]
        val ended = lookLoops.ended.contains(lookKey)
        // Still looking means the loop has not ended, a look is held, and no fix newer than its
        // baseline has arrived. Example: with baseline t=100 s, a fix at t=98 s keeps looking, and
        // a fix at t=103 s stops it.
        val stillLooking = !ended && held != null && !livePosition.at.isAfter(held.baselineAt)
        val look = LookUi(stillLooking, ended) { services.lookSessions.keepLooking(festivalId, userId) }
        // The hint needs no nearby reading, the ability to seek, ten quiet seconds and a
        // coordinate, plus either a very close friend or a fix older than 120 seconds. Example:
        // ageSeconds 150 qualifies even when the friend is far away.
        val showHint = nearby.reading == null && nearby.canSeek && nearby.quietTenSeconds &&
            livePosition.coordinate != null && (direction.isVeryClose || ageSeconds > 120.0)
        val hint: (@Composable () -> Unit)? = if (showHint) {
            { NearbyHint(festivalId, userId, friend.name) }
        } else {
            null
        }
        FriendDirectionScreen(
            direction,
            now,
            headingReading,
            true,
            onClose,
            nearby,
            hint,
            look,
            profile,
            onOpenCrew,
            onOpenSet,
            sharing,
            { blockConfirm = true },
            { reportOpen = true },
            blockError,
        )
    } else {
        // Same cards without a now card, since there is no live position to base one on.
        FriendProfileScreen(
            friend = friend,
            sharedGroups = sharedGroups,
            profile = FriendProfileData(phase, null, upNext, youTwo, setsCaught),
            onBack = onClose,
            onOpenCrew = onOpenCrew,
            onOpenSet = onOpenSet,
            sharing = sharing,
            onBlock = { blockConfirm = true },
            onReport = { reportOpen = true },
            blockError = blockError,
        )
    }

    // Resolved through the index; an id it does not know gives null, and no overlay is drawn.
    val openSet = openSetId?.let { index?.setOrAct(it) }
    if (openSet != null && currentPair != null && index != null) {
        // The phase is taken from the current clock rather than from now, then mapped onto the
        // schedule's own phase type.
        val schedulePhase = when (FriendProfileLogic.phase(currentPair.pack, Instant.now())) {
            FestivalPhase.Upcoming -> PackStore.Phase.Upcoming
            FestivalPhase.Live -> PackStore.Phase.Live
            FestivalPhase.Ended -> PackStore.Phase.Ended
        }
        // Dismissing the overlay clears openSetId, which removes it on the next composition.
        FullScreenOverlay({ openSetId = null }) {
            key(openSet.id) {
                // Keyed by set id, so opening a different set rebuilds the schedule tab with its
                // new open request.
                ScheduleTab(
                    currentPair,
                    schedulePhase,
                    {},
                    openRequest = ScheduleOpenRequest(
                        0,
                        ScheduleOpenTarget.Route(ScheduleRoute.forSet(openSet, index)),
                    ),
                    closeAtRoot = { openSetId = null },
                )
            }
        }
    }

    if (blockConfirm) {
        AlertDialog(
            onDismissRequest = { blockConfirm = false },
            confirmButton = {
                TextButton(onClick = {
                    if (!blocking) {
                        // The dialog closes at once; success closes the profile, and failure
                        // surfaces blockError on whichever screen is showing.
                        blockConfirm = false
                        blocking = true
                        blockError = null
                        scope.launch {
                            try {
                                services.friendships.block(userId)
                                blocking = false
                                onClose()
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                blocking = false
                                blockError = "Couldn't block. Try again."
                            }
                        }
                    }
                }) { Text("Block") }
            },
            dismissButton = {
                TextButton(onClick = { blockConfirm = false }) { Text("Cancel") }
            },
            title = { Text("Block ${friend.name}?") },
        )
    }

    if (reportOpen) {
        // The sheet reports this person, and its dismissal clears reportOpen.
        ReportSheet(ReportKind.person, userId) { reportOpen = false }
    }
}

@Composable
fun FriendProfileScreen(
    friend: Friend,
    sharedGroups: List<Group>,
    profile: FriendProfileData,
    onBack: () -> Unit,
    onOpenCrew: (String) -> Unit,
    onOpenSet: ((String) -> Unit)?,
    sharing: @Composable () -> Unit,
    onBlock: (() -> Unit)? = null,
    onReport: (() -> Unit)? = null,
    blockError: String? = null,
) {
    // A zero inset means there is no bottom bar, which switches the padding choice below.
    val bottomInset = LocalBottomBarInset.current
    Box(Modifier.fillMaxSize()) {
        DuskBackground()
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .padding(top = backRowHeight)
                .verticalScroll(rememberScrollState()),
        ) {
            FriendProfileSection(
                friend,
                sharedGroups,
                profile,
                Modifier
                    .padding(horizontal = 20.dp)
                    .padding(top = 8.dp, bottom = profileBottomPadding + bottomInset)
                    // Without a bottom bar the content clears the system navigation bar itself.
                    .then(if (bottomInset == 0.dp) Modifier.navigationBarsPadding() else Modifier),
                onOpenCrew,
                onOpenSet,
                sharing,
                onBlock,
                onReport,
                blockError,
            )
        }
        // Drawn after the column, so the back button sits above the scrolling content and stays
        // fixed while it scrolls.
        Box(
            Modifier
                .align(Alignment.TopStart)
                .statusBarsPadding()
                .padding(start = 20.dp, top = 8.dp)
                .size(48.dp)
                .mirageGlass(CircleShape, GlassStyle.button, tag = "profile-back")
                .clickable(role = Role.Button, onClick = onBack),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Filled.ChevronLeft,
                contentDescription = "Back",
                modifier = Modifier.size(24.dp),
                tint = MirageColors.textPrimary,
            )
        }
    }
}
