/*
 * Sets a group's level by passing the group's id and the level to services.groups.setLevel.
 */
package com.prirator.mirage.ui.onboarding

import com.prirator.mirage.AppServices
import com.prirator.mirage.core.model.Group
import com.prirator.mirage.core.model.Level

internal suspend fun applyGroupLevel(services: AppServices, group: Group, level: Level) =
  services.groups.setLevel(group.id, level)
