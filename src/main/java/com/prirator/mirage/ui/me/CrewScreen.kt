/*
 * Shows one crew, found by id in the repository's group list, with the current user's own level of
 * sharing and member list, and returns to the previous screen when the crew is no longer in that
 * list. A level pick updates the screen at once and is saved by a background job; each job waits
 * for the one before it, so saves reach the repository in the order the user picked them. The top
 * row is drawn over the scrolling column. The invite button and the menu only set ids on a shared
 * dialog state, which GroupDialogs reads after the Box. Failures from level saves and from leaving
 * show up in the same error text.
 */
package com.prirator.mirage.ui.me

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.prirator.mirage.LocalAppServices
import com.prirator.mirage.core.logic.MeLogic
import com.prirator.mirage.core.model.Level
import com.prirator.mirage.telemetry.Telemetry
import com.prirator.mirage.ui.components.Avatar
import com.prirator.mirage.ui.components.GlassButton
import com.prirator.mirage.ui.components.GlassCard
import com.prirator.mirage.ui.components.LocalBottomBarInset
import com.prirator.mirage.ui.friends.backRowHeight
import com.prirator.mirage.ui.friends.profileBottomPadding
import com.prirator.mirage.ui.glass.DuskBackground
import com.prirator.mirage.ui.glass.GlassStyle
import com.prirator.mirage.ui.glass.mirageGlass
import com.prirator.mirage.ui.theme.MirageColors
import com.prirator.mirage.ui.theme.MirageRadii
import com.prirator.mirage.ui.theme.MirageType
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

/**
 * Crew editor: shows a group's name, its members and the level it sees of you,
 * with invite, rename, report and leave actions.
 */
