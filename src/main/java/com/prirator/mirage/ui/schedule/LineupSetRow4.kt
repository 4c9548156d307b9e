/*
 * Draws one lineup row: the set found at index goes to SetRow together with ctx, and the stage is
 * always displayed.
 */
package com.prirator.mirage.ui.schedule

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.prirator.mirage.core.model.FestivalSet

@Composable
private fun lineupSetRow4(scope: LazyItemScope, index: Int, items: List<FestivalSet>, ctx: ScheduleContext, ) {
    val set = items[index]
    SetRow(set = set, ctx = ctx, showStage = true)
}
