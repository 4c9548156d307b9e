/*
 * Cold flow that, on each collection, subscribes to the source map flow and re-emits its non-empty
 * keys through NonEmptyKeysCollector.
 */
package com.prirator.mirage

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class NonEmptyKeysFlow(private val flow: Flow<Map<String, List<*>>>) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        flow.collect(NonEmptyKeysCollector(collector))
    }
}
