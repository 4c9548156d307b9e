/*
 * Two onboarding screens share one scaffold, CrewColumn, which puts a title, body text and a
 * middle slot in a scrolling area and pins a bottom slot beneath it. JoinCrewScreen holds no
 * state: it shows the caller's error and passes paste, scan, start and later actions to callbacks.
 * CrewJoinedScreen keeps local state for the shown sharing level, the latest save job, the last
 * save error and whether the level dialog is open. Picks in the dialog go through selectLevel,
 * which chains saves in order, and the Open button waits for the last save before calling onOpen.
 */
package com.prirator.mirage.ui.onboarding

import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.prirator.mirage.core.logic.MeLogic
import com.prirator.mirage.core.model.Group
import com.prirator.mirage.core.model.Level
import com.prirator.mirage.data.MirageLink
import com.prirator.mirage.telemetry.Telemetry
import com.prirator.mirage.ui.components.GlassButton
import com.prirator.mirage.ui.components.GlassCard
import com.prirator.mirage.ui.friends.PasteInviteLinkButton
import com.prirator.mirage.ui.me.GroupMemberAvatars
import com.prirator.mirage.ui.me.LevelPicker
import com.prirator.mirage.ui.shell.shareInviteIntent
import com.prirator.mirage.ui.theme.MirageColors
import com.prirator.mirage.ui.theme.MirageType

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

/**
 * Join-crew screen: paste or scan a crew link, start a new crew, or skip.
 */
@Composable
fun JoinCrewScreen(
    error: String?,
    onPasteLink: (MirageLink) -> Unit,
    onScan: () -> Unit,
    onStartCrew: () -> Unit,
    onLater: () -> Unit,
) {
    CrewColumn(
        title = "Join your crew",
        body = "Your friends are probably in one already. Ask one of them for the crew link.",
        middle = {
            GlassCard(Modifier.fillMaxWidth(), 20.dp, 16.dp, false) {
                Text(
                    "Paste link or QR code",
                    color = MirageColors.pearl.copy(alpha = 0.85f),
                    style = MirageType.detail,
                )
            }
            error?.let {
                // Shown only while the caller passes a non-null error; nothing on this screen
                // clears it.
                Text(
                    it,
                    Modifier.fillMaxWidth(),
                    color = MirageColors.amber,
                    textAlign = TextAlign.Center,
                    style = MirageType.detail,
                )
            }
        },
        bottom = {
            PasteInviteLinkButton(onLink = onPasteLink, title = "Paste crew link")
            GlassButton("Scan a friend's QR code", Icons.Filled.QrCodeScanner, onClick = onScan)
            TextLink("Start a new crew", onStartCrew)
            TextLink("Later", onLater)
        },
    )
}

/**
 * Crew-joined screen: shows the crew, lets the user pick how much they share with it, then opens the app.
 */
