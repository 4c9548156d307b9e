/*
 * Composes the app's root screen as one full-size Box. The Box stacks the active festival map, the
 * top banner, a status-bar wash, a blurred tab-bar backdrop and the tab bar, then a series of
 * full-screen covers, each drawn over everything declared before it. State comes from services as
 * collected flows (active pack id, installed packs, current festival, friends, update offer) and
 * from local MutableState flags that children flip through callbacks. One GlassBackdrop is shared:
 * the map box records into it, and both the tab-bar backdrop and MirageTabBar blur from it. Links
 * arrive through pendingMirageLink or from child callbacks, and all of them go to onMirageLink.
 */
package com.prirator.mirage.ui.shell

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.prirator.mirage.AppServices
import com.prirator.mirage.core.isGatheringId
import com.prirator.mirage.data.MirageLink
import com.prirator.mirage.data.PackStore
import com.prirator.mirage.nearby.NearbyAvailability
import com.prirator.mirage.push.PushTarget
import com.prirator.mirage.ui.components.LocalBottomBarInset
import com.prirator.mirage.ui.components.LocalTopBannerInset
import com.prirator.mirage.ui.components.PeopleRequest
import com.prirator.mirage.ui.components.PeopleSheet
import com.prirator.mirage.ui.events.create.CreateEventFlow
import com.prirator.mirage.ui.events.page.EventPageOverShell
import com.prirator.mirage.ui.festivals.FestivalsListScreen
import com.prirator.mirage.ui.friends.AddFriendSheet
import com.prirator.mirage.ui.friends.LiveFriendDirection
import com.prirator.mirage.ui.glass.GlassBackdrop
import com.prirator.mirage.ui.glass.glassBackdropBlur
import com.prirator.mirage.ui.glass.glassBackdropSource
import com.prirator.mirage.ui.onboarding.InviteScanner
import com.prirator.mirage.ui.onboarding.LocationFixScreen
import com.prirator.mirage.ui.onboarding.NearbyPermissionScreen
import com.prirator.mirage.ui.theme.MirageColors

import java.time.Instant
import kotlinx.coroutines.launch

/**
 * Height over which the tab bar's blurred backdrop fades in from transparent at its top edge.
 */
private val TabBarBackdropFade = 18.dp

/**
 * The root screen the whole app opens on.
 */
