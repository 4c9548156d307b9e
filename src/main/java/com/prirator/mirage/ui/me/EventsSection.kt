/*
 * Lays out the viewer's list of events: each gathering that EventLabels gives a state for becomes
 * a card, ended ones last, and the list is followed by any pending invitations and an add button.
 * Two pieces of state are shared by every row: the id of the row with a write in flight, and the
 * last failure, tagged with its row id and action. Every Pause or Leave goes through write, so
 * only one write runs at a time. A failure is shown on its own row, and under the list only when
 * lineUnderList allows it.
 */
package com.prirator.mirage.ui.me

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.prirator.mirage.LocalAppServices
import com.prirator.mirage.core.logic.EventLabels
import com.prirator.mirage.core.logic.EventState
import com.prirator.mirage.core.logic.EventWriteSite
import com.prirator.mirage.core.logic.SwitchChoice
import com.prirator.mirage.core.model.Gathering
import com.prirator.mirage.core.model.GatheringInvitation
import com.prirator.mirage.ui.components.GlassButton
import com.prirator.mirage.ui.components.GlassCard
import com.prirator.mirage.ui.events.create.lineAfter
import com.prirator.mirage.ui.theme.MirageColors
import com.prirator.mirage.ui.theme.MirageType

import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Only an event whose time is over opens its page directly. */
fun opensPageDirectly(state: EventState): Boolean = state == EventState.TimeOver

/**
 * The ids in inside are passed to EventLabels.state, and a gathering it returns null for is not
 * listed at all. onOpen receives the state computed here, so the caller sees the same label the
 * row shows.
 */
@Composable
fun EventsSection(
    gatherings: List<Gathering>,
    invitations: List<GatheringInvitation>,
    inside: Set<String>,
    now: Instant,
    myId: String?,
    onOpen: (Gathering, EventState) -> Unit,
    onJoin: (String) -> Unit,
    onAddEvent: () -> Unit,
) {
    val services = LocalAppServices.current
    // The scope is tied to this composition, so writes launched from it are cancelled when the
    // section leaves the screen.
    val scope = rememberCoroutineScope()
    // Holds the row id whose write is running, with null meaning idle. Only the matching row shows
    // its buttons as busy.
    var busy by remember { mutableStateOf<String?>(null) }
    // Holds the row id, the action and the message to show. It is cleared whenever a new write
    // starts.
    var failed by remember { mutableStateOf<Triple<String, MeAction, String>?>(null) }

    // Ended events sink to the bottom, most recently ended first; the rest go by start time.
    val sorted = gatherings
        .mapNotNull { g -> EventLabels.state(g, now, g.id in inside)?.let { g to it } }
        .sortedWith(compareBy({ it.second == EventState.Ended }, { sortKey(it) }))

    // A tap while any write is busy, on any row, is dropped rather than queued. busy is set before
    // launching so that a second tap in the same frame already sees it.
    fun write(id: String, action: MeAction, body: suspend () -> Unit) {
        if (busy != null) return
        busy = id
        failed = null
        scope.launch {
            try {
                body()
            } catch (e: CancellationException) {
                // Rethrown so that cancellation ends the coroutine instead of being reported as a
                // failed write.
                throw e
            } catch (e: Exception) {
                // Pause failures are told apart from all other writes when lineAfter picks the
                // message.
                val site = if (action == MeAction.Pause) EventWriteSite.Pause else EventWriteSite.Other
                val message = services.gatherings.lineAfter(id, e, site)
                // A null message from lineAfter clears the failure, so nothing is shown for that
                // error.
                failed = if (message != null) Triple(id, action, message) else null
            }
            // Reached after success or a handled failure, which frees all rows for the next write.
            busy = null
        }
    }

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text("My events", color = MirageColors.textPrimary, style = MirageType.heading)

        for ((g, state) in sorted) {
            val rowId = g.id
            // Leave sits beside Pause for any live event the viewer didn't create.
            val pauseShown = state != EventState.Ended && g.alwaysOn &&
                g.me?.switchState?.at(now)?.on == true
            // A null myId hides Leave on every row.
            val leaveShown = state != EventState.Ended && myId != null && !g.isOwnedBy(myId)
            // Pause builds its switch body from Instant.now() at tap time, not from the now
            // parameter. It uses the gathering's own time zone.
            EventRow(
                gathering = g,
                state = state,
                busy = rowId == busy,
                error = failed?.takeIf { it.first == rowId }?.third,
                pauseShown = pauseShown,
                leaveShown = leaveShown,
                onOpen = { onOpen(g, state) },
                onPause = { write(rowId, MeAction.Pause) { services.gatherings.setSwitch(rowId, SwitchChoice.OffUntilOn.body(Instant.now(), ZoneId.of(g.timeZone))) } },
                onLeave = { write(rowId, MeAction.Leave) { services.gatherings.leave(rowId) } },
            )
        }

        // A row that is no longer listed can't show its own failure, so it is said here instead.
        failed?.let { (id, action, line) ->
            lineUnderList(action, line, rowShown = sorted.any { it.first.id == id })
        }?.let { line ->
            Text(line, color = MirageColors.amber, style = MirageType.detail)
        }

        for (invitation in invitations) {
            InvitationRow(invitation, onJoin = { onJoin(invitation.code) })
        }

        GlassButton("Add your own event", icon = Icons.Filled.Add, onClick = onAddEvent)
    }
}

