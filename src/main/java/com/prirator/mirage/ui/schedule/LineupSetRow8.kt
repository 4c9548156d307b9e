/*
 * Picks items[index] and renders it as a SetRow with the stage visible and ctx passed through; an
 * out-of-range index throws.
 */
package com.prirator.mirage.ui.schedule

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.prirator.mirage.core.model.FestivalSet

@Composable
private fun lineupSetRow8(scope: LazyItemScope, index: Int, items: List<FestivalSet>, ctx: ScheduleContext, ) {
    val set = items[index]
    SetRow(set = set, ctx = ctx, showStage = true)
}
