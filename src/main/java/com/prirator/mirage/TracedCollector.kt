/*
 * Pushes each emitted set of strings straight into the packs service as its traced set.
 */
package com.prirator.mirage

import kotlinx.coroutines.flow.FlowCollector

class TracedCollector(private val services: AppServices) : FlowCollector<Set<String>> {
    override suspend fun emit(value: Set<String>) { services.packs.setTraced(value) }
}
