/*
 * Renders one now-and-next card by taking the StageNowNext at index and handing it, with the
 * shared schedule context, to NowNextStageCard.
 */
package com.prirator.mirage.ui.schedule

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.prirator.mirage.core.logic.StageNowNext

@Composable
private fun nowStageCard4(scope: LazyItemScope, index: Int, items: List<StageNowNext>, ctx: ScheduleContext, ) {
    val next = items[index]
    NowNextStageCard(next = next, context = ctx)
}
