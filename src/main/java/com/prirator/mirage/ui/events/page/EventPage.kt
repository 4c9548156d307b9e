/*
 * Shows one gathering as a full-screen page over the app shell, closing it once the gathering
 * drops out of the live list or has no current state. EventPageOverShell re-reads the gathering
 * from the gatherings and inside-grounds flows and passes one shared instant down to
 * EventPageScreen and EventPage. EventPage builds the card, map, switch controls and guest list,
 * and runs Pause and Leave through one busy-guarded write helper. The invite sheet runs its send
 * the same way and clears its selection when the crews or friends have changed. makerLine and
 * switchLine build the text lines the page shows.
 */
package com.prirator.mirage.ui.events.page

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.prirator.mirage.core.logic.EventLabels
import com.prirator.mirage.core.logic.EventState
import com.prirator.mirage.core.logic.EventWriteSite
import com.prirator.mirage.core.model.Gathering
import com.prirator.mirage.core.model.GatheringInvite
import com.prirator.mirage.core.model.GatheringSwitch
import com.prirator.mirage.LocalAppServices
import com.prirator.mirage.telemetry.Telemetry
import com.prirator.mirage.ui.components.Avatar
import com.prirator.mirage.ui.components.GlassButton
import com.prirator.mirage.ui.components.GlassCard
import com.prirator.mirage.ui.events.create.Line
import com.prirator.mirage.ui.events.create.PeoplePicker
import com.prirator.mirage.ui.events.create.failureText
import com.prirator.mirage.ui.events.create.lineAfter
import com.prirator.mirage.ui.events.map.MapFocus
import com.prirator.mirage.ui.events.map.RealWorldMap
import com.prirator.mirage.ui.me.FullScreenGlassDialog
import com.prirator.mirage.ui.shell.GlassCloseButton
import com.prirator.mirage.ui.shell.shareInviteIntent
import com.prirator.mirage.ui.theme.MirageColors
import com.prirator.mirage.ui.theme.MirageType
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Twenty-four-hour time in the US locale, used when the switch end falls on the same local day as
 * now.
 */
private val clock: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm", Locale.US)
/**
 * The US locale keeps weekday and month names in English whatever the device locale is.
 */
private val dayClock = DateTimeFormatter.ofPattern("EEE d MMM, HH:mm", Locale.US)

/**
 * The event page over the shell. It closes itself when the gathering with this
 * id is gone or has no state right now.
 */
@Composable
fun EventPageOverShell(id: String, onClose: () -> Unit) {
    val actors = LocalAppServices.current
    val gatherings by actors.gatherings.gatherings.collectAsState()
    val insideGrounds by actors.location.insideGrounds.collectAsState()
    // The instant is remembered until either flow emits again, so the state check below and every
    // label on the page only move on when the gatherings or grounds change.
    val now = remember(gatherings, insideGrounds) { Instant.now() }
    // The row is looked up again on every recomposition rather than trusting
    // the id the page was opened with.
    val gathering =
        gatherings.firstOrNull { it.id == id }?.takeIf { g ->
            EventLabels.state(g, now, insideGrounds.contains(g.id)) != null
        }

    // A gathering that is missing, or whose state is null at this instant, takes the close path.
    if (gathering == null) {
        // Keyed on the id, so onClose runs once while the gathering stays absent rather than on
        // every recomposition.
        LaunchedEffect(id) { onClose() }
    } else {
        // The same instant goes down so the page's labels agree with the state check that kept it
        // open.
        EventPageScreen(gathering, now, onClose)
    }
}

/**
 * The over-shell full-screen dialog: scrolls as a unit, with the close button
 * at the end of the first row.
 */
@Composable
fun EventPageScreen(gathering: Gathering, now: Instant, onClose: () -> Unit) {
    FullScreenGlassDialog(onClose) {
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
                    .navigationBarsPadding()
                    .verticalScroll(rememberScrollState())
                    .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The weighted spacer takes the free width and pushes the close button to the row's
            // end.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Spacer(Modifier.weight(1f))
                GlassCloseButton(onClose)
            }
            // The page scrolls inside this column together with the close row.
            EventPage(gathering, now)
        }
    }
}

/**
 * The open-event page: the event card, the map, your own switch, the guests
 * with their actions, and the maker's section.
 */
