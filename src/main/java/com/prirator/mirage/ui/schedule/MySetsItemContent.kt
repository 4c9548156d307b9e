/*
 * Captures the entries and schedule context so the lazy list only needs to pass an index. Each
 * call emits a full-width column with 8 dp spacing for the entry at that index.
 */
package com.prirator.mirage.ui.schedule

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prirator.mirage.core.logic.MySetsEntry
import com.prirator.mirage.core.logic.MySetsLogic

/** The item body: time-gap divider, overlap marker, then the set row — a lazy list `items` adapter. */
internal class MySetsItemContent(
    private val items: List<Any?>,
    private val ctx: ScheduleContext,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The cast throws if the item at this index is not a MySetsEntry.
        val e = items[i] as MySetsEntry
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Each connector appears only when its value is non-null; with both null, the set row
            // is the only child.
            e.gapBefore?.let { MySetsGapConnector(it) }
            e.overlapBeforeMinutes?.let { MySetsOverlapConnector(it) }
            // An empty overlaps list becomes a null overlapLine, so overlapLine is only called
            // with at least one overlap.
            SetRow(e.set, ctx, overlapLine = e.overlaps.takeIf { it.isNotEmpty() }?.let(MySetsLogic::overlapLine))
        }
    }
}
