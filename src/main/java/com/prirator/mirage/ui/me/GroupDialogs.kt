/*
 * The crew dialogs driven by GroupDialogsState: each opens while its id is set, acts on the group
 * with that id and clears the id when it closes. The actions themselves are the caller's.
 */
package com.prirator.mirage.ui.me

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.prirator.mirage.core.model.Group
import com.prirator.mirage.core.model.Level
import com.prirator.mirage.core.model.ReportKind
import com.prirator.mirage.ui.components.InviteQr
import com.prirator.mirage.ui.friends.ReportSheet
import com.prirator.mirage.ui.theme.MirageColors
import com.prirator.mirage.ui.theme.MirageType
import kotlinx.coroutines.launch

/**
 * Draws one dialog for each id field of GroupDialogsState that is set, looking the id up in the
 * current groups list. Closing a dialog clears its field, which removes the dialog on the next
 * recomposition. The crew actions are suspend calls launched in this composable's scope, so they
 * are cancelled if it leaves composition. Creating and renaming go through NameDialog, leaving and
 * level changes through alert dialogs, and reporting through ReportSheet. The fields are
 * independent of each other, so more than one dialog can be up at once.
 */
@Composable
fun GroupDialogs(
    state: GroupDialogsState,
    groups: List<Group>,
    onCreate: suspend (name: String) -> Unit,
    onRename: suspend (Group, String) -> Unit,
    onLeave: suspend (Group) -> Boolean,
    onSetLevel: suspend (Group, Level) -> Boolean,
) {
    val scope = rememberCoroutineScope()
    // A set id whose group is no longer in groups draws nothing, and the id stays set.
    fun group(id: String?) = groups.firstOrNull { it.id == id }

    group(state.inviteGroupId)?.let { g ->
        AlertDialog(
            onDismissRequest = { state.inviteGroupId = null },
            title = { Text("Invite to ${g.name}") },
            text = { InviteQr(g.inviteUrl) },
            confirmButton = { TextButton(onClick = { state.inviteGroupId = null }) { Text("Done") } },
        )
    }
    if (state.showNewGroup) {
        // NameDialog closes itself right after confirming, so the dialog is already gone while
        // onCreate runs.
        NameDialog("New crew", "", "Create", onDismiss = { state.showNewGroup = false }) { name ->
            scope.launch { onCreate(name) }
        }
    }
    // The field is prefilled with the crew's current name, and the confirmed name goes through
    // renameGroup.
    group(state.renameGroupId)?.let { g ->
        NameDialog("Rename crew", g.name, "Save", onDismiss = { state.renameGroupId = null }) { name ->
            scope.launch { renameGroup(onRename, g, name) }
        }
    }
    // The id is cleared before leaving starts, so the dialog closes whatever leaveGroup ends up
    // doing.
    group(state.confirmLeaveId)?.let { g ->
        AlertDialog(
            onDismissRequest = { state.confirmLeaveId = null },
            title = { Text("Leave ${g.name}?") },
            text = { Text("You stop seeing this crew and it stops seeing you.") },
            confirmButton = {
                TextButton(onClick = {
                    state.confirmLeaveId = null
                    scope.launch { leaveGroup(onLeave, g) }
                }) { Text("Leave", color = MirageColors.medical) }
            },
            dismissButton = { TextButton(onClick = { state.confirmLeaveId = null }) { Text("Cancel") } },
        )
    }
    // Uses the raw id instead of group(), so the report sheet opens even if the crew has dropped
    // out of groups.
    state.reportGroupId?.let { id ->
        ReportSheet(ReportKind.crew, id) { state.reportGroupId = null }
    }
    // Picking a level keeps this dialog open until onSetLevel returns true, and a false result
    // leaves it up. The ring follows g.myLevel, so it moves only once groups carries the new
    // level.
    group(state.levelGroupId)?.let { g ->
        AlertDialog(
            onDismissRequest = { state.levelGroupId = null },
            title = { Text("Sharing with ${g.name}") },
            text = {
                LevelPicker(g.myLevel) { level ->
                    scope.launch { if (onSetLevel(g, level)) state.levelGroupId = null }
                }
            },
            confirmButton = { TextButton(onClick = { state.levelGroupId = null }) { Text("Done") } },
        )
    }
}

/** A one-field dialog for a crew name; blank names can't be confirmed. */
@Composable
private fun NameDialog(title: String, initial: String, confirm: String, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    // Keyed on initial, so opening rename for another crew resets the text instead of keeping the
    // last entry.
    var name by remember(initial) { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The text is kept exactly as typed, and the confirm button trims it before
                // handing it over.
                OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), singleLine = true)
            }
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(name.trim()); onDismiss() }, enabled = name.isNotBlank()) { Text(confirm) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/** Menu item text on the plum dropdown. */
@Composable
fun MiragePlumMenuText(text: String, color: Color = MirageColors.textPrimary) {
    // Every menu item uses the same type style. The color defaults to primary text, so callers
    // pass one only to set an item apart.
    Text(text, style = MirageType.bodyMedium, color = color)
}
