/*
 * Holds a fixed list of own trace events and, when called as a suspend function, returns
 * OwnPath.segments of them as coordinate polylines.
 */
package com.prirator.mirage.ui.map

import com.prirator.mirage.core.OwnPath
import com.prirator.mirage.core.model.Coordinate
import com.prirator.mirage.core.model.TraceEvent

import kotlinx.coroutines.CoroutineScope

internal class OwnPathSegmentsSource(private val ownEvents: List<TraceEvent>) {
    suspend operator fun invoke(scope: CoroutineScope): List<List<Coordinate>> =
        OwnPath.segments(ownEvents)
}
