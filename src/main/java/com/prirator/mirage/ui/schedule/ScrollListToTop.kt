/*
 * Suspends until the list finishes its animated scroll back to index 0.
 */
package com.prirator.mirage.ui.schedule

import androidx.compose.foundation.lazy.LazyListState

private suspend fun scrollListToTop(state: LazyListState, ) {
    state.animateScrollToItem(index = 0)
}
