/*
 * Builds one stage's now/next card by reading the current, next and primary sets from a
 * StageNowNext and looking up the primary set's first artist and the current set's span in the
 * context's index. It then wraps them in a full-width glass card whose identifier includes the
 * stage id.
 */
package com.prirator.mirage.ui.schedule

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prirator.mirage.core.logic.StageNowNext
import com.prirator.mirage.ui.components.GlassCard

// Card showing the set playing now and the set coming next on one stage.
@Composable
fun NowNextStageCard(next: StageNowNext, context: ScheduleContext) {
    val index  = context.index
    val nowSet = next.nowSet
    val nextSet = next.nextSet
    val primary = next.primarySet
    // Cached on the primary set's id and the index, so the lookup reruns only when either changes.
    // It is null when there is no primary set or that set has no artists.
    val artist = remember(primary?.id, index) {
        primary?.let { index.artists(it).firstOrNull() }
    }
    // Null when nothing plays now. Unlike the artist, this is recomputed on every recomposition.
    val span = nowSet?.let { index.span(it.id) }
    GlassCard(
        modifier = Modifier.fillMaxWidth(),
        cornerRadius = 26.dp,
        padding = 18.dp,
        flowStyle = false,
        identifier = "now_next_${next.stage.id}",
    ) {
        // The card body is drawn from the values gathered above.
        NowNextStageCardLambda2(primary, context, nowSet, span, nextSet, next, artist, index)
    }
}
