/*
 * Sets a group's membership level by passing the group's id and the level to the app's group
 * service.
 */
package com.prirator.mirage.ui.me

import com.prirator.mirage.AppServices
import com.prirator.mirage.core.model.Group
import com.prirator.mirage.core.model.Level

suspend fun setGroupLevel(services: AppServices, group: Group, level: Level) {
    services.groups.setLevel(group.id, level)
}
