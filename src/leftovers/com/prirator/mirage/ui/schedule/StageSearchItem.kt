/*
 * Draws one stage search row for the hit at a given index, handing every row the same
 * ScheduleContext held here.
 */
package com.prirator.mirage.ui.schedule

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.prirator.mirage.core.logic.StageSearchHit

class StageSearchItem(
    private val items: List<StageSearchHit>,
    private val ctx: ScheduleContext,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        StageSearchRow(items[i], ctx)
    }
}