/** A failed Pause whose row has left the list keeps only the "no longer in this event" line. */
fun lineUnderList(action: MeAction, line: String, rowShown: Boolean): String? {
    // Only this exact line survives. For example, a failed Leave whose row is gone returns null
    // and shows nothing, and a failed Pause whose row is still listed also returns null because
    // the row shows it itself.
    if (action == MeAction.Pause && !rowShown && line == "You're no longer in this event.") {
        return line
    }
    return null
}

@Composable
private fun EventRow(
    gathering: Gathering,
    state: EventState,
    busy: Boolean,
    error: String?,
    pauseShown: Boolean,
    leaveShown: Boolean,
    onOpen: () -> Unit,
    onPause: () -> Unit,
    onLeave: () -> Unit,
) {
    // The clip comes before clickable, so the touch feedback is bounded by the same rounded
    // corners as the card, and a tap anywhere on the card opens it.
    GlassCard(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).clickable(onClick = onOpen),
        20.dp,
        16.dp,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(gathering.name, style = MirageType.bodySemibold, color = MirageColors.textPrimary)
            Text(EventLabels.whenText(gathering), style = MirageType.detail, color = MirageColors.textSecondary)
            // Only SharingNow is drawn in Aqua; every other state uses the secondary text colour.
            Text(
                state.label,
                style = MirageType.detailMedium,
                color = if (state == EventState.SharingNow) MirageColors.aqua else MirageColors.textSecondary,
            )
            // The row is omitted entirely when neither button applies, so the card has no empty
            // gap.
            if (pauseShown || leaveShown) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Both buttons get weight 1, so they split the width evenly, and a lone button
                    // fills it. They share the row's busy flag.
                    if (pauseShown) Box(Modifier.weight(1f)) { GlassButton("Pause", loading = busy, onClick = onPause) }
                    if (leaveShown) Box(Modifier.weight(1f)) { GlassButton("Leave", loading = busy, onClick = onLeave) }
                }
            }
            if (error != null) {
                Text(error, style = MirageType.detail, color = MirageColors.amber)
            }
        }
    }
}

/** An invitation with its time, who sent it, and a Join button. */
@Composable
private fun InvitationRow(invitation: GatheringInvitation, onJoin: () -> Unit) {
    GlassCard(Modifier.fillMaxWidth(), 20.dp, 16.dp, false) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(invitation.name, style = MirageType.bodySemibold, color = MirageColors.textPrimary)
            // ZoneId.of throws on a zone id it does not recognise, so the invitation's timeZone
            // must be a valid id.
            val tz = ZoneId.of(invitation.timeZone)
            Text(EventLabels.whenText(invitation.startsAt, invitation.endsAt, tz), style = MirageType.detail, color = MirageColors.textSecondary)
            Text("${invitation.invitedBy.name} invited you", style = MirageType.detail, color = MirageColors.textSecondary)
            GlassButton("Join", primary = true, onClick = onJoin)
        }
    }
}

/**
 * The comparator puts false before true, so live events come first, ordered by ascending start.
 * Ended ones use the negated end second, taken from endedAt, then endsAt, then startsAt. Events
 * ended at 1000 and 2000 get keys -1000 and -2000, so the one ended at 2000 is listed first.
 */
private fun sortKey(pair: Pair<Gathering, EventState>): Long = when (pair.second) {
    EventState.Ended -> -(pair.first.endedAt ?: pair.first.endsAt ?: pair.first.startsAt).epochSecond
    else -> pair.first.startsAt.epochSecond
}