@Composable
fun EventPage(gathering: Gathering, now: Instant, modifier: Modifier = Modifier) {
    // One screen line when the event opens, not one per recomposition.
    LaunchedEffect(gathering.id) {
        Telemetry.log("screen", mapOf("screen" to "gathering"))
    }
    val actors = LocalAppServices.current
    val appContext = LocalContext.current
    // Writes launched here are tied to this composition and are cancelled when it leaves.
    val scope = rememberCoroutineScope()
    val me by actors.session.me.collectAsState()
    val coordinate by actors.location.coordinate.collectAsState()

    // These flags open the sheets, which are drawn after the main column and outside it.
    var showSwitch by remember { mutableStateOf(false) }
    var showInvite by remember { mutableStateOf(false) }
    // Shared by "Pause" and "Leave": one write in flight at a time.
    var busy by remember { mutableStateOf(false) }
    // The error text is paired with the action that produced it, so only the matching button shows
    // it.
    var failed by remember { mutableStateOf<Pair<GuestAction, String>?>(null) }

    val zone = ZoneId.of(gathering.timeZone)
    val myId = me?.id
    // With no signed-in user, nobody counts as the owner, so Leave shows and the owner section
    // stays hidden.
    val isOwner = myId != null && gathering.isOwnedBy(myId)
    // Both checks must pass; a gathering that reports open but has an end time counts as closed
    // here.
    val isOpen = gathering.isOpen && gathering.endedAt == null
    // Passes false for being inside the grounds, so only the time decides whether this reads as
    // over.
    val timeOver = EventLabels.state(gathering, now, false) == EventState.TimeOver

    // Your own switch as of now; off when there is none.
    val gs = gathering.me?.switchState?.at(now) ?: GatheringSwitch(on = false)

    /**
     * Pause and Leave, one way: guard against double dispatch, run the write,
     * and put what refused under the action's button. Cancellation still
     * propagates.
     */
    fun write(action: GuestAction, work: suspend () -> Unit) {
        // Because busy is shared, tapping Leave while a Pause is still running does nothing, and
        // the reverse is true as well.
        if (busy) return
        busy = true
        // The previous error is cleared before the new attempt, so a stale line never sits under a
        // button that is running again.
        failed = null
        scope.launch {
            try {
                work()
            } catch (c: CancellationException) {
                // Coroutine cancellation on the JVM has this type, so it is rethrown before the
                // general catch turns it into an error line.
                throw c
            } catch (e: Exception) {
                // Only Pause gets its own write site; Leave and any other action are reported as
                // Other.
                val site = if (action == GuestAction.Pause) EventWriteSite.Pause else EventWriteSite.Other
                val line = actors.gatherings.lineAfter(gathering.id, e, site)
                // When lineAfter gives null, failed stays null and no line is shown for this
                // failure.
                failed = line?.let { action to it }
            } finally {
                // Runs after success, failure or cancellation, so the buttons never stay stuck in
                // the busy state.
                busy = false
            }
        }
    }

    /** The error line under its own button. */
    @Composable
    fun FailureUnder(action: GuestAction) {
        // Shows nothing when there is no failure or the failure belongs to the other action.
        failed?.takeIf { it.first == action }?.let { Line(it.second, color = MirageColors.pink) }
    }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        GlassCard(modifier = Modifier.fillMaxWidth(), padding = 20.dp) {
            // Name, when, the description, who made it, and whether the time
            // is over.
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(gathering.name, color = MirageColors.textPrimary, style = MirageType.heading)
                Text(EventLabels.whenText(gathering), color = MirageColors.textSecondary, style = MirageType.body)
                // A blank description, including one of only spaces, takes no row at all.
                if (gathering.description.isNotBlank()) {
                    Text(gathering.description, color = MirageColors.textSecondary, style = MirageType.body)
                }
                Text(makerLine(gathering, myId), color = MirageColors.textSecondary, style = MirageType.detail)
                // The label comes from the same state enum that the check above compared against.
                if (timeOver) {
                    Text(EventState.TimeOver.label, color = MirageColors.textSecondary, style = MirageType.body)
                }
            }
        }

        // The boundary and where you are, fitted to the area.
        RealWorldMap(
            modifier = Modifier.fillMaxWidth().height(220.dp).clip(RoundedCornerShape(24.dp)),
            focus = MapFocus.Fit(gathering.boundary),
            area = gathering.boundary,
            ownLocation = coordinate,
        )

        // The switch card needs the event to be open and always-on; for other open events only the
        // guest section below shows.
        if (isOpen && gathering.alwaysOn) {
            // Your own switch for an always-on event.
            GlassCard(modifier = Modifier.fillMaxWidth(), padding = 16.dp) {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(switchLine(gs, now, zone), color = MirageColors.textPrimary, style = MirageType.body)
                    // On: change it in the sheet or pause it here; off: "I'm out"
                    // opens the same sheet.
                    if (gs.on) {
                        GlassButton("Change") { showSwitch = true }
                        // The busy flag also dims this button while a Leave is running.
                        GlassButton("Pause", loading = busy) {
                            write(GuestAction.Pause) {
                                pauseGathering(actors, gathering, zone)
                            }
                        }
                        FailureUnder(GuestAction.Pause)
                    } else {
                        GlassButton("I'm out", primary = true) { showSwitch = true }
                    }
                }
            }
        }

        // Guest list and guest actions, for every open event.
        if (isOpen) {
            Text("Guests", style = MirageType.heading, color = MirageColors.textPrimary, modifier = Modifier.padding(top = 8.dp))
            GlassCard(modifier = Modifier.fillMaxWidth(), padding = 8.dp) {
                Column {
                    gathering.guests.forEach { guest ->
                        // Your own row reads your switch, as the line above does.
                        val guestOn = if (guest.id == myId && gathering.alwaysOn) gs.on else guest.on
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            Avatar(guest.name, guest.photoUrl, 36.dp)
                            // The weight lets the name column take the remaining width, so the On
                            // or Off label stays at the row's end.
                            Column(modifier = Modifier.weight(1f)) {
                                // A long name truncates to one line.
                                Text(guest.name, color = MirageColors.textPrimary, style = MirageType.body, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                if (guest.isOwner) {
                                    Line("Made it")
                                }
                            }
                            if (guestOn != null) {
                                Text(
                                    text = if (guestOn) "On" else "Off",
                                    color = if (guestOn) MirageColors.aqua else MirageColors.textSecondary,
                                    style = MirageType.detail,
                                )
                            }
                        }
                    }
                }
            }

            // Opens the invite sheet, which is drawn after the main column.
            GlassButton("Invite") { showInvite = true }

            // The share sheet with the event's link.
            GlassButton("Share a link", icon = Icons.Filled.Share) {
                Telemetry.log("action", mapOf("action" to "invite_share"))
                // The share intent is started from the composition's context with the event's name
                // and link.
                appContext.startActivity(shareInviteIntent(gathering.name, gathering.linkUrl))
            }

            // Guests can leave; the maker can't.
            if (!isOwner) {
                // Shares busy with Pause, so only one of the two writes runs at a time.
                GlassButton("Leave", loading = busy) {
                    write(GuestAction.Leave) {
                        leaveGathering(actors, gathering)
                    }
                }
                FailureUnder(GuestAction.Leave)
            }
        }

        // Once the event is no longer open, the last failure shows on its own.
        if (!isOpen) {
            // Pause and Leave disappear once the event closes, so any failure they left behind
            // still gets a line here, whichever action caused it.
            failed?.let { Line(it.second, color = MirageColors.pink) }
        }

        if (isOwner) {
            // The owner section gets the same instant as the rest of the page.
            OwnerSection(gathering, now)
        }
    }

    if (showSwitch) {
        // The dismiss callback clears the flag, which removes the sheet on the next recomposition.
        SwitchSheet(gathering) { showSwitch = false }
    }
    if (showInvite) {
        InviteSheet(gathering) { showInvite = false }
    }
}