@Composable
fun CrewScreen(groupId: String, onBack: () -> Unit, onOpenMember: (userId: String) -> Unit) {
    val services = LocalAppServices.current
    val groups by services.groups.groups.collectAsStateWithLifecycle()
    val me by services.session.me.collectAsStateWithLifecycle()
    // The first group whose id matches is used. This lookup runs again each time the groups flow
    // emits, so a rename or a member change appears without extra wiring.
    val group = groups.firstOrNull { it.id == groupId }
    if (group == null) {
        // Keyed on Unit, so onBack runs once while this branch stays composed, not on every
        // recomposition. The background is still drawn so the frame isn't empty, and the early
        // return skips all state and layout below.
        LaunchedEffect(Unit) { onBack() }   // group no longer exists — navigate back
        DuskBackground()
        return
    }
    // Keyed on groupId, so the screen event is logged once per crew shown rather than on every
    // recomposition.
    LaunchedEffect(groupId) { Telemetry.log("screen", mapOf("screen" to "crew")) }
    val scope = rememberCoroutineScope()
    // State for the invite/rename/report/leave dialogs.
    val groupDialogsState = rememberGroupDialogsState()
    var showMenu by remember { mutableStateOf(false) }
    // Keyed on groupId, so an error from one crew does not carry over when the screen is reused
    // for another.
    var actionError by remember(groupId) { mutableStateOf<String?>(null) }
    // Optimistic level: snap immediately, persist in the background; revert on error.
    var selectedLevel by remember(groupId) { mutableStateOf(group.myLevel) }
    // The most recently started level save.
    var levelJob by remember(groupId) { mutableStateOf<Job?>(null) }
    // Runs on first composition and every time the repository's level changes, including when a
    // save succeeds. The repository value overwrites the local pick only while no level save is
    // still running.
    LaunchedEffect(group.myLevel) { if (levelJob?.isActive != true) selectedLevel = group.myLevel }   // external change resyncs
    // The latest repository-confirmed level, read through rememberUpdatedState so a
    // failed background save reverts to the current confirmed value.
    val confirmedLevel by rememberUpdatedState(group.myLevel)
    val bottomBarInset = LocalBottomBarInset.current

    /**
     * Persists `level` in the background: snaps the UI immediately, waits for
     * the previous save to finish, and on failure shows the error and reverts
     * to the confirmed level unless a newer save has started since.
     */
    fun selectLevel(level: Level) {
        selectedLevel = level
        actionError = null
        // Picking A and then B quickly makes B's job join A's job first, so setLevel(A) completes
        // before setLevel(B) starts and the repository ends on B. If A fails after B has started,
        // levelJob is B's job, so A does not revert the screen.
        val previous = levelJob
        levelJob = scope.launch {
            // join returns normally even if the previous job failed or was cancelled, so one
            // failed save does not block later ones.
            previous?.join()
            try {
                services.groups.setLevel(group.id, level)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that when the scope ends with the composition, the
                // save stops quietly instead of being shown as an error.
                throw e
            } catch (e: Exception) {
                // Some exceptions have no message, so toString is the fallback and the error text
                // is never null here.
                actionError = e.message ?: e.toString()
                // Revert only if a newer choice hasn't already superseded this one.
                if (levelJob === coroutineContext.job) {
                    selectedLevel = confirmedLevel
                }
            }
        }
    }

    // The Box stacks the scrolling column under the back/more row. The column's top padding of
    // backRowHeight, after the status bar padding, keeps its content from starting beneath that
    // row.
    Box(modifier = Modifier.fillMaxSize()) {
        DuskBackground()
        // Without a bottom bar inset, pad for the navigation bar instead.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .padding(top = backRowHeight)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(top = 8.dp, bottom = profileBottomPadding + bottomBarInset)
                .then(if (bottomBarInset == 0.dp) Modifier.navigationBarsPadding() else Modifier),
            verticalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(group.name, style = MirageType.title, color = MirageColors.textPrimary)
                // The count comes from the member list's size, so it always matches the rows
                // rendered below.
                Text(MeLogic.memberCountText(group.members.size), style = MirageType.body, color = MirageColors.textSecondary)
            }
            // Only sets inviteGroupId; GroupDialogs, which receives groupDialogsState, is the code
            // that reacts to it.
            GlassButton(title = "Invite", icon = Icons.Filled.QrCode2, true) { groupDialogsState.inviteGroupId = group.id }

            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("What ${group.name} sees of you", style = MirageType.heading, color = MirageColors.textPrimary, modifier = Modifier.padding(start = 4.dp))
                GlassCard(modifier = Modifier.fillMaxWidth(), cornerRadius = MirageRadii.card, padding = 14.dp, false, tag = "crew-screen-level-${group.id}") {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // The picker shows the local selectedLevel, not group.myLevel, which is
                        // what makes a pick appear before the save finishes.
                        LevelPicker(selected = selectedLevel, onSelect = ::selectLevel)
                        // The description also follows selectedLevel, so it changes together with
                        // the picker and reverts with it.
                        Text(
                            MeLogic.levelSharingDescription(selectedLevel),
                            style = MirageType.detail,
                            color = MirageColors.textSecondary,
                            modifier = Modifier.padding(horizontal = 4.dp),
                        )
                        // Shown only while non-null. selectLevel clears it at the start of each
                        // pick, so a new choice hides an old failure.
                        actionError?.let {
                            Text(it, style = MirageType.detail, color = MirageColors.amber, modifier = Modifier.padding(horizontal = 4.dp))
                        }
                    }
                }
            }

            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("Members", style = MirageType.heading, color = MirageColors.textPrimary, modifier = Modifier.padding(start = 4.dp))
                GlassCard(modifier = Modifier.fillMaxWidth(), cornerRadius = MirageRadii.card, padding = 8.dp, false, tag = "crew-screen-members-${group.id}") {
                    Column(modifier = Modifier.fillMaxWidth()) {
                        group.members.forEach { m ->
                            val isMe = m.id == me?.id
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(16.dp))
                                    .then(if (!isMe) Modifier.clickable(role = Role.Button) { onOpenMember(m.id) } else Modifier)
                                    .defaultMinSize(minHeight = 54.dp)
                                    .padding(horizontal = 8.dp, vertical = 6.dp),
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Avatar(name = m.name, photoUrl = m.photoUrl, size = 42.dp)
                                // weight(1f) gives the name whatever width the avatar and chevron
                                // leave, and one line with an ellipsis keeps a long name from
                                // pushing the chevron off the row.
                                Text(
                                    if (isMe) "${m.name} (You)" else m.name,
                                    modifier = Modifier.weight(1f),
                                    style = MirageType.bodySemibold,
                                    color = MirageColors.textPrimary,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                if (!isMe) {
                                    Icon(Icons.Filled.ChevronRight, contentDescription = null, modifier = Modifier.size(20.dp), tint = MirageColors.textSecondary)
                                }
                            }
                        }
                    }
                }
            }
        }

        // Declared after the column inside the Box, so it is drawn above the scrolling content. It
        // uses the same status bar padding so the buttons line up with the space the column
        // leaves.
        Row(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 20.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .mirageGlass(CircleShape, GlassStyle.button, tag = "crew-back")
                    .clickable(role = Role.Button, onClick = onBack),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Filled.ChevronLeft, contentDescription = "Back", modifier = Modifier.size(24.dp), tint = MirageColors.textPrimary)
            }
            Spacer(Modifier.weight(1f))
            // This inner Box anchors the DropdownMenu to the more button, so the menu opens at
            // that button.
            Box {
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .mirageGlass(CircleShape, GlassStyle.button, tag = "crew-more")
                        .clickable(role = Role.Button) { showMenu = true },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Filled.MoreHoriz, contentDescription = "More", modifier = Modifier.size(20.dp), tint = MirageColors.textPrimary)
                }
                // Tapping outside the menu or pressing back closes it. Each item also closes it
                // before setting a dialog id, so the menu and a dialog are never open together.
                DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }, containerColor = MirageColors.plum) {
                    DropdownMenuItem(
                        text = { MiragePlumMenuText("Rename") },
                        onClick = { showMenu = false; groupDialogsState.renameGroupId = group.id },
                    )
                    DropdownMenuItem(
                        text = { MiragePlumMenuText("Report") },
                        onClick = { showMenu = false; groupDialogsState.reportGroupId = group.id },
                    )
                    // Sets confirmLeaveId rather than leaving right away. The actual leave happens
                    // in the onLeave callback passed to GroupDialogs below.
                    DropdownMenuItem(
                        text = { MiragePlumMenuText("Leave Crew", color = MirageColors.medical) },
                        onClick = { showMenu = false; groupDialogsState.confirmLeaveId = group.id },
                    )
                }
            }
        }
    }

    // Placed after the Box, so the dialogs sit above the whole screen. The third argument ignores
    // its input, and the last returns true for any two inputs.
    GroupDialogs(
        state = groupDialogsState,
        groups = groups,
        { _ -> },
        onRename = { g, name -> services.groups.rename(g.id, name) },
        onLeave = { g ->
            try {
                // Returns true after a successful leave. If the repository then removes the crew
                // from its list, the null branch above sends the user back.
                services.groups.leave(g.id)
                true
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed leave reuses the error text shown in the level card and returns false,
                // so its message appears on this screen.
                actionError = e.message ?: e.toString()
                false
            }
        },
        { _, _ -> true },
    )
}
