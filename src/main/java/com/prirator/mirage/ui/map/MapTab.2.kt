/*
 * Helpers for the map tab that read Compose state values, report whether a selection is held to a
 * callback, set trace visibility from the pack phase, and show a friend's live direction for the
 * festival on screen. The callback gets the current presence when the effect starts and false when
 * it ends.
 */
package com.prirator.mirage.ui.map

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.prirator.mirage.AppServices
import com.prirator.mirage.core.model.FestivalSummary
import com.prirator.mirage.core.model.Pack
import com.prirator.mirage.data.PackStore
import com.prirator.mirage.ui.friends.LiveFriendDirection

private fun readString(state: MutableState<String?>): String? {
    return state.value;
}

// Reports whether a value is currently held, and reports false again once the effect is disposed.
private fun onStateChanged(function: (Boolean) -> Unit, state: MutableState<String?>, scope: DisposableEffectScope): DisposableEffectResult {
    // A non-null string counts as held.
    function(readString(state) != null);
    return scope.onDispose { function(false) };
}

internal fun readTiledMapImage(state: MutableState<TiledMapImage>): TiledMapImage? {
    return state.value;
}

private fun readLabel(state: MutableState<String>): String? {
    return state.value;
}

private fun setTraceShownFor(services: AppServices, phase: PackStore.Phase, hidden: Boolean): Unit {
    // The first argument is true only in the Ended phase, and the second inverts hidden, so
    // hidden=false passes true.
    services.setTraceShown(phase == PackStore.Phase.Ended, !hidden);
    return Unit;
}

// The pack id is only passed on when it belongs to the festival currently shown.
@Composable
private fun friendDirectionPanel(pack: Pack, text: String, state: State<FestivalSummary>, selection: MutableState<String?>) {
    var id: String? = pack.id
    // If the summary read is null, a non-null pack id is compared with null and dropped.
    if (id != readFestivalSummary(state)?.id) {
        id = null;
    }
    // remember keeps one lambda across recompositions, and that lambda passes null to setString
    // for the selection.
    val onDismiss = remember { { setString(selection, null) } }
    LiveFriendDirection(id, text, onDismiss);
}
