/*
 * Shows one notice on the first set save if the OS is blocking notifications, using a long
 * snackbar whose action deep-links to this app's notification settings. The effect is keyed on the
 * first-save flag and suspends until that flag turns true. Only then does it check the OS setting.
 * The snackbar host sits in a padded bottom box, so the notice floats above the navigation bar.
 */
package com.prirator.mirage.ui.shell

import android.content.ActivityNotFoundException
import android.content.Intent
import android.provider.Settings
import android.util.Log
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat
import com.prirator.mirage.LocalAppServices
import kotlinx.coroutines.flow.first

/**
 * When the first set gets saved and the OS is holding notifications back, says so once
 * in a snackbar, with an action that opens this app's notification settings.
 */
@Composable
fun SavedSetNotice() {
    val context = LocalContext.current
    val firstSaveDone = LocalAppServices.current.savedSets.firstSaveDone
    val host = remember { SnackbarHostState() }
    LaunchedEffect(firstSaveDone) {
        // If the first save happened before this effect started, the notice is skipped, so it can
        // only appear for a save made while this composable is on screen.
        if (firstSaveDone.value) return@LaunchedEffect
        // Suspends until the flag emits true, then continues immediately.
        firstSaveDone.first { it }
        // The setting is read after the save rather than at launch, so a change made while waiting
        // is taken into account.
        if (NotificationManagerCompat.from(context).areNotificationsEnabled()) return@LaunchedEffect
        when (
            host.showSnackbar(
                message = "Notifications are off, so saved sets get no reminder.",
                actionLabel = "Settings",
                duration = SnackbarDuration.Long,
            )
        ) {
            // A failed deep link (no Settings app here) must not crash the shell.
            SnackbarResult.ActionPerformed -> try {
                // FLAG_ACTIVITY_NEW_TASK lets the start succeed even when the context is not an
                // Activity.
                context.startActivity(
                    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            } catch (e: ActivityNotFoundException) {
                Log.w("SavedSetNotice", "No app can open notification settings", e)
            }

            // A dismissal, including a timeout of the long duration, needs no follow-up.
            SnackbarResult.Dismissed -> Unit
        }
    }
    // Bottom-centered, lifted 88dp above the navigation bar inset.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .navigationBarsPadding()
            .padding(start = 16.dp, end = 16.dp, bottom = 88.dp),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // Because host is remembered, the effect's showSnackbar call and this host share one state
        // across recompositions.
        SnackbarHost(hostState = host)
    }
}
