/*
 * Draws the main shell from the state MainShell holds: the selected tab's content (or the
 * festival gap while no pack is shown), the update banner and permission line above it, the tab
 * bar, and the sheets and covers the shell opens. State is written back only through the
 * callbacks MainShell passes in.
 */
package com.prirator.mirage.ui.shell

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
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
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import com.prirator.mirage.AppServices
import com.prirator.mirage.core.UpdateOffer
import com.prirator.mirage.core.isGatheringId
import com.prirator.mirage.core.model.FestivalSummary
import com.prirator.mirage.core.model.Friendships
import com.prirator.mirage.core.model.Group
import com.prirator.mirage.data.Friend
import com.prirator.mirage.data.MirageLink
import com.prirator.mirage.data.PackPair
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
import com.prirator.mirage.ui.friends.FriendRequestSheet
import com.prirator.mirage.ui.friends.FriendsTab
import com.prirator.mirage.ui.friends.LiveFriendDirection
import com.prirator.mirage.ui.glass.GlassBackdrop
import com.prirator.mirage.ui.glass.glassBackdropBlur
import com.prirator.mirage.ui.glass.glassBackdropSource
import com.prirator.mirage.ui.map.MapTab
import com.prirator.mirage.ui.me.MeTab
import com.prirator.mirage.ui.onboarding.InviteScanner
import com.prirator.mirage.ui.onboarding.LocationFixScreen
import com.prirator.mirage.ui.onboarding.NearbyPermissionScreen
import com.prirator.mirage.ui.schedule.ScheduleOpenRequest
import com.prirator.mirage.ui.schedule.ScheduleOpenTarget
import com.prirator.mirage.ui.schedule.ScheduleTab
import java.time.Instant

