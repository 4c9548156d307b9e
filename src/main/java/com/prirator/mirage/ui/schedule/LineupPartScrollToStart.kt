/*
 * Animates the lineup list back to its first item, index 0.
 */
package com.prirator.mirage.ui.schedule

import androidx.compose.foundation.lazy.LazyListState

private suspend fun scrollLineupToStart(listState: LazyListState) {
  listState.animateScrollToItem(0)
}
