/*
 * On each emitted map of string sets, asks reminders to replan with reason Save, and never reads
 * the map itself.
 */
package com.prirator.mirage

import com.prirator.mirage.reminders.PlanReason

import kotlinx.coroutines.flow.FlowCollector

class SavePlanCollector(private val services: AppServices) : FlowCollector<Map<String, Set<String>>> {
    override suspend fun emit(value: Map<String, Set<String>>) { services.reminders.plan(PlanReason.Save) }
}
