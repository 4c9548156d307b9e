/*
 * Builds the app's main screen. It keeps the selected tab, the open/closed flags of every pane and
 * sheet, and the pending push, deep-link and schedule requests, and it collects the app services'
 * flows into Compose state. A set of LaunchedEffects reacts to those inputs: it logs tab views,
 * expires the looking-for-you flag, holds the shown pack steady while something covers it, resets
 * focus when the festival changes, and routes push and kept-link targets. Everything is then
 * passed, together with a time-zone and people-request provider, to MainShellContent for
 * rendering.
 */
package com.prirator.mirage.ui.shell

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.GroupAdd
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.prirator.mirage.LocalAppServices
import com.prirator.mirage.core.UpdateOffer
import com.prirator.mirage.core.isGatheringId
import com.prirator.mirage.core.logic.EventLabels
import com.prirator.mirage.core.model.Group
import com.prirator.mirage.data.MirageLink
import com.prirator.mirage.data.PackStore
import com.prirator.mirage.push.PushTarget
import com.prirator.mirage.telemetry.Telemetry
import com.prirator.mirage.ui.components.EmptyState
import com.prirator.mirage.ui.components.GlassButton
import com.prirator.mirage.ui.components.GlassCard
import com.prirator.mirage.ui.components.InviteQr
import com.prirator.mirage.ui.components.LocalFestivalTimeZone
import com.prirator.mirage.ui.components.LocalShowPeople
import com.prirator.mirage.ui.components.PeopleRequest
import com.prirator.mirage.ui.components.ScreenScaffold
import com.prirator.mirage.ui.glass.GlassStyle
import com.prirator.mirage.ui.glass.mirageGlass
import com.prirator.mirage.ui.glass.rememberGlassBackdrop
import com.prirator.mirage.ui.me.opensPageDirectly
import com.prirator.mirage.ui.onboarding.locationProblem
import com.prirator.mirage.ui.schedule.ScheduleOpenRequest
import com.prirator.mirage.ui.schedule.ScheduleOpenTarget
import com.prirator.mirage.ui.theme.MirageColors
import com.prirator.mirage.ui.theme.MirageType
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal val TabBarBackdropFade = 18.dp

