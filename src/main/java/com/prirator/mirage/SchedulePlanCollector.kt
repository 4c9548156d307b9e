/*
 * Turns every pack-map emission into a reminder replan tagged Schedule, ignoring the map, so
 * replanning runs once per emission whether or not anything differs.
 */
package com.prirator.mirage

import com.prirator.mirage.data.PackPair
import com.prirator.mirage.reminders.PlanReason

import kotlinx.coroutines.flow.FlowCollector

class SchedulePlanCollector(private val services: AppServices) : FlowCollector<Map<String, PackPair>> {
    override suspend fun emit(value: Map<String, PackPair>) { services.reminders.plan(PlanReason.Schedule) }
}
