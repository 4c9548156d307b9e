/*
 * Fills the screen with the dusk backdrop and a centred empty state that explains the person is
 * gone and offers a single Close button wired to onClose.
 */
package com.prirator.mirage.ui.friends

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonOff
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prirator.mirage.ui.components.EmptyState
import com.prirator.mirage.ui.components.GlassButton
import com.prirator.mirage.ui.glass.DuskBackground

/** Shown in place of a profile whose person is no longer among your friends or crews. */
@Composable
fun FriendMissingView(onClose: () -> Unit) {
    // The backdrop is drawn first so the empty state box sits on top of it.
    DuskBackground()
    Box(Modifier.fillMaxSize().padding(20.dp), contentAlignment = Alignment.Center) {
        EmptyState(
            icon = Icons.Filled.PersonOff,
            title = "Not here anymore",
            detail = "This person isn't among your friends or crews now.",
        ) {
            // Close is the only action here; the caller decides what closing leads back to.
            GlassButton("Close", onClick = onClose)
        }
    }
}
