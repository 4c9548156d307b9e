/*
 * Splits each gathering list into open and former sets, pushes both to the packs service, then
 * starts one background pack refresh per open gathering.
 */
package com.prirator.mirage

import com.prirator.mirage.core.model.EndedBy
import com.prirator.mirage.core.model.Gathering

import java.time.Instant

import kotlinx.coroutines.flow.FlowCollector

class GatheringsCollector(private val services: AppServices) : FlowCollector<List<Gathering>> {
    override suspend fun emit(value: List<Gathering>) {
        val open = value.filter { it.isOpen }
        val rows = with(services) { open.map { it.row() } }
        // Only gatherings whose membership has a switch state are included
        val switchStates = buildMap { for (g in open) g.me?.switchState?.let { put(g.id, it) } }
        services.packs.setGatherings(rows, switchStates)
        // Gatherings whose membership ended by removal are left out of the former set.
        val formerValues = value.filter { !it.isOpen && it.me?.endedBy != EndedBy.removed }
        // End time falls back from the member's value to the gathering's, then to now.
        val formerGatherings = buildMap { for (g in formerValues) put(g.id, g.me?.endedAt ?: g.endedAt ?: Instant.now()) }
        services.packs.setFormerGatherings(formerGatherings)
        for (g in open) launchRecorded(services.scope, services._lastError) { services.refreshPacks(g) }
    }
}