/** The action a guest-action error line belongs under. */
private enum class GuestAction {
    Pause,
    Leave,
}

/**
 * The guest-side invite sheet: the people picker with friends who are already
 * guests left out.
 */
@Composable
private fun InviteSheet(
    gathering: Gathering,
    onDismiss: () -> Unit,
) {
    val actors = LocalAppServices.current
    val scope = rememberCoroutineScope()
    val groups by actors.groups.groups.collectAsState()
    val friendships by actors.friendships.friendships.collectAsState()

    // Starts with no crews and no friends picked, which keeps Send disabled.
    var selection by remember { mutableStateOf(GatheringInvite(emptyList(), emptyList())) }
    var sending by remember { mutableStateOf(false) }
    var errorText by remember { mutableStateOf<String?>(null) }

    // Built as a set so each friend check below is a lookup rather than a scan of the guests.
    val guestIds = gathering.guests.map { it.id }.toSet()

    FullScreenGlassDialog(onDismiss) {
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
                    .navigationBarsPadding()
                    .verticalScroll(rememberScrollState())
                    .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Invite", style = MirageType.title, color = MirageColors.textPrimary)
                Spacer(Modifier.weight(1f))
                GlassCloseButton(onDismiss)
            }

            // Friends who are already guests are left out.
            val friends =
                friendships.friends
                    .map { it.user }
                    .filter { it.id !in guestIds }

            PeoplePicker(
                groups = groups,
                friends = friends,
                selection = selection,
                onChange = { selection = it },
            )

            // The error from the last send, or from the reload after it, shows above the send
            // button.
            errorText?.let { Line(it, color = MirageColors.pink) }

            GlassButton(
                title = "Send invites",
                primary = true,
                loading = sending,
                enabled = selection.groupIds.isNotEmpty() || selection.userIds.isNotEmpty(),
            ) {
                // Guards against a second tap landing before the busy state has drawn.
                if (sending) return@GlassButton
                sending = true
                errorText = null
                scope.launch {
                    try {
                        // The sheet only closes once the invite call has returned without
                        // throwing.
                        actors.gatherings.invite(gathering.id, selection)
                        onDismiss()
                    } catch (c: CancellationException) {
                        throw c
                    } catch (e: Exception) {
                        val line = actors.gatherings.lineAfter(gathering.id, e, EventWriteSite.Invite)
                        // A null line means there is nothing to show, so the sheet closes just as
                        // it does on success.
                        if (line == null) {
                            onDismiss()
                        } else {
                            errorText = line
                        }
                        // The picked crews or friends are stale: clear the
                        // selection and reload both lists.
                        if (line == "Your crews or friends changed. Pick again.") {
                            selection = GatheringInvite(emptyList(), emptyList())
                            try {
                                // Crews reload first, then friends; if the crew reload throws, the
                                // friends list is not reloaded.
                                actors.groups.refresh()
                                actors.friendships.refresh()
                                // The line stays as the visible error.
                                errorText = line
                            } catch (c: CancellationException) {
                                throw c
                            } catch (e2: Exception) {
                                // A failed reload replaces the stale-list line with that failure's
                                // own text.
                                errorText = failureText(e2)
                            }
                        }
                    } finally {
                        // Clears the busy state whether the send or reload worked, failed or was
                        // cancelled.
                        sending = false
                    }
                }
            }
        }
    }
}

