/*
 * Builds the festivals browsing screen, which lists festivals as live, upcoming and past, followed
 * by events. The state comes from app services: pack store flows, session, friends, gatherings and
 * location. festivalListSections is a pure function that groups and orders summaries against one
 * shared instant, and festivalGoingPeople builds the "who's going" sheet list. FestivalsListScreen
 * collects the flows, derives lookup maps and id sets, and renders a LazyColumn of FestivalRow and
 * EventListRow cards. Going toggles and pack retries run in the screen's coroutine scope, and
 * their in-flight and failure sets feed back into the rows.
 */
package com.prirator.mirage.ui.festivals

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prirator.mirage.LocalAppServices
import com.prirator.mirage.core.logic.EventLabels
import com.prirator.mirage.core.logic.EventState
import com.prirator.mirage.core.model.FestivalSummary
import com.prirator.mirage.core.model.Gathering
import com.prirator.mirage.core.model.Me
import com.prirator.mirage.data.Friend
import com.prirator.mirage.data.PackPair
import com.prirator.mirage.telemetry.Telemetry
import com.prirator.mirage.ui.components.Avatar
import com.prirator.mirage.ui.components.GlassButton
import com.prirator.mirage.ui.components.GlassCard
import com.prirator.mirage.ui.components.LocalShowPeople
import com.prirator.mirage.ui.components.PeopleRequest
import com.prirator.mirage.ui.components.SheetPerson
import com.prirator.mirage.ui.glass.GlassStyle
import com.prirator.mirage.ui.glass.mirageGlass
import com.prirator.mirage.ui.glass.mirageGlassScrollTracking
import com.prirator.mirage.ui.theme.MirageColors
import com.prirator.mirage.ui.theme.MirageType
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/// Sorts the festival list into sections: `live` (started, not yet ended),
/// `upcoming` (starts after `now`, with a valid span), `past` (ended and attended
/// or traced, latest start first) and `events` (all gatherings). Live, upcoming
/// and events are ordered by start, then id. A downloaded pack's dates win over
/// the summary's.
fun festivalListSections(
    festivals: List<FestivalSummary>,
    gatherings: List<FestivalSummary>,
    pairs: Map<String, PackPair>,
    attendedIds: Set<String>,
    tracedIds: Set<String>,
    now: Instant,
): FestivalListSections {
    // Falls back to the summary's start when there is no pack, or when the pack's start is null.
    // endOf differs here: a pack's null end is kept.
    fun startOf(f: FestivalSummary): Instant =
        pairs[f.id]?.pack?.startsAt ?: f.startsAt
    // A downloaded pack's end wins, even when it has none.
    fun endOf(f: FestivalSummary): Instant? {
        val pack = pairs[f.id]?.pack
        return if (pack != null) pack.endsAt else f.endsAt
    }
    val byStart = compareBy<FestivalSummary>({ startOf(it) }, { it.id })
    // A start at or after its end is an invalid span, not an upcoming event.
    fun isValidSpan(f: FestivalSummary): Boolean {
        // A null end is an open-ended span and always counts as valid.
        val end = endOf(f) ?: return true
        // Strict comparison: a start equal to its end is invalid. Example: start 18:00, end 18:00
        // gives false.
        return startOf(f) < end
    }
    // The live check does not use isValidSpan. A festival is live when its start is at or before
    // now and it has no end or now is strictly before the end.
    val live = festivals.filter { f ->
        val st = startOf(f); val en = endOf(f)
        // Boundaries: a start exactly at now is live, and an end exactly at now is not. Example:
        // now 12:00, start 10:00, end 14:00 is live; end 12:00 is not.
        !st.isAfter(now) && (en == null || now.isBefore(en))
    }.sortedWith(byStart)
    // The start must be strictly after now. Example: now 12:00, start 13:00, end 12:30 fails
    // isValidSpan. Its end is after now, so it is not past either, and it appears in no section.
    val upcoming = festivals.filter { f -> startOf(f).isAfter(now) && isValidSpan(f) }.sortedWith(byStart)
    // Needs an end at or before now, so open-ended festivals are never past. Ended festivals the
    // viewer neither attended nor traced are left out of every section.
    val past = festivals.filter { f ->
        val en = endOf(f); en != null && !en.isAfter(now) && (f.id in attendedIds || f.id in tracedIds)
    }.sortedWith { a, b ->
        val c = startOf(b).compareTo(startOf(a))   // most-recently-started first
        // Equal starts fall back to ascending id, so the order stays stable between
        // recompositions.
        if (c != 0) c else a.id.compareTo(b.id)
    }
    // Events are never filtered by time. Every gathering summary is listed, ordered by start from
    // its pack or summary, then by id.
    val events = gatherings.sortedWith(byStart)
    // A festival lands in at most one of live, upcoming and past, because their time conditions
    // exclude one another.
    return FestivalListSections(live, upcoming, past, events)
}

