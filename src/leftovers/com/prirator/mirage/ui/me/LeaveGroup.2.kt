/*
 * Leaves a group by passing its id to the group service.
 */
package com.prirator.mirage.ui.me

import com.prirator.mirage.AppServices
import com.prirator.mirage.core.model.Group

suspend fun leaveGroup(services: AppServices, group: Group) {
    services.groups.leave(group.id)
}
