/*
 * Animates the lineup list so the item at the target index is shown.
 */
package com.prirator.mirage.ui.schedule

import androidx.compose.foundation.lazy.LazyListState

private suspend fun scrollLineupToTarget(listState: LazyListState, target: Int) {
  listState.animateScrollToItem(target)
}
