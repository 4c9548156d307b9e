/*
 * Click handler that holds a festival summary, a going flag and two MutableState sets. Invoking it
 * passes the scope, both sets, the pack store, the summary's id and the flag to toggleGoing. The
 * flag is fixed when the handler is built, so a changed flag needs a new instance.
 */
package com.prirator.mirage.ui.festivals

import androidx.compose.runtime.MutableState

import com.prirator.mirage.core.model.FestivalSummary
import com.prirator.mirage.data.PackStore

import kotlinx.coroutines.CoroutineScope

internal class ToggleGoing(
    private val f: FestivalSummary,
    private val isGoing: Boolean,
    private val scope: CoroutineScope,
    private val savingIds: MutableState<Set<String>>,
    private val saveFailedIds: MutableState<Set<String>>,
    private val packs: PackStore,
) : () -> Unit {
    override fun invoke() {
        toggleGoing(scope, savingIds, saveFailedIds, packs, f.id, isGoing)
    }
}
