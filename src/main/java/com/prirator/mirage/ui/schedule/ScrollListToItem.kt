/*
 * Suspends while the list animates its scroll to the item at target.
 */
package com.prirator.mirage.ui.schedule

import androidx.compose.foundation.lazy.LazyListState

private suspend fun scrollListToItem(state: LazyListState, target: Int, ) {
    state.animateScrollToItem(index = target)
}