/// People for a festival's "who's going" sheet: the viewer first when going and
/// named, then the going friends. Empty when no known friend is going.
fun festivalGoingPeople(
    friendIds: List<String>, friendsById: Map<String, Friend>,
    isGoing: Boolean,
    me: Me?,
): List<SheetPerson> {
    // Friend ids with no entry in friendsById are dropped. The sheet and the emptiness check count
    // only known friends.
    val friends = friendIds.mapNotNull { friendsById[it] }
    // Returning early means a going viewer with no known friends going gets an empty sheet, not a
    // list of just themselves.
    if (friends.isEmpty()) return emptyList()
    // The viewer is added only when isGoing is true, me is present and me has a non-null name. A
    // null name leaves the viewer out.
    val self = if (isGoing && me != null) me.name?.let {
        SheetPerson(me.id, it, me.photoUrl)
    } else null
    // listOfNotNull drops a null self, so the viewer comes first only when built, and friends keep
    // the order of friendIds.
    return listOfNotNull(self) + friends.map { SheetPerson(it) }
}

/**
 * Screen entry point. onSelect receives the chosen festival or event id, and onBack is wired to
 * the header's back button.
 */
@Composable
fun FestivalsListScreen(onSelect: (String) -> Unit, onBack: () -> Unit) {
    // Keyed on Unit, so the screen telemetry is logged once each time the screen enters
    // composition, not on every recomposition.
    LaunchedEffect(Unit) {
        Telemetry.log("screen", mapOf("screen" to "festivals"))
    }

    // Every flow below is collected as Compose state, so any store emission recomposes the screen
    // and re-keys the remembered values.
    val services = LocalAppServices.current
    val store = services.packs
    val session = services.session
    val me by session.me.collectAsState()
    val festivals by store.festivals.collectAsState()
    val gatherings by store.gatherings.collectAsState()
    val pairs by store.pairs.collectAsState()
    val shown by store.shown.collectAsState()
    val downloading by store.downloading.collectAsState()
    val packFailed by store.packFailed.collectAsState()
    val listFailed by store.listFailed.collectAsState()
    val tracedIds by store.tracedIds.collectAsState()
    val runningEvents by store.runningEventIds.collectAsState()
    val attendance by store.attendance.rows.collectAsState()
    val friendsGoing by store.attendance.friendsGoing.collectAsState()
    val friendsList by services.groups.friends.collectAsState()
    val gatheringsList by services.gatherings.gatherings.collectAsState()
    val insideGrounds by services.location.insideGrounds.collectAsState()
    val scope = rememberCoroutineScope()
    // Set when the friends-going fetch fails; the list still renders, with a small
    // note so a network blip isn't silent.
    var friendsLoadFailed by remember { mutableStateOf(false) }
    // Festivals whose Going change is being saved, and those whose save failed.
    var savingIds by remember { mutableStateOf(emptySet<String>()) }
    var saveFailedIds by remember { mutableStateOf(emptySet<String>()) }
    // Runs once on entry. Success clears the failure flag. Cancellation is rethrown, so leaving
    // the screen mid-fetch is not shown as a load failure.
    LaunchedEffect(Unit) {
        try {
            store.attendance.refreshFriendsGoing()
            friendsLoadFailed = false
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w("FestivalsList", "Friends going fetch failed", e)
            friendsLoadFailed = true
        }
    }
    // One `now` shared by the grouping and the event rows, taken afresh whenever
    // the inputs change (the raw inputs only change on a refresh/poll, not with the clock).
    val nowInstant = remember(festivals, gatherings, pairs, runningEvents, attendance, tracedIds) { Instant.now() }
    // goingIds drives the row's Going/Going ✓ state; attendedIds feeds the past section.
    val goingIds = remember(attendance) { attendance.values.filter { it.goingAt != null }.map { it.id }.toSet() }
    // Any attendance row with a non-null attendedAt counts, and this set is one input to the past
    // section's filter.
    val attendedIds = remember(attendance) { attendance.values.filter { it.attendedAt != null }.map { it.id }.toSet() }
    // Friend lookup for the "N going" faces; the first friend with an id wins.
    val friendsById = remember(friendsList) {
        // The LinkedHashMap keeps the friends list's insertion order, and putIfAbsent keeps the
        // first Friend seen for a repeated id.
        LinkedHashMap<String, Friend>().apply { friendsList.forEach { putIfAbsent(it.id, it) } }
    }
    // associateBy keeps the last gathering for a repeated id, which is the opposite of
    // friendsById's rule.
    val gatheringById = remember(gatheringsList) { gatheringsList.associateBy { it.id } }
    // Group into live / upcoming / past / events. Computed for display only, not
    // written back to the store.
    val sections = remember(festivals, gatherings, pairs, attendedIds, tracedIds, nowInstant) {
        // Regrouping happens only when one of these keys changes. nowInstant changes alongside
        // most of them, so live, upcoming and past are checked against a fresh clock reading.
        festivalListSections(festivals, gatherings, pairs, attendedIds, tracedIds, nowInstant)
    }
    // This is null when no pack is shown. No row id equals null, so then no row gets the highlight
    // border or tick.
    val shownFestivalId = shown.pair?.pack?.id
    val listState = rememberLazyListState()

    // Marks the festival as saving right away, then flips Going in the store.
    fun toggleGoing(id: String, currentlyGoing: Boolean) {
        // savingIds is updated before the launch so the pill shows its spinner on the same frame
        // as the tap. Clearing the id from saveFailedIds hides the old error during the retry.
        savingIds = savingIds + id
        saveFailedIds = saveFailedIds - id
        scope.launch {
            try {
                // Sends the inverse of the going state captured when the row was composed.
                // Example: a row composed with isGoing = false calls setGoing(id, true).
                store.setGoing(id, !currentlyGoing)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w("FestivalsList", "setGoing failed for $id", e)
                // A failure only marks the id. The going state shown still comes from the
                // attendance flow, so the row keeps its previous Going label.
                saveFailedIds = saveFailedIds + id
            } finally {
                // The finally block clears the saving mark on success, failure and cancellation
                // alike, so the spinner cannot stick.
                savingIds = savingIds - id
            }
        }
    }

    // Retries with a fresh pull of the pack and schedule, as the summary's revisions may be older
    // than the server's. Errors are only logged here; the row's failure note follows the store's
    // packFailed set.
    fun retryDownload(f: FestivalSummary) {
        scope.launch {
            try {
                // Cancellation is rethrown in the catch below, so leaving the screen stops the
                // retry without logging a failure.
                store.refetch(f.id)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w("FestivalsList", "Pack download failed for ${f.id}", e)
            }
        }
    }

    // The header row sits outside the LazyColumn, so it stays fixed while the list fills the
    // remaining height between the system bars.
    Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
        // Header: back button and title, pinned above the scrolling list.
        Row(
            Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, top = 8.dp, bottom = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A 44dp glass circle, clipped before clickable so the touch ripple stays inside the
            // circle.
            Box(
                Modifier.size(44.dp)
                    .mirageGlass(CircleShape, GlassStyle.button)
                    .clip(CircleShape)
                    .clickable(role = Role.Button, onClick = onBack),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Back",
                    modifier = Modifier.size(22.dp),
                    tint = MirageColors.textPrimary,
                )
            }
            Text("Festivals", style = MirageType.title, color = MirageColors.textPrimary)
        }

        // mirageGlassScrollTracking gets the same listState the LazyColumn uses, so both see one
        // scroll position.
        LazyColumn(
            modifier = Modifier.fillMaxSize().mirageGlassScrollTracking(listState),
            state = listState,
            contentPadding = PaddingValues(start = 20.dp, end = 20.dp, top = 4.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The grouping rules live in festivalListSections.
            if (listFailed) item(key = "list_failed") {
                // Item keys here and below carry section prefixes, because LazyColumn needs unique
                // keys and an id may show up in both the festival and event lists.
                Text(
                    "Couldn't load festivals. Check your connection.",
                    style = MirageType.detail,
                    color = MirageColors.amber,
                )
            }
            // Only a non-blocking note. The rows still render, with empty going lines.
            if (friendsLoadFailed) item(key = "friends_failed") {
                Text("Couldn't load who's going.", style = MirageType.detail, color = MirageColors.amber)
            }
            // Depends on FestivalListSections.isEmpty, which is evaluated on the grouped result,
            // not on the raw store lists.
            if (sections.isEmpty) item(key = "empty") {
                Text("No festivals yet.", style = MirageType.detail, color = MirageColors.textSecondary)
            }

            // Live rows show the going line and faces but hide the Going button. That is why
            // saving and failure flags are fixed to false and onToggleGoing does nothing.
            if (sections.live.isNotEmpty()) {
                item(key = "section_live") { SectionHeading("Live now", accent = true) }
                items(sections.live, key = { "live_" + it.id }) { f ->
                    val pack = pairs[f.id]?.pack
                    // A festival missing from friendsGoing gets an empty id list. That hides the
                    // going line and leaves the sheet list empty.
                    val friendIds = friendsGoing[f.id].orEmpty()
                    val goingFriends = friendIds.mapNotNull { friendsById[it] }
                    val isGoing = f.id in goingIds
                    // The subtitle uses the same pack-over-summary date rule as startOf and endOf.
                    // A pack's null end is passed through as null.
                    FestivalRow(
                        name = f.name,
                        subtitle = EventLabels.whenText(
                            pack?.startsAt ?: f.startsAt,
                            if (pack != null) pack.endsAt else f.endsAt,
                            ZoneId.of(f.timeZone),
                        ),
                        isShown = f.id == shownFestivalId,
                        goingFriends = goingFriends,
                        goingLine = if (goingFriends.isEmpty()) null else "${goingFriends.size} going",
                        goingPeople = festivalGoingPeople(friendIds, friendsById, isGoing, me),
                        showGoingButton = false,
                        isGoing = isGoing,
                        isSavingGoing = false,
                        saveFailed = false,
                        isDownloading = f.id in downloading,
                        downloadFailed = f.id in packFailed,
                        onSelect = { onSelect(f.id) },
                        onToggleGoing = {},
                        onRetryDownload = { retryDownload(f) },
                    )
                }
            }
            // Only upcoming rows get a working Going button, along with the saving and failure
            // state tracked by toggleGoing.
            if (sections.upcoming.isNotEmpty()) {
                item(key = "section_upcoming") { SectionHeading("Upcoming", accent = false) }
                items(sections.upcoming, key = { "upcoming_" + it.id }) { f ->
                    val pack = pairs[f.id]?.pack
                    val friendIds = friendsGoing[f.id].orEmpty()
                    val goingFriends = friendIds.mapNotNull { friendsById[it] }
                    val isGoing = f.id in goingIds
                    FestivalRow(
                        name = f.name,
                        subtitle = EventLabels.whenText(
                            pack?.startsAt ?: f.startsAt,
                            if (pack != null) pack.endsAt else f.endsAt,
                            ZoneId.of(f.timeZone),
                        ),
                        isShown = f.id == shownFestivalId,
                        goingFriends = goingFriends,
                        goingLine = if (goingFriends.isEmpty()) null else "${goingFriends.size} going",
                        goingPeople = festivalGoingPeople(friendIds, friendsById, isGoing, me),
                        showGoingButton = true,
                        isGoing = isGoing,
                        isSavingGoing = f.id in savingIds,
                        saveFailed = f.id in saveFailedIds,
                        isDownloading = f.id in downloading,
                        downloadFailed = f.id in packFailed,
                        onSelect = { onSelect(f.id) },
                        onToggleGoing = { toggleGoing(f.id, isGoing) },
                        onRetryDownload = { retryDownload(f) },
                    )
                }
            }
            // Past rows carry no going data at all: no faces, no line, no button. Only the
            // download status and selection remain.
            if (sections.past.isNotEmpty()) {
                item(key = "section_past") { SectionHeading("Past", accent = false) }
                items(sections.past, key = { "past_" + it.id }) { f ->
                    val pack = pairs[f.id]?.pack
                    FestivalRow(
                        name = f.name,
                        subtitle = EventLabels.whenText(
                            pack?.startsAt ?: f.startsAt,
                            if (pack != null) pack.endsAt else f.endsAt,
                            ZoneId.of(f.timeZone),
                        ),
                        isShown = f.id == shownFestivalId,
                        goingFriends = emptyList(),
                        goingLine = null,
                        goingPeople = emptyList(),
                        showGoingButton = false,
                        isGoing = false,
                        isSavingGoing = false,
                        saveFailed = false,
                        isDownloading = f.id in downloading,
                        downloadFailed = f.id in packFailed,
                        onSelect = { onSelect(f.id) },
                        onToggleGoing = {},
                        onRetryDownload = { retryDownload(f) },
                    )
                }
            }

            // Event rows take their time and state labels from the gathering lookup when it
            // exists, and from the summary otherwise.
            if (sections.events.isNotEmpty()) {
                item(key = "section_events") { SectionHeading("Events", accent = false) }
                items(sections.events, key = { "event_" + it.id }) { ev ->
                    val g = gatheringById[ev.id]
                    EventListRow(
                        row = ev,
                        gathering = g,
                        inside = ev.id in insideGrounds,
                        now = nowInstant,
                        isShown = ev.id == shownFestivalId,
                        onSelect = { onSelect(ev.id) },
                    )
                }
            }
        }
    }
}

