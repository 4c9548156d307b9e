/*
 * Notifies the location service that events changed on each emitted set, without reading the set.
 */
package com.prirator.mirage

import kotlinx.coroutines.flow.FlowCollector

class EventsChangedCollector(private val services: AppServices) : FlowCollector<Set<String>> {
    override suspend fun emit(value: Set<String>) { services.location.eventsChanged() }
}
