/*
 * Renders a tappable save heart for one set and reports failed saves in a snackbar pinned to the
 * bottom of the window. Data moves in one direction: the saved map is collected from the app
 * services, the toggle callback changes that map and compares the write error before and after,
 * and a failure counter keys an effect that shows the message. The popup that hosts the snackbar
 * exists only while a snackbar is active.
 */
package com.prirator.mirage.ui.schedule

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import com.prirator.mirage.LocalAppServices
import com.prirator.mirage.ui.theme.MirageColors

/**
 * Heart-save icon button: a filled pink heart when the set is saved, an outlined heart when not.
 * Tapping it toggles the save via `savedSets`; the filled state is reactive off `savedSets.saved`.
 * A write that fails changes `savedSets.writeError`, which is surfaced as a snackbar shown in a
 * [Popup] placed at the bottom of the window.
 */
@Composable
fun SaveHeart(
    festivalId: String,
    setId: String,
    modifier: Modifier = Modifier,
) {
    val savedSets = LocalAppServices.current.savedSets
    val saved by savedSets.saved.collectAsState()
    // A festival with no entry in the map counts as not saved, so its sets show the outlined
    // heart.
    val isSaved = saved[festivalId]?.contains(setId) ?: false
    val snackbarHostState = remember { SnackbarHostState() }
    // Bumped on each failed write so the `LaunchedEffect` below gets a fresh key and re-runs.
    val writeFailures = remember { mutableIntStateOf(0) }
    // Keyed on the service, festival and set id, so the callback is rebuilt when any of them
    // changes and never toggles an outdated set.
    val onToggle = remember(savedSets, festivalId, setId) {
        {
            // Capture the error identity before the toggle so a second, distinct failure still shows.
            val before = savedSets.writeError.value
            savedSets.toggle(festivalId, setId)
            val after = savedSets.writeError.value
            // The check compares references, so an unchanged error object or a cleared one does
            // not count as a failure. For example, E1 before and E1 after leaves the counter
            // alone, while E1 before and E2 after raises it by one.
            if (after != null && after !== before) writeFailures.intValue += 1
        }
    }
    IconButton(onClick = onToggle, modifier = modifier) {
        Icon(
            imageVector = if (isSaved) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder,
            contentDescription = if (isSaved) "Saved" else "Save",
            tint = if (isSaved) MirageColors.pink else MirageColors.textSecondary,
            modifier = Modifier.size(22.dp),
        )
    }
    LaunchedEffect(writeFailures.intValue) {
        // At zero, on first composition, no message is shown.
        if (writeFailures.intValue > 0) {
            // The call suspends until the snackbar is dismissed. A new failure changes the effect
            // key, which cancels this call and starts a fresh one.
            snackbarHostState.showSnackbar("Couldn't save on this phone. Try again.")
        }
    }
    // Shown in a Popup positioned by WindowBottom while a snackbar is active.
    if (snackbarHostState.currentSnackbarData != null) {
        // Placing the host in a Popup lets the snackbar sit over the window rather than inside the
        // button's own layout.
        Popup(popupPositionProvider = WindowBottom) {
            SnackbarHost(
                hostState = snackbarHostState,
                modifier = Modifier.padding(16.dp),
            )
        }
    }
}