/**
 * Uppercases the title. The accent flag picks aqua; only the live section passes true.
 */
@Composable
internal fun SectionHeading(title: String, accent: Boolean) {
    Text(
        title.uppercase(),
        style = MirageType.detailMedium.copy(
            fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp,
        ),
        color = if (accent) MirageColors.aqua else MirageColors.textSecondary,
        modifier = Modifier.padding(top = 10.dp, bottom = 2.dp),
    )
}

/// A festival card: name, when-subtitle, an optional "N going" line with faces and
/// an "I'm going" button, a save-failure note and the pack download status.
/// Going/saving state is passed in (the screen owns the store wiring).
@Composable
private fun FestivalRow(
    name: String,
    subtitle: String,
    isShown: Boolean,
    goingFriends: List<Friend>,  // friends opted in (for the faces)
    goingLine: String?,          // interactive "N going" line, null hides it
    goingPeople: List<SheetPerson>,
    showGoingButton: Boolean,
    isGoing: Boolean,
    isSavingGoing: Boolean,
    saveFailed: Boolean,
    isDownloading: Boolean,
    downloadFailed: Boolean,
    onSelect: () -> Unit,
    onToggleGoing: () -> Unit,
    onRetryDownload: () -> Unit,
) {
    // The same shape is used for the highlight border and the clip, so the border follows the
    // clipped card corners.
    val shape = RoundedCornerShape(22.dp)
    // The whole card is one click target that selects the festival. The going line and Going pill
    // inside it have their own click handlers.
    GlassCard(
        Modifier.fillMaxWidth()
            .then(if (isShown) Modifier.border(1.dp, MirageColors.pink.copy(alpha = 0.75f), shape) else Modifier)
            .clip(shape)
            .clickable(role = Role.Button, onClick = onSelect),
        22.dp,
        16.dp,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                ) {
                    Text(
                        name,
                        style = MirageType.heading,
                        color = MirageColors.textPrimary,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        subtitle,
                        style = MirageType.detail,
                        color = MirageColors.textSecondary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // The tick appears alongside the pink border, and both depend on isShown.
                if (isShown) ShownTick()
            }
            // The going row is built if either part is present. In upcoming rows it can hold just
            // the button.
            if (goingLine != null || showGoingButton) {
                val showPeople = LocalShowPeople.current
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (goingLine != null) {
                        // The weighted box takes the free width, so the pill stays pinned to the
                        // right edge. The Spacer in the else branch does the same when there is no
                        // going line.
                        Box(Modifier.weight(1f)) {
                            // The click covers only the faces and count, not the whole width. It
                            // hands the festival name and the prebuilt people list to the sheet
                            // provider.
                            Row(
                                Modifier
                                    .clickable(role = Role.Button) { showPeople(PeopleRequest(name, goingPeople)) },
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                GoingFaces(goingFriends)
                                Text(
                                    goingLine,
                                    style = MirageType.detail,
                                    color = MirageColors.textSecondary,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                    } else Spacer(Modifier.weight(1f))
                    // The pill disables itself while saving. toggleGoing guards nothing against
                    // repeat taps, so this is what blocks them.
                    if (showGoingButton) GoingPillButton(isGoing, isSavingGoing, onToggleGoing)
                }
            }
            // Shown until the next toggle attempt clears the id from saveFailedIds.
            if (saveFailed) {
                Text("Couldn't save. Check your connection.", style = MirageType.detail, color = MirageColors.amber)
            }
            // The divider and status appear only while downloading or after a failure. Otherwise
            // the card ends at the going row.
            if (isDownloading || downloadFailed) {
                // Divider above the download status.
                Box(Modifier.fillMaxWidth().height(1.dp).background(MirageColors.pearl.copy(alpha = 0.16f)))
                // Downloading takes precedence. If both flags are set, the progress line is shown
                // and the retry button is hidden.
                if (isDownloading) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(Modifier.size(7.dp).clip(CircleShape).background(MirageColors.aqua))
                        Text(
                            "Getting the map and lineup…",
                            style = MirageType.detail,
                            color = MirageColors.textSecondary,
                        )
                    }
                } else {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("Couldn't download", style = MirageType.detail, color = MirageColors.amber)
                        GlassButton("Try again", onClick = onRetryDownload)
                    }
                }
            }
        }
    }
}