@Composable
fun MainShell(
    presentLink: (MirageLink) -> Unit,
    overlayPresented: Boolean = false,
) {
    val services = LocalAppServices.current
    // rememberSaveable keeps the tab across configuration changes and process recreation; the
    // state declared with plain remember below starts over in those cases.
    var tab by rememberSaveable { mutableStateOf(MirageTab.Friends) }
    // Screen analytics: one `screen` entry per tab view.
    LaunchedEffect(tab) {
        Telemetry.log(
            "screen",
            mapOf(
                "screen" to
                    when (tab) {
                        MirageTab.Map -> "map"
                        MirageTab.Friends -> "friends"
                        MirageTab.Schedule -> "schedule"
                        MirageTab.Me -> "me"
                    }
            )
        )
    }
    var focusStageId by rememberSaveable { mutableStateOf<String?>(null) }
    var focusRequest by rememberSaveable { mutableIntStateOf(0) }
    /** Bumped on every schedule open so an identical re-delivery still re-runs its effect. */
    var scheduleOpens by remember { mutableIntStateOf(0) }
    var scheduleOpen by remember { mutableStateOf<ScheduleOpenRequest?>(null) }
    var heldSet by remember { mutableStateOf<ReminderTap.HeldFestival?>(null) }
    /** A kept deep link, waiting for the festival it points at to be shown. */
    var keptLink by remember { mutableStateOf<KeptLink?>(null) }
    var stageFilterZoneId by rememberSaveable { mutableStateOf<String?>(null) }
    var friendsListOpens by rememberSaveable { mutableIntStateOf(0) }
    var showingAddFriend by rememberSaveable { mutableStateOf(false) }
    var showingScanner by rememberSaveable { mutableStateOf(false) }
    var showingInbox by rememberSaveable { mutableStateOf(false) }
    var showingSettings by rememberSaveable { mutableStateOf(false) }
    var showingBrowser by rememberSaveable { mutableStateOf(false) }
    var showingLocationFix by rememberSaveable { mutableStateOf(false) }
    val friendships by services.friendships.friendships.collectAsState()
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    var direction by remember { mutableStateOf<PushTarget.Friend?>(null) }
    var directionPolling by remember { mutableStateOf(false) }
    var people by remember { mutableStateOf<PeopleRequest?>(null) }
    var peopleProfile by remember { mutableStateOf<String?>(null) }
    val friends by services.groups.friends.collectAsState()
    /** The friend the searcher asked to be found by. */
    var lookingForYou by rememberSaveable { mutableStateOf<String?>(null) }
    /** [SystemClock.elapsedRealtime] at the moment [lookingForYou] was set. */
    var lookingForYouAt by rememberSaveable { mutableLongStateOf(0L) }
    // Clears the looking-for-you flag ten minutes after it was set.
    LaunchedEffect(lookingForYou, lookingForYouAt) {
        // With no friend set there is nothing to expire; the effect also relaunches whenever
        // either key changes, restarting the countdown.
        if (lookingForYou == null) return@LaunchedEffect
        val at = lookingForYouAt
        val ttl = 10 * 60 * 1000L
        // The remaining time counts from the stored timestamp, not from this launch. Example: set
        // at 5,000,000 ms of uptime and relaunched at 5,200,000 gives 5,000,000 + 600,000 -
        // 5,200,000 = 400,000 ms left. If the result is zero or negative, delay returns at once
        // and the flag clears immediately.
        val remaining = at + ttl - SystemClock.elapsedRealtime()
        delay(remaining)
        lookingForYou = null
    }
    var pushed by remember { mutableStateOf(false) }
    val latestShown by services.packs.shown.collectAsState()
    val liveFestival by services.packs.liveFestival.collectAsState()
    val packPairs by services.packs.pairs.collectAsState()
    var mapCardOpen by remember { mutableStateOf(false) }
    // Starts equal to the store's value; the effect below decides when later values are copied in.
    var shown by remember { mutableStateOf(latestShown) }
    val runningEventIds by services.packs.runningEventIds.collectAsState()
    // While a pane or the map card is open, a change of shown pack is held back
    // instead of swapping the content underneath.
    LaunchedEffect(latestShown, runningEventIds, pushed, mapCardOpen) {
        shown =
            if (pushed || mapCardOpen) {
                // Only a change of pack id is held back. A new value for the same pack still flows
                // through, so updates to the festival on screen are not frozen. Once nothing
                // covers the shell, the next run takes latestShown as it is.
                if (latestShown.pair?.pack?.id != shown.pair?.pack?.id) {
                    // Given the current shown value, every known festival and gathering, and the
                    // current instant, so it can rebuild the shown value against fresh data
                    // without switching packs.
                    PackStore.held(
                        shown,
                        services.packs.festivals.value + services.packs.gatherings.value,
                        Instant.now(),
                    )
                } else {
                    latestShown
                }
            } else {
                latestShown
            }
    }
    val pair = shown.pair
    val listLoaded by services.packs.listLoaded.collectAsState()
    val listFailed by services.packs.listFailed.collectAsState()
    val shownId = pair?.pack?.id
    val festivals by services.packs.festivals.collectAsState()
    val gatherings by services.packs.gatherings.collectAsState()
    val insideGrounds by services.location.insideGrounds.collectAsState()
    val insideElsewhere =
        remember(festivals, gatherings, packPairs, insideGrounds, shownId, runningEventIds) {
            PackStore.insideElsewhere(festivals, gatherings, packPairs, insideGrounds, shownId, Instant.now())
        }
    // Every shown-festival change ends the surfaces bound to the old one.
    var lastShownId by rememberSaveable { mutableStateOf(shownId) }
    LaunchedEffect(shownId) {
        if (shownId == lastShownId) return@LaunchedEffect
        lastShownId = shownId
        focusStageId = null
        stageFilterZoneId = null
        lookingForYou = null
    }
    val groups by services.groups.groups.collectAsState()
    val opened by services.push.opened.collectAsState()
    val updatesShown by services.updates.shown.collectAsState()
    val nearbyAsked by services.nearbyAsked.collectAsState()
    val onGrounds by services.location.isOnGrounds.collectAsState()
    // All five conditions must hold. Once setNearbyAsked flips nearbyAsked, this turns false, so
    // the card is offered at most once.
    val showNearbyCard =
        !nearbyAsked &&
            onGrounds &&
            liveFestival != null &&
            services.nearbyAvailability.hasHardware &&
            !services.nearbyAvailability.permissionsGranted
    var nearbyCardOpen by rememberSaveable { mutableStateOf(false) }
    LaunchedEffect(showNearbyCard) {
        if (!showNearbyCard) return@LaunchedEffect
        // The card is kept open by its own saveable flag, so it stays up after showNearbyCard
        // drops to false because of the setNearbyAsked call below.
        nearbyCardOpen = true
        services.setNearbyAsked()
    }
    // Every permission outcome refreshes the availability cache and closes the pane.
    val permissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            // The result map is ignored; availability is re-read instead, so a grant, a denial or
            // a dismissed dialog all end the same way.
            services.nearbyAvailability.refresh()
            nearbyCardOpen = false
        }
    var eventPageId by rememberSaveable { mutableStateOf<String?>(null) }
    val authorization by services.location.authorization.collectAsState()
    val precise by services.location.isPrecise.collectAsState()
    val locationFixShown by services.locationFixShown.collectAsState()
    val hasLocationProblem = locationProblem(authorization, precise) != null
    // Anything already covering the shell holds back the automatic location fix.
    val covered =
        overlayPresented ||
            nearbyCardOpen ||
            showNearbyCard ||
            showingAddFriend ||
            showingScanner ||
            showingInbox ||
            showingSettings ||
            showingBrowser ||
            showingLocationFix ||
            eventPageId != null ||
            heldSet != null ||
            direction != null ||
            directionPolling ||
            opened != null ||
            pushed
    val autoShowLocationFix = shouldAutoShowLocationFix(hasLocationProblem, locationFixShown, covered)
    // Only a transition to true opens the fix; dropping back to false never closes it here.
    LaunchedEffect(autoShowLocationFix) {
        if (!autoShowLocationFix) return@LaunchedEffect
        showingLocationFix = true
    }
    // Each call pairs a label with a condition that is true while the matching surface or push
    // destination is active.
    UpdateWait(
        "direction.push",
        direction != null ||
            directionPolling ||
            opened is PushTarget.Friend ||
            opened is PushTarget.Stage ||
            opened is PushTarget.LookingForYou,
    )
    UpdateWait("direction.people", peopleProfile != null)
    UpdateWait("camera.scanner", showingScanner)
    UpdateWait("permission", nearbyCardOpen || showingLocationFix)
    // Switching tabs clears the pending state of every tab other than the chosen one.
    fun select(to: MirageTab) {
        // For example, selecting Friends clears the map query and the schedule request but leaves the
        // friends query and selection in place.
        if (to != MirageTab.Map) focusStageId = null
        if (to != MirageTab.Schedule) scheduleOpen = null
        if (to != MirageTab.Friends) {
            stageFilterZoneId = null
            lookingForYou = null
        }
        // The tab is written only after the other tabs' pending state has been cleared.
        tab = to
    }

    // Chooses the gathering only when the id is a gathering id that the packs currently list.
    fun chooseIfEvent(id: String): Boolean {
        // The cheap id check runs first, so an id that fails it returns false without scanning the
        // gatherings list.
        if (!isGatheringId(id)) return false
        // This reads a snapshot of the packs' current gatherings. An id that passes the check but is
        // not listed returns false and chooses nothing.
        if (services.packs.gatherings.value.any { it.id == id }) {
            services.packs.choose(id)
            return true
        }
        return false
    }

    /**
     * Switches to the schedule tab and posts a new open request for the target.
     */
    fun openSchedule(target: ScheduleOpenTarget) {
        // Selecting Schedule leaves scheduleOpen untouched, so the assignment below is the only
        // write to it here.
        select(MirageTab.Schedule)
        // The counter goes up before it is read, so each request gets a new id. For example, a counter
        // of 3 becomes 4, and the request carries id 4, even when the target is the same as last time.
        scheduleOpens += 1
        scheduleOpen = ScheduleOpenRequest(id = scheduleOpens, target = target)
    }

    // Clears the pending friend, held festival and kept link before applying the new opening.
    fun applyLinkOpening(link: String?, opening: LinkOpening, url: String) {
        // These three are cleared on every route, so a stale friend, festival or kept link can never
        // outlive a new opening.
        direction = null
        heldSet = null
        keptLink = null
        // The when covers the three opening kinds. Only SwitchTabs leaves a kept link set afterwards.
        when (opening) {
            is LinkOpening.OnTabs -> openSchedule(opening.target)
            // Remembers the opening against the link it came from, then switches to the link's festival.
            is LinkOpening.SwitchTabs -> {
                // The link and its opening are stored before the festival is chosen, so the kept link
                // is already in place when the choice takes effect.
                keptLink = KeptLink(link, opening)
                services.packs.choose(opening.festivalId)
            }
            // This route uses the url parameter, not link, and changes no tab state.
            LinkOpening.Browser -> openInBrowser(context, url)
        }
    }

    /**
     * Navigate to a push target wherever the shell is. [skipEventChoice] is set when routing an
     * already resolved target: it skips choosing the event and polling again.
     */
    fun route(target: PushTarget, skipEventChoice: Boolean = false) {
        // These three are cleared before the branch for every target, so a page or sheet from an
        // earlier route never stays open; the Event branch may set `eventPageId` again afterwards.
        eventPageId = null
        people = null
        peopleProfile = null
        when (target) {
            is PushTarget.Friend -> {
                // The "direction.push" wait is set before the gathering check, so it holds whether
                // direction is assigned at once or only after polling.
                services.updates.setWait("direction.push", true)

                // A nested call from a resolved Stage or LookingForYou passes `skipEventChoice` true,
                // so a Friend on a gathering then falls through to the direct assignment below.
                if (isGatheringId(target.festivalId) && !skipEventChoice) {
                    chooseIfEvent(target.festivalId)
                    directionPolling = true
                    // `direction` is assigned only after `pollEvent` returns. If it throws, the
                    // `finally` still lowers `directionPolling`, `direction` keeps its previous value,
                    // and the exception stays with the scope.
                    scope.launch {
                        try {
                            services.push.pollEvent(target.festivalId)
                            direction = target
                        } finally {
                            directionPolling = false
                        }
                    }
                    // Returning here stops the direct assignment below from setting `direction` before
                    // polling has finished.
                    return
                }
                direction = target
            }
            is PushTarget.Group ->
                select(MirageTab.Me)
            // The tab selection runs inside the coroutine after `refreshFriendshipsRecorded`. Friends
            // is therefore selected only once that call returns, and not at all if it throws.
            PushTarget.Friendships ->
                scope.launch {
                    services.refreshFriendshipsRecorded()
                    select(MirageTab.Friends)
                }
            is PushTarget.Stage -> {
                // Resolve the pushed stage first, then route what it resolves to.
                chooseIfEvent(target.festivalId)
                // The flag stays raised across `resolve` and the nested `route`, and is lowered once
                // both return or either throws.
                directionPolling = true
                scope.launch {
                    try {
                        val resolved = services.push.resolve(target)
                        // The same states are passed on unchanged. For example, a Stage that resolves
                        // to a Friend on a gathering sets `direction` directly instead of polling
                        // again.
                        route(resolved, skipEventChoice = true)
                    } finally {
                        directionPolling = false
                    }
                }
            }
            is PushTarget.StageFilter -> {
                // `direction` is cleared so the filtered Friends list is not overlaid by an earlier
                // friend direction.
                direction = null
                friendsListOpens += 1
                select(MirageTab.Friends)
                // The zone is written after `select`, which also receives `stageFilterZoneId`, so the
                // pushed zone is the value left in place.
                stageFilterZoneId = target.zoneId
            }
            is PushTarget.LookingForYou -> {
                // Resolve the pushed target first, then route what it resolves to.
                chooseIfEvent(target.festivalId)
                directionPolling = true
                scope.launch {
                    try {
                        val resolved = services.push.resolve(target)
                        route(resolved, skipEventChoice = true)
                    } finally {
                        directionPolling = false
                    }
                }
            }
            is PushTarget.LookingForYouCard -> {
                // This branch mirrors StageFilter but clears the zone filter and records the user plus
                // a timestamp. `elapsedRealtime` is a monotonic clock, so the stamp is unaffected by
                // wall-clock changes.
                direction = null
                friendsListOpens += 1
                select(MirageTab.Friends)
                stageFilterZoneId = null
                lookingForYou = target.userId
                lookingForYouAt = SystemClock.elapsedRealtime()
            }
            is PushTarget.SetReminder -> {
                direction = null
                // `ReminderTap.of` picks the outcome from the target, the shown pair and every known
                // pack pair. Each of the four outcomes touches different state.
                when (val tap = ReminderTap.of(target, pair, packPairs)) {
                    is ReminderTap.Stage -> {
                        focusStageId = tap.stageId
                        // `focusRequest` is bumped alongside `focusStageId`, so tapping the same stage
                        // twice still produces a new request.
                        focusRequest += 1
                        select(MirageTab.Map)
                    }
                    is ReminderTap.SetScreen ->
                        openSchedule(ScheduleOpenTarget.Route(tap.route))
                    is ReminderTap.HeldFestival -> heldSet = tap
                    // With no outcome, the only change from this branch is the cleared direction.
                    ReminderTap.Nothing -> Unit
                }
            }
            is PushTarget.SavedSetChanged -> {
                // The resolve and the decision run in a coroutine. Current time and the shown pack id
                // feed `SavedSetChangedTap.of`, with `canChoose` checking packs.
                scope.launch {
                    val refresh = services.push.resolve(target)
                    val opening = SavedSetChangedTap.of(
                        target,
                        refresh,
                        pair?.pack?.id,
                        services.packs::canChoose,
                        java.time.Instant.now(),
                    )
                    // A null opening means no navigation; `direction` and the tab are left as they
                    // were. An empty string is passed where the other link branches pass the target
                    // URL.
                    if (opening != null) {
                        applyLinkOpening(
                            shownId, opening, "",
                        )
                    }
                }
            }
            is PushTarget.SetLink ->
                applyLinkOpening(
                    shownId, LinkOpening.of(
                        target.festivalId, target.setId, pair, packPairs, services.packs::canChoose,
                    ), target.url,
                )
            is PushTarget.DayLink ->
                applyLinkOpening(
                    shownId, LinkOpening.ofDay(
                        target.festivalId, target.dayId, target.token, target.url, pair, packPairs,
                        services.savedSets.shareTokens.value[target.festivalId], services.packs::canChoose,
                    ), target.url,
                )
            // The Friends tab opens unfiltered: `stageFilterZoneId` is cleared after `select`, and
            // `direction` is reset first.
            PushTarget.FriendsTab -> {
                direction = null
                friendsListOpens += 1
                select(MirageTab.Friends)
                stageFilterZoneId = null
            }
            is PushTarget.Event -> {
                // Events whose state opens the page directly go to it; others land on Schedule or Me.
                val gathering = services.gatherings.gatherings.value.firstOrNull { it.id == target.gatheringId }
                // `state` is null when the gathering id is not in the loaded list, which sends the
                // route to the `else` branch.
                val state =
                    gathering?.let {
                        EventLabels.state(
                            it, java.time.Instant.now(),
                            it.id in services.location.insideGrounds.value,
                        )
                    }
                // Only a known gathering whose label state passes `opensPageDirectly` gets its page.
                // `insideGrounds` is part of that state, so the same event can route differently on
                // and off the grounds.
                if (state != null && opensPageDirectly(state)) {
                    select(MirageTab.Me)
                    eventPageId = target.gatheringId
                } else {
                    // The Boolean from `chooseIfEvent` picks the tab: Schedule when true, Me
                    // otherwise.
                    val choosing = chooseIfEvent(target.gatheringId)
                    select(if (choosing) MirageTab.Schedule else MirageTab.Me)
                }
            }
            // A tapped invite already holds the code, so it opens the linked page directly.
            is PushTarget.EventInvite -> presentLink(MirageLink.Event(target.code))
        }
    }

    // Push deep-link routing: route the opened target, then acknowledge it.
    LaunchedEffect(opened) {
        // A null value is the acknowledged state, so the relaunch caused by clearing it below
        // returns here without routing again.
        val target = opened ?: return@LaunchedEffect
        route(target)
        // Clearing the value after routing means a later delivery of an equal target is still a
        // change, so the effect fires again.
        services.push.opened.value = null
    }
    LaunchedEffect(keptLink, shownId) {
        // Re-run whenever the shown festival changes. The step result replaces the kept link
        // (possibly with null) and may yield a schedule request to open now.
        val link = keptLink ?: return@LaunchedEffect
        val step = KeptLink.step(link, shownId)
        keptLink = step.kept
        val opens = step.opens
        if (opens != null) {
            openSchedule(opens)
        }
    }
    val backdrop = rememberGlassBackdrop()
    val bottomInset = tabBarBottomInset(WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding())
    // Update offers are hidden while a pane is pushed.
    val offer = updatesShown.takeIf { !pushed }
    val line =
        rememberPermissionLine().takeIf {
            !pushed && (tab == MirageTab.Friends || tab == MirageTab.Map)
        }
    val hasBanner = offer != null || line != null
    val onMapWithPack = tab == MirageTab.Map && pair != null
    var bannerHeight by remember { mutableStateOf(0.dp) }
    // Content is inset by the banner only when a banner is visible on the Map tab with a pack
    // loaded; otherwise the inset is zero.
    val bannerInset = if (hasBanner && onMapWithPack) bannerHeight else 0.dp
    val density = LocalDensity.current
    // The festival's own time zone when a live festival is known, else the device's.
    val zoneId =
        liveFestival?.let { festival ->
            ZoneId.of(packPairs[festival.id]?.pack?.timeZone ?: festival.timeZone)
        } ?: ZoneId.systemDefault()
    CompositionLocalProvider(
        LocalShowPeople provides { request -> people = request },
        LocalFestivalTimeZone provides zoneId,
    ) {
        // All derived values and flags are passed down explicitly; no state is shared with the
        // content except through these arguments.
        MainShellContent(
            bottomInset = bottomInset,
            backdrop = backdrop,
            hasBanner = hasBanner,
            onMapWithPack = onMapWithPack,
            offer = offer,
            line = line,
            services = services,
            showingLocationFix = showingLocationFix,
            density = density,
            focusStageId = focusStageId,
            stageFilterZoneId = stageFilterZoneId,
            lookingForYou = lookingForYou,
            tab = tab,
            shownId = shownId,
            showingBrowser = showingBrowser,
            showingAddFriend = showingAddFriend,
            showingInbox = showingInbox,
            showingSettings = showingSettings,
            showingScanner = showingScanner,
            nearbyCardOpen = nearbyCardOpen,
            bannerInset = bannerInset,
            pair = pair,
            insideElsewhere = insideElsewhere,
            onOpenLink = presentLink,
            eventPageId = eventPageId,
            shown = shown,
            groups = groups,
            friendships = friendships,
            friendsListOpens = friendsListOpens,
            pushed = pushed,
            listLoaded = listLoaded,
            listFailed = listFailed,
            focusRequest = focusRequest,
            mapCardOpen = mapCardOpen,
            scheduleOpen = scheduleOpen,
            bannerHeight = bannerHeight,
            heldSet = heldSet,
            packPairs = packPairs,
            direction = direction,
            liveFestival = liveFestival,
            people = people,
            friends = friends,
            peopleProfile = peopleProfile,
            permissionLauncher = permissionLauncher,
            // The content writes shell state back only through these callbacks.
            onSelect = ::select,
            onShowingLocationFix = { showingLocationFix = it },
            onShowingBrowser = { showingBrowser = it },
            onShowingAddFriend = { showingAddFriend = it },
            onShowingInbox = { showingInbox = it },
            onShowingSettings = { showingSettings = it },
            onShowingScanner = { showingScanner = it },
            onNearbyCardOpen = { nearbyCardOpen = it },
            onEventPageId = { eventPageId = it },
            onPushed = { pushed = it },
            onMapCardOpen = { mapCardOpen = it },
            onBannerHeight = { bannerHeight = it },
            onHeldSet = { heldSet = it },
            onDirection = { direction = it },
            onPeople = { people = it },
            onPeopleProfile = { peopleProfile = it },
            onStageFilterZoneId = { stageFilterZoneId = it },
            onShowOnMap = { stageId ->
                focusStageId = stageId
                focusRequest += 1
                select(MirageTab.Map)
            },
        )
    }
}

