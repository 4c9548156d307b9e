/*
 * Shows a full-screen update gate that the user cannot dismiss, and reports update-check waits to
 * the app's update controller. RequiredUpdate hosts the content in a dialog and sets light
 * system-bar icons. RequiredUpdateContent lays out the message card and an Update button; the
 * button opens the requirement's destination and calls onOpenFailed when no app can handle it.
 * UpdateWait copies a boolean into the controller under a key and resets it to false when the
 * effect is disposed.
 */
package com.prirator.mirage.ui.shell

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import com.prirator.mirage.LocalAppServices
import com.prirator.mirage.core.Requirement
import com.prirator.mirage.ui.components.GlassButton
import com.prirator.mirage.ui.components.GlassCard
import com.prirator.mirage.ui.glass.DuskBackground
import com.prirator.mirage.ui.theme.MirageColors
import com.prirator.mirage.ui.theme.MirageType

/** Full-screen, non-dismissable required-update gate. */
@Composable
fun RequiredUpdate(requirement: Requirement, onOpenFailed: () -> Unit) {
    // With an empty dismiss callback and back and outside dismissal turned off, the dialog goes
    // away only when the caller stops composing it. decorFitsSystemWindows = false draws behind
    // the system bars, which is why the content applies safeDrawingPadding.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        // Use light status / nav bar icons over the dusk background.
        val view = LocalView.current
        SideEffect {
            // The cast relies on the dialog content view's parent being a DialogWindowProvider.
            // Setting both flags to false gives light icons, and SideEffect reapplies them after
            // every successful recomposition.
            WindowCompat.getInsetsController((view.parent as DialogWindowProvider).window, view).apply {
                isAppearanceLightStatusBars = false
                isAppearanceLightNavigationBars = false
            }
        }
        RequiredUpdateContent(requirement, onOpenFailed)
    }
}

@Composable
private fun RequiredUpdateContent(requirement: Requirement, onOpenFailed: () -> Unit) {
    val context = LocalContext.current
    Box(
        modifier = Modifier
            .fillMaxSize()
            // Swallow every touch on the backdrop — the update gate is non-dismissable.
            .pointerInput(Unit) {
                // The key is Unit, so this handler is never restarted, and the loop keeps waiting
                // for pointer events as long as the modifier stays attached.
                awaitPointerEventScope { while (true) awaitPointerEvent() }
            },
    ) {
        DuskBackground()
        Column(
            modifier = Modifier.fillMaxSize().safeDrawingPadding()
                .padding(horizontal = 20.dp, vertical = 16.dp),
        ) {
            // Centers the card vertically in the space above the button.
            Column(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.Center) {
                // weight(1f, fill = false) lets the card shrink to fit its content but caps it at
                // the space left. A long message then scrolls inside the card instead of pushing
                // the button off the screen.
                GlassCard(
                    Modifier.fillMaxWidth().weight(1f, fill = false),
                    28.dp, 24.dp, false,
                ) {
                    Column {
                        Text("Update Mirage", style = MirageType.title, color = MirageColors.textPrimary,
                            modifier = Modifier.semantics { heading() })
                        Spacer(Modifier.height(14.dp))
                        // The body scrolls inside the bounded card; the action button stays anchored below.
                        Column(modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
                            Text(requirement.message, style = MirageType.body, color = MirageColors.textPrimary)
                        }
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
            // Uri.parse does not validate the destination. Only ActivityNotFoundException is
            // caught; when it occurs it is logged and onOpenFailed runs. After a successful launch
            // the gate stays composed, because nothing here dismisses it.
            GlassButton(
                title = "Update",
                onClick = {
                    try {
                        // Open the update link in whatever app handles it.
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(requirement.destination)),
                        )
                    } catch (error: ActivityNotFoundException) {
                        Log.w("RequiredUpdate", "No app can open ${requirement.destination}", error)
                        onOpenFailed()
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/**
 * Registers an `UpdateCheck` wait under [key] while composed, with [active] as its state. Keyed on
 * both the update check and [key]; the wait is cleared when either changes or the composable leaves.
 */
@Composable
fun UpdateWait(key: String, active: Boolean) {
    val controller = LocalAppServices.current.updates
    // This runs after every recomposition, so a change in active reaches the controller without
    // restarting the dispose effect below.
    SideEffect { controller.setWait(key, active) }
    // Because the effect is keyed on controller and key, changing key from "a" to "b" disposes the
    // old effect, which clears "a" to false, while the SideEffect sets "b".
    DisposableEffect(controller, key) { onDispose { controller.setWait(key, false) } }
}
