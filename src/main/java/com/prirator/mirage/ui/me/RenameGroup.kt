/*
 * Hands a group and its new name to the supplied suspending rename callback.
 */
package com.prirator.mirage.ui.me

import com.prirator.mirage.core.model.Group

internal suspend fun renameGroup(
    onRenameGroup: suspend (Group, String) -> Unit,
    group: Group,
    newName: String,
) {
    onRenameGroup(group, newName)
}