@Composable
fun MainShell(services: AppServices, pendingMirageLink: MutableState<MirageLink?>) {
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    // remember keeps one GlassBackdrop for the life of this composition, so the source and blur
    // modifiers further down refer to the same instance.
    val backdrop = remember { GlassBackdrop() }

    // The bottom-tab bar has three tabs (Map / Schedule / Me), shown on the main screens.
    val selectedTab: MutableState<MirageTab> = rememberSaveable { mutableStateOf(MirageTab.Map) }
    val focusedEventId: MutableState<String?> = remember { mutableStateOf<String?>(null) }
    // Passed to the map as showListView and cleared by select, so switching tabs always turns this
    // mode off.
    val startPurge = rememberSaveable { mutableStateOf(false) }

    // The active gathering, or null while no festival is chosen.
    val gatheringId: String? = services.packs.activePackId.collectAsState().value
    // A non-null id counts as live even before its pack is installed; the banners depend on this,
    // while the map itself needs the pack.
    val gatheringLive = gatheringId != null
    val topBannerIsFloating = selectedTab.value == MirageTab.Map

    val packsById = services.packs.installedById.collectAsState()
    // Null when no gathering is active, or when the id is not yet a key of installedById; the
    // second case gives the "Getting ready…" placeholder below.
    val activePack = gatheringId?.let { packsById.value[it] }
    val currentFestival = services.packs.currentFestival.collectAsState()
    // Read only by the people picker, to tell which ids are already friends.
    val friends = services.friends.friends.collectAsState()

    val offer by services.updates.offer.collectAsState()
    val line = PermissionLine(services)

    // 49dp for the bar itself plus the navigation-bar inset; with a 24dp navigation bar this gives
    // 73dp. It is provided to the map as LocalBottomBarInset and also sizes the tab-bar backdrop.
    val bottomInset: Dp = 49.dp + WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    // 35dp plus the status-bar inset, e.g. 35 + 24 = 59dp, provided to the map as
    // LocalTopBannerInset.
    val topInset: Dp = 35.dp + WindowInsets.statusBars.asPaddingValues().calculateTopPadding()

    // Bottom edge of the floating top banner, measured in root coordinates.
    val floatingTopBannerBottom: MutableState<Dp> = remember { mutableStateOf(0.dp) }

    val showLocationFix = remember { mutableStateOf(false) }
    val showFestivals = remember { mutableStateOf(false) }
    val showCreateGroup = remember { mutableStateOf(false) }
    val showAddFriend = remember { mutableStateOf(false) }
    val showCreateEvent = remember { mutableStateOf(false) }
    val showInvite = remember { mutableStateOf(false) }
    val showNearbyPermission = remember { mutableStateOf(false) }
    val selectedEventId: MutableState<String?> = remember { mutableStateOf<String?>(null) }

    // A tapped reminder's festival, deferred until that festival's pack is on disk.
    val heldFestival: MutableState<ReminderTap.HeldFestival?> = remember { mutableStateOf<ReminderTap.HeldFestival?>(null) }

    val heldFriend: MutableState<PushTarget.Friend?> = remember { mutableStateOf<PushTarget.Friend?>(null) }
    val peopleRequest: MutableState<PeopleRequest?> = remember { mutableStateOf<PeopleRequest?>(null) }
    val friendRequestId: MutableState<String?> = remember { mutableStateOf<String?>(null) }

    // The launcher only starts the system permission request from the Nearby permission screen;
    // its result callback is empty.
    val nearbyLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { }

    // Each link is handled in a coroutine tied to this composition, so work still running when
    // MainShell leaves composition is cancelled.
    val handleLink: (MirageLink) -> Unit = { link -> scope.launch { onMirageLink(services, link) } }

    // Keyed on the link value, so each new non-null link restarts the effect. The holder is
    // cleared before handling, which frees it for the next link and keeps later recompositions
    // from processing the same link again.
    LaunchedEffect(pendingMirageLink.value) {
        val pending = pendingMirageLink.value
        if (pending != null) {
            pendingMirageLink.value = null
            handleLink(pending)
        }
    }

    // Every tab change goes through here, so map focus and list mode never carry over to another
    // tab.
    fun select(tab: MirageTab) {
        focusedEventId.value = null
        startPurge.value = false
        selectedTab.value = tab
    }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Column(modifier = Modifier.fillMaxSize()) {
            // Off the Map tab the banner sits in the column above the map and pushes it down. On
            // the Map tab it floats over the map instead. With no gathering, neither banner is
            // shown.
            val showInlineBanner = gatheringLive && !topBannerIsFloating
            if (showInlineBanner) {
                TopBannerSlot(
                    offer,
                    line,
                    services.updates::openInstaller,
                    { showLocationFix.value = true },
                    Modifier.statusBarsPadding(),
                )
            }
            // The weight makes the map take all the space left under the inline banner. When that
            // banner has applied status-bar padding, the insets are consumed so content inside
            // does not pad for the status bar a second time. glassBackdropSource records this
            // box's drawing for the blurs.
            val mapModifier = Modifier.weight(1.0f).fillMaxWidth()
                .then(if (showInlineBanner) Modifier.consumeWindowInsets(WindowInsets.statusBars) else Modifier)
                .glassBackdropSource(backdrop)
            Box(
                modifier = mapModifier,
                contentAlignment = Alignment.TopStart,
            ) {
                CompositionLocalProvider(
                    LocalBottomBarInset provides bottomInset,
                    LocalTopBannerInset provides topInset,
                ) {
                    val pack = activePack
                    when {
                        pack != null -> {
                            FestivalMapWithSearch(
                                festival = pack,
                                services = services,
                                showListView = startPurge.value,
                                focusedEventId = focusedEventId.value,
                                onEventSelected = { id -> focusedEventId.value = id },
                                onClearFocus = { focusedEventId.value = null },
                                selectedTab = selectedTab.value,
                                onSelectTab = ::select,
                                onOpenEvent = { id -> selectedEventId.value = id },
                                onOpenFestivals = { showFestivals.value = true },
                                onCreateGroup = { showCreateGroup.value = true },
                                onAddFriend = { showAddFriend.value = true },
                                onCreateEvent = { showCreateEvent.value = true },
                                onScanInvite = { showInvite.value = true },
                                onMirageLink = handleLink,
                            )
                        }
                        // An active id whose pack is not installed yet.
                        gatheringId != null -> {
                            Box(
                                modifier = Modifier.fillMaxSize(),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(text = "Getting ready…")
                            }
                        }
                        else -> Unit
                    }
                }
            }
        }

        // Violet wash under the status bar; lighter over the map.
        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .windowInsetsTopHeight(WindowInsets.statusBars)
                .background(
                    Brush.verticalGradient(
                        if (selectedTab.value == MirageTab.Map) {
                            // Over the map the wash fades from 55% violet to transparent; on the
                            // other tabs it stays nearly opaque, going from 92% to 75%.
                            listOf(MirageColors.violet.copy(alpha = 0.55f), Color.Transparent)
                        } else {
                            listOf(MirageColors.violet.copy(alpha = 0.92f), MirageColors.violet.copy(alpha = 0.75f))
                        }
                    )
                )
        )

        // Blurred backdrop behind the tab bar, faded in over TabBarBackdropFade at its top.
        Box(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(bottomInset + TabBarBackdropFade)
                .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
                .drawWithContent {
                    // drawContent paints what the later modifiers draw, including the blur, and
                    // the gradient then masks it. With DstIn, that drawing survives only where the
                    // gradient is opaque: transparent at the top edge, fully shown from the stop
                    // downward. The stop is the fade height as a fraction of the box. With
                    // bottomInset at 73dp the box is 91dp, so the stop is 18/91 ≈ 0.2. Offscreen
                    // compositing confines the mask to this layer, so it does not cut into the map
                    // drawn underneath.
                    drawContent()
                    drawRect(
                        brush = Brush.verticalGradient(
                            0.0f to Color.Transparent,
                            (TabBarBackdropFade.toPx() / size.height) to Color.Black)
                        ,
                        blendMode = BlendMode.DstIn)
                }
                .glassBackdropBlur(backdrop, RectangleShape))

        // Declared after the backdrop boxes, so it sits above the map and the status-bar wash.
        if (gatheringLive && topBannerIsFloating) {
            // The measured bottom is the banner's root y plus its height, converted to dp. At
            // density 2.0, y of 48px and a height of 112px give 160px, which is 80dp. It is
            // rewritten on every layout of the banner.
            TopBannerSlot(
                offer,
                line,
                services.updates::openInstaller,
                { showLocationFix.value = true },
                Modifier
                    .statusBarsPadding()
                    .onGloballyPositioned { coords ->
                        // Measure the banner's bottom so sheets start below it.
                        floatingTopBannerBottom.value = with(density) {
                            (coords.positionInRoot().y + coords.size.height).toDp()
                        }
                    },
            )
        }
        // The bottom tab bar.
        MirageTabBar(
            selectedTab.value,
            ::select,
            backdrop,
            Modifier.align(Alignment.BottomCenter),
            gatheringId != null && isGatheringId(gatheringId),
        )

        // An event page opened over the whole shell.
        val eventId = selectedEventId.value
        // Declared after the map and tab bar, so the event page covers them; closing it clears the
        // id.
        if (eventId != null) {
            EventPageOverShell(eventId) { selectedEventId.value = null }
        }

        // Full-screen covers over the shell.
        if (showFestivals.value) {
            // Choosing a festival activates its pack and closes the list. Only from the Me tab
            // does it also move to the Map tab; other tabs stay as they are.
            FullScreenOverlay({ showFestivals.value = false }) {
                FestivalsListScreen(
                    { id ->
                        services.packs.choose(id)
                        showFestivals.value = false
                        if (selectedTab.value == MirageTab.Me) select(MirageTab.Map)
                    },
                    { showFestivals.value = false })
            }
        }
        if (showCreateGroup.value) {
            FullScreenOverlay({ showCreateGroup.value = false }) {
                CreateGroupSheet({ showCreateGroup.value = false })
            }
        }
        if (showAddFriend.value) {
            FullScreenOverlay({ showAddFriend.value = false }) {
                // The second callback swaps this sheet for the invite scanner, closing it before
                // opening the scanner, so only one of the two covers is up. A link from the sheet
                // is handed to handleLink and the sheet closes at once, without waiting for the
                // link to be processed.
                AddFriendSheet(
                    { showAddFriend.value = false },
                    {
                        showAddFriend.value = false
                        showInvite.value = true
                    },
                    { link ->
                        handleLink(link)
                        showAddFriend.value = false
                    })
            }
        }
        if (showCreateEvent.value) {
            FullScreenOverlay({ showCreateEvent.value = false }) {
                // A newly created gathering becomes the active pack, and the shell jumps to the
                // Schedule tab through select, which also clears map focus and list mode.
                CreateEventFlow(
                    services.gatherings,
                    { gathering ->
                        services.packs.choose(gathering.id)
                        showCreateEvent.value = false
                        select(MirageTab.Schedule)
                    },
                    { showCreateEvent.value = false })
            }
        }
        if (showLocationFix.value) {
            FullScreenOverlay({ showLocationFix.value = false }) {
                // Both callbacks simply close the cover.
                LocationFixScreen(
                    null,
                    "Close",
                    { showLocationFix.value = false },
                    { showLocationFix.value = false })
            }
        }
        if (showInvite.value) {
            FullScreenOverlay({ showInvite.value = false }) {
                // As with AddFriendSheet, the scanner closes as soon as the link is handed off.
                InviteScanner(
                    { link ->
                        handleLink(link)
                        showInvite.value = false
                    },
                    { showInvite.value = false })
            }
        }
        // Slide up the schedule of a tapped reminder's festival, once its pack is installed.
        val festival = heldFestival.value
        if (festival != null) {
            // While the held festival's pack is missing, nothing is drawn and the hold stays set.
            // When installedById later includes the pack, the collected state recomposes and the
            // cover appears.
            val pair = packsById.value[festival.festivalId]
            if (pair != null) {
                val now = Instant.now()
                // Phase comes from the current time against the pack's window. With startsAt at
                // 18:00 and endsAt at 23:00, 17:00 is Upcoming, 20:00 is Live and 23:00 is Ended,
                // since isBefore is strict. It is computed during composition, so it changes only
                // when this block recomposes.
                val phase = when {
                    now.isBefore(pair.pack.startsAt) -> PackStore.Phase.Upcoming
                    now.isBefore(pair.pack.endsAt) -> PackStore.Phase.Live
                    else -> PackStore.Phase.Ended
                }
                FullScreenOverlay({ heldFestival.value = null }) {
                    // Only the held festival's id is passed as the gathering set, and the people
                    // and profile actions are left null.
                    FestivalEventsShell(
                        displayName = festival.name,
                        phase = phase,
                        upcoming = pair.schedule,
                        autoSelectEventId = festival.eventId,
                        gatheringIds = setOf(festival.festivalId),
                        onOpenPeople = null,
                        onViewProfile = null,
                        onClose = { heldFestival.value = null })
                }
            }
        }
        // Drawn above the reminder cover and below the friend, people and permission covers that
        // follow.
        SavedSetNotice()
        // A friend opened from a push notification; the festival is kept only if it is the current one.
        val friend = heldFriend.value
        if (friend != null) {
            FullScreenOverlay({ heldFriend.value = null }) {
                val currentFestivalId = currentFestival.value?.id
                // A friend's festival that differs from the current one becomes null; if both are
                // null, the result is null as well.
                val scopedFestivalId = if (friend.festivalId == currentFestivalId) friend.festivalId else null
                LiveFriendDirection(scopedFestivalId, friend.userId, { heldFriend.value = null })
            }
        }
        // The people picker; picking someone opens them in the cover below.
        val request = peopleRequest.value
        if (request != null) {
            // The third argument reports whether an id is already among the collected friends.
            // Picking someone clears the request and sets friendRequestId in the same step, so the
            // picker closes as the request cover opens.
            PeopleSheet(
                request.title,
                request.people,
                { id -> friends.value.any { it.id == id } },
                { id ->
                    peopleRequest.value = null
                    friendRequestId.value = id
                },
                { peopleRequest.value = null })
        }
        val requestId = friendRequestId.value
        if (requestId != null) {
            FullScreenOverlay({ friendRequestId.value = null }) {
                // Receives the current festival as collected at this composition, which may be
                // null.
                FriendRequestSheet(requestId, currentFestival.value, { friendRequestId.value = null })
            }
        }
        // Asks for the Nearby permissions.
        if (showNearbyPermission.value) {
            FullScreenOverlay({ showNearbyPermission.value = false }) {
                // The first callback starts the system request for NearbyAvailability.PERMISSIONS;
                // the second only closes the cover.
                NearbyPermissionScreen(
                    { nearbyLauncher.launch(NearbyAvailability.PERMISSIONS) },
                    { showNearbyPermission.value = false })
            }
        }
    }
}