// ── Top banner slot ─────────────────────────────────────────────────────────────

@Composable
internal fun TopBannerSlot(
    banner: UpdateOffer?,
    permissionLine: PermissionLine?,
    onCloseBanner: () -> Unit,
    onFixLocation: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The column stacks the banner above the permission line, and either one may be absent.
    Column(modifier.fillMaxWidth()) {
        if (banner != null) {
            UpdateBanner(
                banner,
                onCloseBanner,
                Modifier.padding(
                    start = 16.dp,
                    top = 6.dp,
                    end = 16.dp,
                    // Only leave a gap below when no permission line follows.
                    bottom = (if (permissionLine == null) 8f else 0f).dp,
                ),
            )
        }
        // The permission line is shown whether or not a banner is present.
        if (permissionLine != null) {
            PermissionLineView(permissionLine, onFixLocation)
        }
    }
}

/**
 * Scan is the only button given isPrimary = true.
 */
@Composable
fun NoGroupFriendsView(
    onCreateGroup: () -> Unit,
    onScan: () -> Unit,
    onAddFriend: () -> Unit,
) {
    ScreenScaffold(title = "Friends") {
        Spacer(Modifier.height(24.dp))
        EmptyState(
            icon = Icons.Filled.GroupAdd,
            title = "Join your crew",
            detail = "Ask a friend for the crew link, or scan their QR code.",
        ) {
            // The buttons sit 12 dp apart, in this order: scan, new crew, add friend.
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                GlassButton(
                    "Scan QR code",
                    icon = Icons.Filled.QrCodeScanner,
                    primary = true,
                    onClick = onScan,
                )
                GlassButton(
                    "New crew",
                    icon = Icons.Filled.GroupAdd,
                    onClick = onCreateGroup,
                )
                GlassButton(
                    "Add friend",
                    icon = Icons.Filled.PersonAdd,
                    onClick = onAddFriend,
                )
            }
        }
    }
}

