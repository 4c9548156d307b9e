/*
 * Wraps a downstream key-set collector, dropping map entries whose lists are empty and emitting
 * only the remaining keys.
 */
package com.prirator.mirage

import kotlinx.coroutines.flow.FlowCollector

internal class NonEmptyKeysCollector(private val collector: FlowCollector<Set<String>>) :
    FlowCollector<Map<String, List<*>>> {
    override suspend fun emit(value: Map<String, List<*>>) {
        val nonEmpty = value.filterValues { it.isNotEmpty() }
        collector.emit(nonEmpty.keys)
    }
}
