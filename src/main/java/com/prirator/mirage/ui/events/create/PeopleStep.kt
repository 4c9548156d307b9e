/*
 * Final step of event creation, shown in one of two modes depending on whether `created` is set.
 * While it is null, the step shows a name field and a people picker, with name and invite state
 * held by the caller through `onName` and `onInvite`. The Create button launches the caller's
 * suspend `onCreate` in a composition-scoped coroutine. Once `created` is non-null, the same step
 * becomes a share-or-done screen. Group and friendship lists are collected from app services as
 * Compose state, and local `creating` and `error` state drive the footer.
 */
package com.prirator.mirage.ui.events.create

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.prirator.mirage.LocalAppServices
import com.prirator.mirage.core.logic.EventWriteSite
import com.prirator.mirage.core.model.Gathering
import com.prirator.mirage.core.model.GatheringInvite
import com.prirator.mirage.telemetry.Telemetry
import com.prirator.mirage.ui.components.GlassButton
import com.prirator.mirage.ui.components.GlassCard
import com.prirator.mirage.ui.shell.GlassTextField
import com.prirator.mirage.ui.shell.shareInviteIntent
import com.prirator.mirage.ui.theme.MirageColors
import com.prirator.mirage.ui.theme.MirageType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@Composable
fun PeopleStep(
    created: Gathering?,
    name: String,
    onName: (String) -> Unit,
    invite: GatheringInvite,
    onInvite: (GatheringInvite) -> Unit,
    onBack: () -> Unit,
    onCreate: suspend () -> Unit,
    onDone: () -> Unit,
) {
    val services = LocalAppServices.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val groups by services.groups.groups.collectAsState()
    val friendships by services.friendships.friendships.collectAsState()
    // `creating` blocks a second launch while `onCreate` is still running and drives the button's
    // loading look; it is reset only in the coroutine's finally block.
    var creating by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // A non-null `created` replaces the whole form, so the share button can use the event's own
    // name and `linkUrl`.
    if (created != null) {
        // Done: the event exists. Share, or done.
        StepFrame(
            title = "Your event is ready",
            onBack = onDone,
            content = {
                Column(Modifier.padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(created.name, style = MirageType.heading, color = MirageColors.textPrimary)
                }
            },
            bottom = {
                GlassButton(
                    title = "Share a link",
                    icon = Icons.Filled.Share,
                    onClick = {
                        Telemetry.log("action", mapOf("action" to "invite_share"))
                        ctx.startActivity(shareInviteIntent(created.name, created.linkUrl))
                    },
                )
                Line("For WhatsApp or any chat. Anyone with the link can join.")
                GlassButton("Done", primary = true, onClick = onDone)
            },
        )
        // Returning here keeps the form frame below from also being emitted in the same
        // composition.
        return
    }

    StepFrame(
        title = "Name it, invite people",
        onBack = onBack,
        content = {
            Column(
                Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                GlassCard(Modifier.fillMaxWidth(), cornerRadius = 16.dp) {
                    // The text field writes straight through `onName`, so `name` reflects the
                    // caller's state and the Create button's enabled check follows it on each
                    // recomposition.
                    GlassTextField(value = name, onValueChange = onName, placeholder = "Name your event") {}
                }
                // Friendships are reduced to their `user` values before reaching the picker,
                // alongside the collected groups.
                PeoplePicker(
                    groups = groups,
                    friends = friendships.friends.map { it.user },
                    selection = invite,
                    onChange = onInvite,
                )
            }
        },
        bottom = {
            error?.let { Line(it, MirageColors.pink) }
            GlassButton(
                title = "Create",
                primary = true,
                loading = creating,
                enabled = name.isNotBlank(),
                onClick = {
                    if (name.isBlank() || creating) return@GlassButton
                    creating = true
                    error = null
                    scope.launch {
                        // Any failure from `onCreate` lands in the handlers below, and `creating`
                        // is cleared whichever way the call ends.
                        try {
                            onCreate()
                        } catch (e: CancellationException) {
                            // Rethrowing cancellation lets the coroutine stop normally instead of
                            // showing it as a create error.
                            throw e
                        } catch (e: Exception) {
                            // The write site passed to `failureText` depends on the current
                            // selection: with groupIds [g1] and no userIds it is Invite, and with
                            // both lists empty it is Other.
                            val hadInvite = invite.groupIds.isNotEmpty() || invite.userIds.isNotEmpty()
                            val message = failureText(e, if (hadInvite) EventWriteSite.Invite else EventWriteSite.Other)
                            error = message
                            // This branch runs only when `failureText` returns exactly this text.
                            // It clears the selection and reloads groups and friendships, so the
                            // picker offers current choices.
                            if (message == "Your crews or friends changed. Pick again.") {
                                onInvite(GatheringInvite(emptyList(), emptyList()))
                                try {
                                    // Groups refresh before friendships, so if the groups refresh
                                    // throws, friendships are not refreshed. The error text is
                                    // then replaced by the single-argument `failureText` result.
                                    services.groups.refresh()
                                    services.friendships.refresh()
                                } catch (e: CancellationException) {
                                    throw e
                                } catch (e: Exception) {
                                    error = failureText(e)
                                }
                            }
                        } finally {
                            // Resetting here on success, failure or cancellation re-enables the
                            // Create button.
                            creating = false
                        }
                    }
                },
            )
        },
    )
}
