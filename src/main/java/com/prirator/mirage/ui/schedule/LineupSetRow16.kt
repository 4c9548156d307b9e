/*
 * Takes the set at index and renders it through SetRow with its stage label shown, using the
 * shared schedule context; index must be within items.
 */
package com.prirator.mirage.ui.schedule

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.prirator.mirage.core.model.FestivalSet

@Composable
private fun lineupSetRow16(scope: LazyItemScope, index: Int, items: List<FestivalSet>, ctx: ScheduleContext, ) {
    val set = items[index]
    SetRow(set = set, ctx = ctx, showStage = true)
}