@Composable
fun GlassCloseButton(onClick: () -> Unit) {
    // The click handler covers the whole 44 dp circle, so the tap area is much larger than the 18
    // dp icon.
    Box(
        Modifier
            .size(44.dp)
            .mirageGlass(CircleShape, GlassStyle.button)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(Icons.Filled.Close, "Close", Modifier.size(18.dp), MirageColors.textPrimary)
    }
}

/** The system share sheet for the optional message followed by the link. */
fun shareInviteIntent(message: String?, url: String): Intent {
    // A message of "Join us" gives "Join us", a newline, then the url. A null message sends only
    // the url. An empty message still adds the newline.
    val text = if (message != null) "$message\n$url" else url
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    // The chooser gets a null title, so it has no custom heading. The caller must start the
    // returned intent.
    return Intent.createChooser(send, null)
}

// The CreateGroupSheet composable: a sheet with a header, a crew-name step that creates
// the group, and the invite step that shows its link.
@Composable
fun CreateGroupSheet(onDismiss: () -> Unit) {
    // Read at composition time so the click lambdas below capture the current services and context
    // instead of looking them up later.
    val services = LocalAppServices.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Only the typed name uses rememberSaveable, so it survives recreation of the activity;
    // created, creating and error use plain remember and reset, which returns the sheet to the
    // name step with the name kept.
    val name = rememberSaveable { mutableStateOf("") }
    val created = remember { mutableStateOf<Group?>(null) }
    val creating = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    fun createGroup() {
        // The name is trimmed, so whitespace-only input counts as empty and spaces around a real name
        // are not sent.
        val n = name.value.trim()
        // Returning while creating is true means a repeat tap during a request does not launch a
        // second create.
        if (n.isEmpty() || creating.value) return
        // Busy is set and the old error cleared before launching, so the UI updates before the request
        // begins.
        creating.value = true; error.value = null
        scope.launch {
            // Cancellation is rethrown so a cancelled scope is not shown as an error; any other
            // exception becomes the error text, falling back to toString when it has no message.
            try { val g = services.groups.create(n); created.value = g }
            catch (c: CancellationException) { throw c }
            catch (e: Exception) { error.value = e.message ?: e.toString() }
            // Runs after both success and a caught failure, so another create is allowed.
            creating.value = false
        }
    }

    fun shareInviteLink(g: Group) {
        Telemetry.log("action", mapOf("action" to "invite_share"))
        context.startActivity(shareInviteIntent(null, g.inviteUrl))
    }

    // Inset padding comes before verticalScroll, so the bars stay outside the scrolling area; the
    // 24dp padding comes after, so it scrolls with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The title follows the same null test as the branch below, so it switches in the same
            // recomposition as the body.
            Text(if (created.value == null) "New crew" else "Crew ready", color = MirageColors.textPrimary, style = MirageType.title)
            Spacer(Modifier.weight(1f))
            GlassCloseButton(onDismiss)
        }
        val group = created.value
        // A null group means nothing has been created yet; once createGroup puts a Group into
        // created, the sheet recomposes into the invite step.
        if (group == null) {
            Text("Give your crew a name. You can share the invite link right after.", color = MirageColors.textSecondary, style = MirageType.body)
            GlassCard(Modifier.fillMaxWidth(), cornerRadius = 20.dp, padding = 18.dp) {
                // The field's done action starts the same createGroup call as the button, so the
                // name can be submitted from the keyboard.
                GlassTextField(name.value, { name.value = it }, "Crew name", {
                    createGroup()
                })
            }
            // Draws nothing while error is null, so the line takes no space until a message is
            // set.
            error.value?.let { Text(it, color = MirageColors.amber, style = MirageType.detail) }
            Spacer(Modifier.height(24.dp))
            // Whitespace-only input such as "   " counts as blank and leaves the button disabled;
            // busy reflects the creating flag during a request.
            GlassButton(
                title = "Create crew",
                primary = true,
                loading = creating.value,
                enabled = name.value.isNotBlank(),
                onClick = { createGroup() },
            )
        } else {
            GlassCard(Modifier.fillMaxWidth(), padding = 20.dp) {
                // With a 30sp heading style, the name can step down to 18sp before the ellipsis
                // applies.
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Shrinks down to 60% of the heading size before ellipsizing on one line.
                    Text(
                        group.name,
                        color = MirageColors.textPrimary,
                        style = MirageType.heading,
                        autoSize = TextAutoSize.StepBased(
                            minFontSize = MirageType.heading.fontSize * 0.6f,
                            maxFontSize = MirageType.heading.fontSize,
                        ),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        "Drop this link in your group chat. Anyone who joins appears on your Friends tab.",
                        color = MirageColors.textSecondary,
                        style = MirageType.body,
                    )
                    // The raw URL is shown as text so it can be read off the screen without
                    // sharing it.
                    Text(group.inviteUrl, color = MirageColors.aqua, style = MirageType.detail)
                }
            }
            // The same link as a scannable code.
            InviteQr(group.inviteUrl, Modifier.align(Alignment.CenterHorizontally))
            // The lambda captures the non-null group from this branch, so sharing always uses the
            // created crew.
            GlassButton("Share invite link", icon = Icons.Filled.Share, primary = true, onClick = { shareInviteLink(group) })
            // Done only calls onDismiss and does not clear the sheet's state, which goes away when
            // the caller removes the sheet.
            GlassButton("Done", onClick = onDismiss)
        }
    }
}