@Composable
fun CrewJoinedScreen(
    group: Group,
    onSetLevel: suspend (Level) -> Unit,
    onOpen: () -> Unit,
) {
    // Captured here because the share action below needs a Context to start the share activity.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on group.id, so a different group resets the selection to that group's stored level.
    // The LaunchedEffect below also resyncs it when myLevel changes for the same group, for
    // example after a save is reflected back.
    var selectedLevel by remember(group.id) { mutableStateOf(group.myLevel) }
    LaunchedEffect(group.myLevel) { selectedLevel = group.myLevel }
    // Coroutines launched earlier read this, so a revert after a failure uses the stored level at
    // that moment, not the value captured when the save began.
    val savedLevel by rememberUpdatedState(group.myLevel)
    // Newest save job. Each new save joins it first, and Open waits on it.
    var levelJob by remember { mutableStateOf<Job?>(null) }
    var levelError by remember { mutableStateOf<String?>(null) }
    // While true, the level dialog at the end of this function is drawn and the inline error below
    // the cards is hidden.
    var showingLevelSheet by remember { mutableStateOf(false) }

    // Saves run one after another; a failed save reverts the selection unless a newer save has started.
    fun selectLevel(level: Level) {
        // Optimistic update: the card and picker show the new level at once, before onSetLevel
        // finishes.
        selectedLevel = level
        levelError = null
        // Read before reassigning so the new job can wait on it. Picking A then B makes job B join
        // job A, so onSetLevel sees A, then B.
        val previous = levelJob
        levelJob = scope.launch {
            // The previous job catches its own exceptions, so join returns normally after that
            // save has failed.
            previous?.join()
            try {
                onSetLevel(level)
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the scope, as when the screen leaves composition,
                // stops the chain and is not shown as a save error.
                throw e
            } catch (e: Exception) {
                // Falls back to toString when the exception has no message, so the error text is
                // never null here.
                levelError = e.message ?: e.toString()
                // Only the newest save reverts. If A fails after B has started, levelJob is B, and
                // the selection stays on B.
                if (levelJob == coroutineContext.job) {
                    selectedLevel = savedLevel
                }
            }
        }
    }

    CrewColumn(
        title = "You are in ${group.name}",
        body = "They see you on the grounds from the moment a festival opens.",
        middle = {
            GlassCard(Modifier.fillMaxWidth(), 26.dp, 18.dp, false) {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The crew name stays on one line, shrinking in steps from the heading size
                    // down to 60% of it, and is ellipsized if it still does not fit.
                    Text(
                        group.name,
                        color = MirageColors.textPrimary,
                        autoSize = TextAutoSize.StepBased(
                            minFontSize = MirageType.heading.fontSize * 0.6f,
                            maxFontSize = MirageType.heading.fontSize,
                        ),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MirageType.heading,
                    )
                    GroupMemberAvatars(group.members)
                    // Member names joined with commas. An empty member list gives empty text.
                    Text(
                        group.members.joinToString(", ") { it.name },
                        color = MirageColors.textSecondary,
                        style = MirageType.detail,
                    )
                }
            }
            // Tapping the row opens the level picker.
            GlassCard(
                Modifier.fillMaxWidth().clickable(role = Role.Button) { showingLevelSheet = true },
                18.dp,
                14.dp,
                false,
            ) {
                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("SHARING WITH THIS CREW", color = MirageColors.textSecondary, style = explainerCapStyle)
                    Row(
                        Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            // Shows selectedLevel rather than group.myLevel, so a pending save is
                            // already reflected.
                            Text(MeLogic.levelTitle(selectedLevel), color = MirageColors.textPrimary, style = MirageType.bodySemibold)
                        }
                        Text("Change", color = MirageColors.aqua, style = MirageType.bodyMedium)
                    }
                }
            }
            if (!showingLevelSheet) {
                // Hidden while the dialog is open, because the dialog shows the same error itself
                // and it would otherwise appear twice.
                levelError?.let {
                    Text(
                        it,
                        Modifier.fillMaxWidth(),
                        color = MirageColors.amber,
                        textAlign = TextAlign.Center,
                        style = MirageType.detail,
                    )
                }
            }
        },
        bottom = {
            GlassButton(
                title = "Open Mirage",
                primary = true,
                onClick = {
                    scope.launch {
                        // Opens only after the last chosen level is saved or has failed. A failure
                        // is caught inside the job, so onOpen still runs.
                        levelJob?.join()
                        onOpen()
                    }
                },
            )
            TextLink("Bring a friend: share the crew link") {
                // Logged before the share activity is started.
                Telemetry.log("action", mapOf("action" to "invite_share"))
                context.startActivity(
                    shareInviteIntent("Join ${group.name} on Mirage", group.inviteUrl),
                )
            }
        },
    )

    // Drawn outside CrewColumn so it overlays the whole screen. Turning off the platform default
    // width lets the card span the screen minus 16dp on each side.
    if (showingLevelSheet) {
        Dialog(
            onDismissRequest = { showingLevelSheet = false },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            GlassCard(Modifier.fillMaxWidth().padding(horizontal = 16.dp), 28.dp, 16.dp, false) {
                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    Text("Sharing with ${group.name}", color = MirageColors.textPrimary, style = MirageType.heading)
                    // Each tap starts a save through selectLevel. The dialog stays open until Done
                    // or a dismiss.
                    LevelPicker(selected = selectedLevel, onSelect = ::selectLevel)
                    // Follows selectedLevel, so the description changes with the tap, before the
                    // save completes.
                    Text(
                        MeLogic.levelSharingDescription(selectedLevel),
                        Modifier.padding(horizontal = 4.dp),
                        color = MirageColors.pearl.copy(alpha = 0.84f),
                        style = MirageType.detail,
                    )
                    levelError?.let { Text(it, color = MirageColors.amber, style = MirageType.detail) }
                    GlassButton("Done", primary = true) { showingLevelSheet = false }
                }
            }
        }
    }
}

/**
 * The outer column fills the screen inside the status and navigation bars. The upper column takes
 * all remaining height through weight(1f) and scrolls, so long middle content scrolls while the
 * bottom actions stay visible.
 */
@Composable
private fun CrewColumn(
    title: String,
    body: String,
    middle: @Composable () -> Unit,
    bottom: @Composable () -> Unit,
) {
    Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Top gap before the title inside the scroll area, so it scrolls away with the
            // content.
            Spacer(Modifier.height(40.dp))
            Text(title, color = MirageColors.textPrimary, style = MirageType.title)
            Text(body, color = MirageColors.textSecondary, style = MirageType.body)
            middle()
        }
        // Sits outside the scrolling column and keeps its own padding, so buttons passed in bottom
        // are never scrolled off.
        Column(
            Modifier.padding(start = 24.dp, top = 12.dp, end = 24.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            bottom()
        }
    }
}