/// One event row on the Festivals tab: name, when it's on and, for a known
/// gathering, its state label.
@Composable
private fun EventListRow(
    row: FestivalSummary,
    gathering: Gathering?,
    inside: Boolean,
    now: Instant,
    isShown: Boolean,
    onSelect: () -> Unit,
) {
    // Both vals are assigned exactly once in each branch, so the compiler accepts them as definite
    // assignments.
    val whenText: String
    val state: EventState?
    if (gathering != null) {
        // With a gathering, the when-text and state come from the gathering itself, not the
        // summary row.
        whenText = EventLabels.whenText(gathering)
        state = EventLabels.state(gathering, now, inside)
    } else {
        // The fallback uses the summary's own dates and zone and ignores any downloaded pack
        // dates.
        whenText = EventLabels.whenText(
            row.startsAt, row.endsAt, ZoneId.of(row.timeZone),
        )
        state = null
    }
    val shape = RoundedCornerShape(22.dp)
    GlassCard(
        Modifier.fillMaxWidth()
            .then(if (isShown) Modifier.border(1.dp, MirageColors.pink.copy(alpha = 0.75f), shape) else Modifier)
            .clip(shape)
            .clickable(role = Role.Button, onClick = onSelect),
        22.dp,
        16.dp,
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    row.name,
                    style = MirageType.heading,
                    color = MirageColors.textPrimary,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(whenText, style = MirageType.detail, color = MirageColors.textSecondary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // No label is drawn when state is null. SharingNow is the only state coloured
                // aqua.
                state?.let {
                    Text(
                        it.label,
                        style = MirageType.detailMedium,
                        color = if (it == EventState.SharingNow) MirageColors.aqua else MirageColors.textSecondary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            if (isShown) ShownTick()
        }
    }
}

/**
 * A small aqua badge with an accessibility label, placed at the trailing edge of a card that is
 * shown on the tabs.
 */
@Composable
private fun ShownTick() {
    Box(
        Modifier.size(22.dp).clip(CircleShape).background(MirageColors.aqua),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            Icons.Rounded.Check,
            contentDescription = "Shown on tabs",
            modifier = Modifier.size(14.dp),
            tint = MirageColors.violet,
        )
    }
}

@Composable
private fun GoingFaces(friends: List<Friend>) {
    // At most three faces are drawn, while the going line counts every known friend. Example: five
    // friends give three faces and "5 going".
    val shown = friends.take(3)
    if (shown.isEmpty()) return
    // Negative spacing overlaps each avatar with the previous one by 8dp.
    Row(
        horizontalArrangement = Arrangement.spacedBy((-8).dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        shown.forEach { f -> Avatar(f.name, f.photoUrl, 24.dp) }
    }
}

@Composable
private fun GoingPillButton(isGoing: Boolean, loading: Boolean, onClick: () -> Unit) {
    // Going uses the primary glass style and its text colour. Not going uses the plain button
    // style.
    val colors = MirageColors
    val style = if (isGoing) GlassStyle.primaryButton
        else GlassStyle.button
    val c = if (isGoing) colors.primaryButtonText else colors.textPrimary
    Box(
        Modifier.defaultMinSize(minHeight = 36.dp)
            .mirageGlass(CircleShape, style, interactive = !loading)
            .clip(CircleShape)
            .clickable(enabled = !loading, role = Role.Button, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 7.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The spinner keeps the text colour and the padded minimum height, so the pill barely
        // changes size between states.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(14.dp),
                color = c, strokeWidth = 2.dp,
            )
        } else {
            Text(
                if (isGoing) "Going ✓" else "I'm going",
                style = MirageType.detailMedium.copy(fontWeight = FontWeight.SemiBold),
                color = c,
                maxLines = 1,
            )
        }
    }
}