/** Who made the event, as the card shows it. */
fun makerLine(gathering: Gathering, myId: String?): String {
    // The owner is named only while present and not marked as gone; for example, a null owner or
    // ownerLeft set both give "The maker left".
    val owner = gathering.owner
    if (owner != null && !gathering.ownerLeft) {
        // A null myId never matches here, so a signed-out viewer sees the owner's name.
        if (owner.id == myId) {
            return "Made by you"
        }
        return "Made by ${owner.name}"
    }
    return "The maker left"
}

/**
 * "You're on until 18:00." The end shows in the event's zone, with the date
 * when it falls on another day.
 */
fun switchLine(
    switch: GatheringSwitch,
    now: Instant,
    zone: ZoneId,
): String {
    // Null when the switch has no end; otherwise the end is formatted in the event's zone, not the
    // device's.
    val time =
        switch.until?.let { end ->
            val at = end.atZone(zone)
            val today = now.atZone(zone)
            // The dates are compared in the event's zone, so an end at 18:00 on the same local day
            // reads "18:00", while one on the next day also shows the weekday, day and month.
            if (at.toLocalDate() == today.toLocalDate()) {
                clock.format(at)
            } else {
                dayClock.format(at)
            }
        }
    // The order matters: "on" with an end comes first, then "on" with no end, then "off" with an
    // end, then a plain "off".
    return when {
        switch.on && time != null -> "You're on until $time."
        switch.on -> "You're on until you turn it off."
        time != null -> "You're off until $time."
        else -> "You're off."
    }
}
