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

import android.os.SystemClock
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.navigationBars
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.prirator.mirage.LocalAppServices
import com.prirator.mirage.data.MirageLink
import com.prirator.mirage.data.PackStore
import com.prirator.mirage.push.PushTarget
import com.prirator.mirage.telemetry.Telemetry
import com.prirator.mirage.ui.components.LocalFestivalTimeZone
import com.prirator.mirage.ui.components.LocalShowPeople
import com.prirator.mirage.ui.components.PeopleRequest
import com.prirator.mirage.ui.glass.rememberGlassBackdrop
import com.prirator.mirage.ui.onboarding.locationProblem
import com.prirator.mirage.ui.schedule.ScheduleOpenRequest
import kotlinx.coroutines.delay
import java.time.Instant
import java.time.ZoneId

private val TabBarBackdropFade = 18.dp

@Composable
fun MainShell(
    onOpenLink: (MirageLink) -> Unit,
    rootCoverUp: Boolean = false,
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
        rootCoverUp ||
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
            onOpenLink = onOpenLink,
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
        )
    }
}
