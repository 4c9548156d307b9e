/*
 * The friend profile's sharing card: the direct-friend status with its one action (request,
 * accept or decline, cancel, remove) and the level this person sees of me, with a per-person
 * override and its reset. Every write runs busy-guarded through runWrite.
 */
package com.prirator.mirage.ui.friends

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.prirator.mirage.AppServices
import com.prirator.mirage.LocalAppServices
import com.prirator.mirage.core.logic.FriendProfileLogic
import com.prirator.mirage.core.logic.MeLogic
import com.prirator.mirage.core.model.Group
import com.prirator.mirage.core.model.Level
import com.prirator.mirage.data.DirectStatus
import com.prirator.mirage.ui.components.GlassButton
import com.prirator.mirage.ui.components.GlassCard
import com.prirator.mirage.ui.theme.MirageColors
import com.prirator.mirage.ui.theme.MirageRadii
import com.prirator.mirage.ui.theme.MirageType
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/** Runs one write; null on success, otherwise the message to show. */
suspend fun runWrite(write: suspend () -> Unit): String? =
    try {
        // On success the block yields null, which callers treat as "clear the error".
        write()
        null
    } catch (e: CancellationException) {
        // Cancellation is rethrown so a write stopped by leaving the screen is not reported as a
        // failure.
        throw e
    } catch (e: Exception) {
        // A failure without a message falls back to the generic retry text.
        e.message ?: "Couldn't save. Try again."
    }

/** Accepts this person's request: asking back makes the two of you friends. */
suspend fun personSharingAcceptAction(services: AppServices, userId: String) {
    services.friendships.request(userId)
}

@Composable
fun PersonSharingSection(
    friendName: String,
    userId: String,
    sharedGroups: List<Group>,
    status: DirectStatus,
) {
    val services = LocalAppServices.current
    val levels by services.peopleLevels.levels.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // Both the busy flag and the error are keyed on userId, so moving to another person starts
    // idle with no old error.
    val busy = remember(userId) { mutableStateOf(false) }
    val error = remember(userId) { mutableStateOf<String?>(null) }
    // One write at a time; the flag drops when the write ends.
    fun write(work: suspend (MutableState<String?>) -> Unit) {
        // The flag is checked and set before launching, so a second tap before the coroutine
        // starts is dropped.
        if (busy.value) return
        busy.value = true
        // The work gets this card's error state, so each write can set or clear the message shown
        // at the bottom.
        scope.launch { rememberWriterWork({ work(error) }, busy) }
    }

    GlassCard(
        modifier = Modifier.fillMaxWidth(),
        cornerRadius = MirageRadii.card,
        padding = 18.dp,
        interactive = false,
        tag = "person-sharing",
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Sharing", style = MirageType.heading, color = MirageColors.textPrimary)
            // Each direct status shows exactly its own actions; Decline is only disabled while
            // busy, while the other buttons show loading.
            when (status) {
                is DirectStatus.Friend -> GlassButton("Remove friend", loading = busy.value) {
                    write { personSharingRemoveWrite(services, userId, it) }
                }
                DirectStatus.Incoming -> {
                    Text("$friendName wants to be friends.", style = MirageType.body, color = MirageColors.textSecondary)
                    GlassButton("Accept", primary = true, loading = busy.value) {
                        write { personSharingAcceptWrite(services, userId, it) }
                    }
                    GlassButton("Decline", enabled = !busy.value) {
                        write { personSharingEndRequestWrite(services, userId, it) }
                    }
                }
                DirectStatus.Outgoing -> GlassButton("Cancel request", loading = busy.value) {
                    write { personSharingEndRequestWrite(services, userId, it) }
                }
                DirectStatus.None -> GlassButton("Add friend", primary = true, loading = busy.value) {
                    write { personSharingRequestWrite(services, userId, it) }
                }
            }
            // The visibility block appears only when the levels map has an entry for this person.
            val personLevel = levels[userId]
            if (personLevel != null) {
                val state = FriendProfileLogic.sharingState(friendName, personLevel, sharedGroups)
                Text("What $friendName sees", style = MirageType.bodySemibold, color = MirageColors.textPrimary)
                // One button per Level entry, with the effective level marked primary; all are
                // disabled while a write runs.
                for (choice in Level.entries) {
                    GlassButton(
                        MeLogic.levelTitle(choice),
                        primary = choice == state.effectiveLevel,
                        enabled = !busy.value,
                    ) {
                        // Tapping the level already in effect does nothing, so no write is sent.
                        if (choice != state.effectiveLevel) {
                            // The runWrite result is stored as the error, so a successful change
                            // also clears an earlier failure message.
                            write { it.value = runWrite { personSharingWriteLevel(services, userId, choice) } }
                        }
                    }
                }
                Text(state.description, style = MirageType.detail, color = MirageColors.textSecondary)
                Text(state.sourceCaption, style = MirageType.detail, color = MirageColors.textSecondary)
                // The reset button appears only when the sharing state offers a label; it writes a
                // null level for this person.
                state.resetLabel?.let { label ->
                    GlassButton(label, enabled = !busy.value) {
                        write { it.value = runWrite { services.peopleLevels.setLevel(userId, null) } }
                    }
                }
            }
            // One error line serves every action in the card and sits below all of them.
            error.value?.let { Text(it, style = MirageType.detail, color = MirageColors.amber) }
        }
    }
}
