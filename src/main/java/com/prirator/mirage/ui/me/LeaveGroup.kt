/*
 * Forwards a request to leave a group to the supplied suspending callback.
 */
package com.prirator.mirage.ui.me

import com.prirator.mirage.core.model.Group

internal suspend fun leaveGroup(
    onLeaveGroup: suspend (Group) -> Boolean,
    group: Group,
) {
    onLeaveGroup(group)
}