@Composable
fun GlassTextField(
    value: String, onValueChange: (String) -> Unit, placeholder: String, onDone: () -> Unit,
) {
    // The IME Done key calls onDone, and decorationBox wraps the inner field to draw the
    // placeholder.
    BasicTextField(
        value = value, onValueChange = onValueChange, singleLine = true,
        textStyle = MirageType.body.copy(color = MirageColors.textPrimary),
        cursorBrush = androidx.compose.ui.graphics.SolidColor(MirageColors.aqua),
        keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(
            capitalization = androidx.compose.ui.text.input.KeyboardCapitalization.Words,
            imeAction = androidx.compose.ui.text.input.ImeAction.Done),
        keyboardActions = androidx.compose.foundation.text.KeyboardActions(onDone = { onDone() }),
        modifier = Modifier.fillMaxWidth(),
        // Shows the placeholder while the value is empty, then the inner field on top.
        decorationBox = { inner ->
            Box(contentAlignment = Alignment.TopStart) {
                // Only an exactly empty value shows the hint, so a value of a single space already hides
                // it.
                if (value.isEmpty()) {
                    Text(
                        text = placeholder,
                        style = MirageType.body,
                        color = MirageColors.pearl.copy(alpha = 0.45f),
                    )
                }
                inner()
            }
        },
    )
}
