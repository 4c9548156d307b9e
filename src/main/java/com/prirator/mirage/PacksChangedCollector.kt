/*
 * Ignores the contents of each emitted pack map and tells the location service that packs changed
 * on every emission.
 */
package com.prirator.mirage

import com.prirator.mirage.data.PackPair

import kotlinx.coroutines.flow.FlowCollector

class PacksChangedCollector(private val services: AppServices) : FlowCollector<Map<String, PackPair>> {
    override suspend fun emit(value: Map<String, PackPair>) { services.location.packsChanged() }
}