@Composable
internal fun MainShellContent(
    bottomInset: Dp,
    backdrop: GlassBackdrop,
    hasBanner: Boolean,
    onMapWithPack: Boolean,
    offer: UpdateOffer?,
    line: PermissionLine?,
    services: AppServices,
    showingLocationFix: Boolean,
    density: Density,
    focusStageId: String?,
    stageFilterZoneId: String?,
    lookingForYou: String?,
    tab: MirageTab,
    shownId: String?,
    showingBrowser: Boolean,
    showingAddFriend: Boolean,
    showingInbox: Boolean,
    showingSettings: Boolean,
    showingScanner: Boolean,
    nearbyCardOpen: Boolean,
    bannerInset: Dp,
    pair: PackPair?,
    insideElsewhere: FestivalSummary?,
    onOpenLink: (MirageLink) -> Unit,
    eventPageId: String?,
    shown: PackStore.Shown,
    groups: List<Group>,
    friendships: Friendships,
    friendsListOpens: Int,
    pushed: Boolean,
    listLoaded: Boolean,
    listFailed: Boolean,
    focusRequest: Int,
    mapCardOpen: Boolean,
    scheduleOpen: ScheduleOpenRequest?,
    bannerHeight: Dp,
    heldSet: ReminderTap.HeldFestival?,
    packPairs: Map<String, PackPair>,
    direction: PushTarget.Friend?,
    liveFestival: FestivalSummary?,
    people: PeopleRequest?,
    friends: List<Friend>,
    peopleProfile: String?,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    onSelect: (MirageTab) -> Unit,
    onShowingLocationFix: (Boolean) -> Unit,
    onShowingBrowser: (Boolean) -> Unit,
    onShowingAddFriend: (Boolean) -> Unit,
    onShowingInbox: (Boolean) -> Unit,
    onShowingSettings: (Boolean) -> Unit,
    onShowingScanner: (Boolean) -> Unit,
    onNearbyCardOpen: (Boolean) -> Unit,
    onEventPageId: (String?) -> Unit,
    onPushed: (Boolean) -> Unit,
    onMapCardOpen: (Boolean) -> Unit,
    onBannerHeight: (Dp) -> Unit,
    onHeldSet: (ReminderTap.HeldFestival?) -> Unit,
    onDirection: (PushTarget.Friend?) -> Unit,
    onPeople: (PeopleRequest?) -> Unit,
    onPeopleProfile: (String?) -> Unit,
    onStageFilterZoneId: (String?) -> Unit,
    onShowOnMap: (String) -> Unit,
) {
    var showingCreateGroup by rememberSaveable { mutableStateOf(false) }
    var creatingEvent by rememberSaveable { mutableStateOf(false) }
    val phase = shown.phase
    val onOpenFestivals = { onShowingBrowser(true) }
    val onShowElsewhere = { id: String -> services.packs.choose(id) }

    // The festival gap view: no festival / can't reach / loading.
    @Composable
    fun festivalGap(title: String) {
        // The no-festival view takes precedence over the can't-reach view. When neither holds,
        // the loading view is shown instead, with null as its second argument.
        if (listLoaded && shown.festival == null) {
            NoFestivalView(title, onOpenFestivals)
        } else if (listFailed && shown.festival == null) {
            CantReachView(title)
        } else {
            PackLoadingView(title, null)
        }
    }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            // Off the map (or with no pack on it) the banner sits above the content and pushes it
            // down; on the map with a pack it floats over the map instead (below).
            val showInlineBanner = hasBanner && !onMapWithPack
            if (showInlineBanner) {
                TopBannerSlot(offer, line, services.updates::close, { onShowingLocationFix(true) }, Modifier.statusBarsPadding())
            }
            // glassBackdropSource records this box's drawing for the tab bar's blur.
            Box(
                Modifier.weight(1f).fillMaxWidth()
                    .then(if (showInlineBanner) Modifier.consumeWindowInsets(WindowInsets.statusBars) else Modifier)
                    .glassBackdropSource(backdrop),
            ) {
                CompositionLocalProvider(
                    LocalBottomBarInset provides bottomInset,
                    LocalTopBannerInset provides bannerInset,
                ) {
                    when (tab) {
                        MirageTab.Friends ->
                            // With no crews and no friendships at all, the empty state takes the tab.
                            if (groups.isEmpty() && friendships == Friendships.EMPTY) {
                                NoGroupFriendsView(
                                    onCreateGroup = { showingCreateGroup = true },
                                    onScan = { onShowingScanner(true) },
                                    onAddFriend = { onShowingAddFriend(true) },
                                )
                            } else {
                                FriendsTab(
                                    onCreateGroup = { showingCreateGroup = true },
                                    onScan = { onShowingScanner(true) },
                                    onAddFriend = { onShowingAddFriend(true) },
                                    stageFilterZoneId = stageFilterZoneId,
                                    onClearStageFilter = { onStageFilterZoneId(null) },
                                    listOpens = friendsListOpens,
                                    lookingForYouUserId = lookingForYou,
                                    onPushedChange = onPushed,
                                )
                            }
                        MirageTab.Map ->
                            if (pair != null && phase != null) {
                                // Keyed on the shown festival, so a festival switch starts the map fresh.
                                key(shownId) {
                                    MapTab(
                                        pair = pair,
                                        phase = phase,
                                        focusStageId = focusStageId,
                                        onPushedChange = onPushed,
                                        onCardOpenChange = onMapCardOpen,
                                        focusRequest = focusRequest,
                                        onOpenFestivals = onOpenFestivals,
                                        atElsewhere = insideElsewhere,
                                        onShowElsewhere = onShowElsewhere,
                                    )
                                }
                            } else festivalGap("Map")
                        MirageTab.Schedule ->
                            if (pair != null && phase != null) {
                                key(shownId) {
                                    ScheduleTab(
                                        pair = pair,
                                        phase = phase,
                                        onShowOnMap = onShowOnMap,
                                        onPushedChange = onPushed,
                                        openRequest = scheduleOpen,
                                        onOpenFestivals = onOpenFestivals,
                                        atElsewhere = insideElsewhere,
                                        onShowElsewhere = onShowElsewhere,
                                    )
                                }
                            } else festivalGap("Schedule")
                        // The Me tab needs no loaded pack, so it has no festival-gap fallback.
                        MirageTab.Me ->
                            MeTab(
                                onOpenInvite = { onShowingAddFriend(true) },
                                onDetent = onPushed,
                                onBrowsePacks = onOpenFestivals,
                                onSelectFeaturedPack = { id -> services.packs.choose(id); onSelect(MirageTab.Schedule) },
                                onLink = { code -> onOpenLink(MirageLink.Event(code)) },
                                onProfileSearchQueryChange = { },
                                onPickPack = { id -> services.packs.choose(id); onSelect(MirageTab.Map) },
                                onProfileOpen = { },
                                onAddEvent = { creatingEvent = true },
                            )
                    }
                }
            }
        }

        // Blurred backdrop behind the tab bar, faded in over TabBarBackdropFade at its top.
        Box(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(bottomInset + TabBarBackdropFade)
                .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
                .drawWithContent {
                    // With DstIn the blur survives only where the gradient is opaque: transparent
                    // at the top edge, fully shown from the fade height downward.
                    drawContent()
                    drawRect(
                        brush = Brush.verticalGradient(
                            0.0f to Color.Transparent,
                            (TabBarBackdropFade.toPx() / size.height) to Color.Black,
                        ),
                        blendMode = BlendMode.DstIn,
                    )
                }
                .glassBackdropBlur(backdrop, RectangleShape),
        )

        if (hasBanner && onMapWithPack) {
            // The measured height insets the map content below the floating banner.
            TopBannerSlot(
                offer,
                line,
                services.updates::close,
                { onShowingLocationFix(true) },
                Modifier
                    .statusBarsPadding()
                    .onGloballyPositioned { coords ->
                        val height = with(density) { coords.size.height.toDp() }
                        if (height != bannerHeight) onBannerHeight(height)
                    },
            )
        }
        // A pane pushed inside a tab covers the tab bar.
        if (!pushed) {
            MirageTabBar(
                tab,
                onSelect,
                backdrop,
                Modifier.align(Alignment.BottomCenter),
                shownId != null && isGatheringId(shownId),
            )
        }

        // The event wizard covers the shell and its tab bar; a made event opens its page.
        if (creatingEvent) {
            FullScreenOverlay({ creatingEvent = false }) {
                CreateEventFlow(
                    services.gatherings,
                    onCreated = { g ->
                        creatingEvent = false
                        onOpenLink(MirageLink.Event(g.code))
                    },
                    onDismiss = { creatingEvent = false },
                )
            }
        }
        // An event page opened over the whole shell.
        if (eventPageId != null) {
            EventPageOverShell(eventPageId) { onEventPageId(null) }
        }
        if (showingBrowser) {
            // Choosing a festival shows its pack and closes the list. Only from the Me tab does it
            // also move to the Map tab.
            FullScreenOverlay({ onShowingBrowser(false) }) {
                FestivalsListScreen(
                    { id ->
                        services.packs.choose(id)
                        onShowingBrowser(false)
                        if (tab == MirageTab.Me) onSelect(MirageTab.Map)
                    },
                    { onShowingBrowser(false) },
                )
            }
        }
        if (showingCreateGroup) {
            FullScreenOverlay({ showingCreateGroup = false }) {
                CreateGroupSheet { showingCreateGroup = false }
            }
        }
        if (showingAddFriend) {
            FullScreenOverlay({ onShowingAddFriend(false) }) {
                // Scanning swaps this sheet for the invite scanner, so only one cover is up.
                AddFriendSheet(
                    { onShowingAddFriend(false) },
                    {
                        onShowingAddFriend(false)
                        onShowingScanner(true)
                    },
                    { link ->
                        onOpenLink(link)
                        onShowingAddFriend(false)
                    },
                )
            }
        }
        if (showingScanner) {
            FullScreenOverlay({ onShowingScanner(false) }) {
                InviteScanner(
                    { link ->
                        onOpenLink(link)
                        onShowingScanner(false)
                    },
                    { onShowingScanner(false) },
                )
            }
        }
        if (showingLocationFix) {
            // Shown once on its own: opening it records that the fix was offered.
            LaunchedEffect(Unit) { services.setLocationFixShown() }
            FullScreenOverlay({ onShowingLocationFix(false) }) {
                LocationFixScreen(null, "Close", { onShowingLocationFix(false) }, { onShowingLocationFix(false) })
            }
        }
        // The schedule of a tapped reminder's festival, once its pack is on disk.
        val held = heldSet
        val heldPair = held?.let { packPairs[it.festivalId] }
        if (held != null && heldPair != null) {
            val summary = (services.packs.festivals.value + services.packs.gatherings.value).firstOrNull { it.id == held.festivalId }
            val now = Instant.now()
            val status = when {
                summary != null && now < services.packs.startOf(summary) -> PackStore.Phase.Upcoming
                summary != null && services.packs.endOf(summary)?.let { now >= it } == true -> PackStore.Phase.Ended
                else -> PackStore.Phase.Live
            }
            FullScreenOverlay({ onHeldSet(null) }) {
                // Keyed on the held festival, so another held festival starts a fresh schedule.
                key(held) {
                    ScheduleTab(
                        heldPair,
                        status,
                        onShowOnMap = { },
                        openRequest = ScheduleOpenRequest(0, ScheduleOpenTarget.Route(held.route)),
                        closeAtRoot = { onHeldSet(null) },
                    )
                }
            }
        }
        SavedSetNotice()
        // A friend opened from a push; the festival is kept only if it is the shown one.
        if (direction != null) {
            FullScreenOverlay({ onDirection(null) }) {
                val festivalId = if (direction.festivalId == shownId) direction.festivalId else null
                LiveFriendDirection(festivalId, direction.userId) { onDirection(null) }
            }
        }
        // The people list; picking someone opens them in the sheet below.
        if (people != null) {
            PeopleSheet(
                people.title,
                people.people,
                { id -> friends.any { it.id == id } },
                { id ->
                    onPeople(null)
                    onPeopleProfile(id)
                },
                { onPeople(null) },
            )
        }
        if (peopleProfile != null) {
            FullScreenOverlay({ onPeopleProfile(null) }) {
                FriendRequestSheet(peopleProfile, shown.festival ?: liveFestival) { onPeopleProfile(null) }
            }
        }
        // Asks for the Nearby permissions; the launcher's result closes the card.
        if (nearbyCardOpen) {
            FullScreenOverlay({ onNearbyCardOpen(false) }) {
                NearbyPermissionScreen(
                    { permissionLauncher.launch(NearbyAvailability.PERMISSIONS) },
                    { onNearbyCardOpen(false) },
                )
            }
        }
    }
}
