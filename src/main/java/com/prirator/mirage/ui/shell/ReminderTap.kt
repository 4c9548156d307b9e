/*
 * Maps a set-reminder push target to one of four tap outcomes. It first picks which festival's
 * data to read: the tabs' pack for the same festival, otherwise the held map. It then builds a
 * ScheduleIndex over that pack and schedule and resolves the set through it. The outcomes carry
 * only ids and routes, so the caller decides how to act on them.
 */
package com.prirator.mirage.ui.shell

import com.prirator.mirage.core.logic.ScheduleIndex
import com.prirator.mirage.data.PackPair
import com.prirator.mirage.push.PushTarget
import com.prirator.mirage.ui.schedule.ScheduleRoute

/**
 * Where tapping a set reminder's push leads. A reminder for another festival than the one on the
 * tabs opens its route under that held festival; one for the current festival opens the set's
 * placed stage, or else its set screen. Nothing when the festival's data isn't available.
 */
sealed interface ReminderTap {
    data class SetScreen(val route: ScheduleRoute) : ReminderTap
    data class Stage(val stageId: String) : ReminderTap
    data class HeldFestival(val festivalId: String, val route: ScheduleRoute) : ReminderTap
    data object Nothing : ReminderTap

    companion object {
        fun of(target: PushTarget.SetReminder, onTabs: PackPair?, held: Map<String, PackPair>): ReminderTap {
            val sameFestival = onTabs?.pack?.id == target.festivalId
            val labels = (if (sameFestival) onTabs else held[target.festivalId]) ?: return Nothing
            val index = ScheduleIndex(labels.pack, labels.schedule)
            val set = index.setOrAct(target.setId)
            // Falls back to a route by the raw set id when the set can't be resolved.
            val route = set?.let { ScheduleRoute.forSet(it, index) } ?: ScheduleRoute.SetRoute(target.setId)
            // Reminders for another festival never resolve a stage; they carry only the route,
            // whether built from the resolved set or from the raw id.
            return if (!sameFestival) HeldFestival(target.festivalId, route)
            else {
                // The set from setOrAct must also be in setsById before its placed stage is looked
                // up. Otherwise, or when it has no placed stage, the set screen opens with the
                // route built above.
                val validSet = set?.takeIf { index.setsById.containsKey(it.id) }
                val stage = validSet?.let { index.placedStage(it) }
                if (stage != null) Stage(stage.id) else SetScreen(route)
            }
        }
    }
}
