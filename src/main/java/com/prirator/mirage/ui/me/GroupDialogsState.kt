/*
 * Tracks which group dialogs are open as Compose snapshot state, so composables that read a field
 * recompose when it changes. Each nullable id names the group its dialog acts on, and null means
 * that dialog is closed. The Saver lets the whole set survive recreation.
 */
package com.prirator.mirage.ui.me

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue

class GroupDialogsState(
    inviteGroupId: String?,
    showNewGroup: Boolean,
    renameGroupId: String?,
    confirmLeaveId: String?,
    reportGroupId: String? = null,
    levelGroupId: String? = null,
) {
    /** Group whose invite dialog is open, if any. */
    var inviteGroupId by mutableStateOf(inviteGroupId)

    /**
     * Whether the new-group dialog is open; it acts on no existing group, so it is a flag rather
     * than an id.
     */
    var showNewGroup by mutableStateOf(showNewGroup)

    /** Group whose rename dialog is open, if any. */
    var renameGroupId by mutableStateOf(renameGroupId)

    /** Group whose leave-confirmation dialog is open, if any. */
    var confirmLeaveId by mutableStateOf(confirmLeaveId)

    /** Group whose report dialog is open, if any. */
    var reportGroupId by mutableStateOf(reportGroupId)

    /** Group whose level dialog is open, if any. */
    var levelGroupId by mutableStateOf(levelGroupId)

    companion object {
        // Restore reads by position, so the save list must keep the constructor's argument order.
        val Saver: Saver<GroupDialogsState, Any> = listSaver<GroupDialogsState, Any?>(
            save = {
                listOf(
                    it.inviteGroupId, it.showNewGroup,
                    it.renameGroupId, it.confirmLeaveId,
                    it.reportGroupId, it.levelGroupId,
                )
            },
            restore = {
                GroupDialogsState(
                    it[0] as String?, it[1] as Boolean, it[2] as String?,
                    it[3] as String?, it[4] as String?, it[5] as String?,
                )
            },
        )
    }
}

/** A [GroupDialogsState] with every dialog closed, kept across recreation. */
@Composable
fun rememberGroupDialogsState(): GroupDialogsState =
    rememberSaveable(saver = GroupDialogsState.Saver) { GroupDialogsState(null, false, null, null) }
