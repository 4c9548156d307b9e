/*
 * Builds the schedule tab for one festival pack by collecting the app-wide state flows (friends,
 * positions, saved entries, stats, location, gatherings) and passing snapshots of them to
 * ScheduleScreen. Two clocks run side by side: a 30-second ticker drives the time labels, while
 * friend ages are measured against an elapsed time refreshed only when positions, the anchor count
 * or the age tick change. The pack's phase picks the start chip, the start line and whether the
 * grounds are shown. Gathering packs also get an event page, and the navigation callbacks pass
 * through unchanged.
 */
package com.prirator.mirage.ui.schedule

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.prirator.mirage.LocalAppServices
import com.prirator.mirage.core.isGatheringId
import com.prirator.mirage.core.logic.ApproximateWords
import com.prirator.mirage.core.logic.FestivalTimeLabels
import com.prirator.mirage.core.model.FestivalSummary
import com.prirator.mirage.core.model.FriendPosition
import com.prirator.mirage.data.PackPair
import com.prirator.mirage.data.PackStore
import com.prirator.mirage.ui.components.rememberAgeTick
import com.prirator.mirage.ui.events.page.EventPage
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.delay

/**
 * 30 seconds, so the start chip and the event page can lag the wall clock by up to this much.
 */
private const val SCHEDULE_TICK_MS = 30_000L

@Composable
fun ScheduleTab(
    pair: PackPair,
    phase: PackStore.Phase,
    onShowOnMap: (String) -> Unit,
    /** Reports when a detail sheet is pushed. */
    onPushedChange: (Boolean) -> Unit = {},
    /** Optional request to open an entry, passed on to the schedule screen. */
    openRequest: ScheduleOpenRequest? = null,
    /** Called when the schedule closes back to its root. */
    closeAtRoot: (() -> Unit)? = null,
    /** Opens the festival list, when available. */
    onOpenFestivals: (() -> Unit)? = null,
    /** Another festival to cross-link to, if any. */
    atElsewhere: FestivalSummary? = null,
    /** Handles a tap on the cross-link to another festival. */
    onShowElsewhere: ((String) -> Unit)? = null,
) {
    // Every collectAsState below subscribes to its flow for as long as this tab stays composed,
    // and any emission recomposes the tab.
    val services = LocalAppServices.current
    val friends by services.groups.friends.collectAsState()
    val positions by services.friends.positions.collectAsState()
    val heldByPack by services.friendsSaved.held.collectAsState()
    val anchorCount by services.friends.anchorCount.collectAsState()
    val stats by services.meStats.collectAsState()
    val myCoordinate by services.location.coordinate.collectAsState()
    val onGrounds by services.location.isOnGrounds.collectAsState()
    val gathering by services.gatherings.gatherings.collectAsState()

    // Clock that advances every SCHEDULE_TICK_MS for the time-derived labels.
    var now by remember { mutableStateOf(Instant.now()) }
    // Keyed on Unit, so the loop starts once when the tab enters composition and is cancelled when
    // it leaves; the first update comes only after one full delay.
    LaunchedEffect(Unit) {
        while (true) {
            delay(SCHEDULE_TICK_MS)
            now = Instant.now()
        }
    }
    // Recomputed whenever the age tick, anchor count or positions change.
    val recomposeTick = rememberAgeTick()
    // Because elapsedNowMs keeps the same value between key changes, ageOf below is rebuilt only
    // then, and ScheduleScreen gets a new lambda only when ages can actually differ.
    val elapsedNowMs = remember(recomposeTick, anchorCount, positions) { services.friends.elapsedNowMs() }
    // Captured on the same keys as elapsedNowMs so the relative ages agree with each other.
    val instant = remember(recomposeTick, anchorCount, positions) { Instant.now() }
    val ageOf: (FriendPosition) -> Double = remember(elapsedNowMs) {
        { position -> services.friends.ageSeconds(position, elapsedNowMs) }
    }

    // ZoneId.of throws DateTimeException when the pack's time zone string is not a valid zone id.
    val scheduleZone = ZoneId.of(pair.pack.timeZone)
    // A pack with no stats entry yields an empty watched list; likewise a pack with nothing held
    // yields an empty savedBy map.
    val watched = stats[pair.pack.id]?.watched ?: emptyList()
    val friendPositions = remember(positions) { positions.values.toList() }
    val held = heldByPack[pair.pack.id]
    val savedBy = held?.savedBy ?: emptyMap()

    // A gathering pack shows the event page of the gathering with the same id.
    val gatheringEvent = if (isGatheringId(pair.pack.id)) {
        gathering.firstOrNull { it.id == pair.pack.id }
    } else {
        null
    }

    val schedule = pair.schedule
    val packSnapshot = pair.pack
    val cohort = friends
    val coordinate = myCoordinate
    val tick = now

    // True for Upcoming and Ended, false only while Live.
    val showsPlan = phase != PackStore.Phase.Live
    val showsGrounds = ApproximateWords.showsGrounds(packSnapshot.isApproximate, phase.festivalPhase)
    // Only Upcoming depends on the ticking clock, so its chip is recomputed every 30 seconds; Live
    // and Ended are fixed words.
    val startChip = when (phase) {
        PackStore.Phase.Live -> "Live"
        PackStore.Phase.Ended -> "Ended"
        PackStore.Phase.Upcoming -> FestivalTimeLabels.startChip(packSnapshot.startsAt, scheduleZone, tick)
    }
    // Unlike the chip, the starts line does not take the clock, so it only changes with the pack's
    // start time or zone.
    val startsLine = if (phase == PackStore.Phase.Upcoming) {
        FestivalTimeLabels.startsLine(packSnapshot.startsAt, scheduleZone)
    } else {
        null
    }

    val openRequestValue = openRequest

    ScheduleScreen(
        pack = packSnapshot,
        schedule = schedule,
        friends = cohort,
        positions = friendPositions,
        watched = watched,
        coordinate = coordinate,
        onShore = onGrounds,
        now = tick,
        ageOf = ageOf,
        instant = instant,
        onShowOnMap = onShowOnMap,
        savedBy = savedBy,
        onPushedChange = onPushedChange,
        onlyWhenLive = showsPlan,
        showsGrounds = showsGrounds,
        startChip = startChip,
        startsLine = startsLine,
        phase = phase,
        eventPage = gatheringEvent?.let { gathering ->
            {
                // Reads the ticking clock state directly, so the event page refreshes on the same
                // 30-second beat as the chip.
                EventPage(gathering, now, null)
            }
        },
        fileOf = remember(services) { { key -> services.packs.assetFile(key) } },
        onOpenFestivals = onOpenFestivals,
        atElsewhere = atElsewhere,
        openRequest = openRequestValue,
        closeAtRoot = closeAtRoot,
        onShowElsewhere = onShowElsewhere,
    )
}
