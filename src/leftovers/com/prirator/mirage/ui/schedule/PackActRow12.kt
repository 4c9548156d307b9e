/*
 * Renders row i of an Act list as an unhighlighted SetRow, using the set indexed under the act's
 * id, or one built by asSet if none is indexed.
 */
package com.prirator.mirage.ui.schedule

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.prirator.mirage.core.logic.asSet
import com.prirator.mirage.core.model.Act

private class PackActRow12(
    private val items: List<Act>,
    private val ctx: ScheduleContext,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val act = items[i]
        // Acts with no indexed set still get a row.
        val set = ctx.index.setsById[act.id] ?: asSet(act)
        SetRow(set, ctx, highlighted = false)
    }
}
