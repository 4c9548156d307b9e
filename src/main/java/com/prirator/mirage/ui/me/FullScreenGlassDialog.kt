/*
 * Hosts a screen over the shell in a full-screen dialog on the dusk background. Back or the
 * caller's close button calls onDismiss; the content pads itself for the system bars.
 */
package com.prirator.mirage.ui.me

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.prirator.mirage.ui.glass.DuskBackground

@Composable
fun FullScreenGlassDialog(onDismiss: () -> Unit, content: @Composable () -> Unit) {
    // decorFitsSystemWindows = false draws behind the system bars, as in RequiredUpdate.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        Box(Modifier.fillMaxSize()) {
            DuskBackground()
            content()
        }
    }
}
