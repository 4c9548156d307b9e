/*
 * Renders the FestivalSet at position i of its list as a highlighted SetRow with the shared
 * ScheduleContext; an index outside the list throws on lookup.
 */
package com.prirator.mirage.ui.schedule

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.prirator.mirage.core.model.FestivalSet

private class PackSetRow8(
    private val items: List<FestivalSet>,
    private val ctx: ScheduleContext,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val set = items[i]
        SetRow(set, ctx, highlighted = true)
    }
}
