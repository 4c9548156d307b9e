/*
 * Turns a stream of position maps into a findability flag for one user, emitting once for every
 * upstream map with no deduplication.
 */
package com.prirator.mirage.ui.friends

import com.prirator.mirage.core.model.FriendPosition
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * For each map of positions from [source], emits whether the entry for
 * [userId] exists and has a coordinate.
 */
class FindableFlow(
    private val source: Flow<Map<String, FriendPosition>>,
    private val userId: String,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // A missing entry and a null coordinate both yield false.
        source.collect { positions -> collector.emit(positions[userId]?.coordinate != null) }
    }
}
