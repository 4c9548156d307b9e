/*
 * Shows the location log in a full-screen dialog, newest line first, and lets the user share it.
 * The log is read once on the IO dispatcher into Compose state, and a reversed view of that state
 * feeds a LazyColumn. The share button launches a coroutine that calls shareLogIntent on the IO
 * dispatcher, which copies the log into the cache and wraps a content URI in a chooser intent. The
 * chooser is then started back on the main thread. Copy failures and a missing share target are
 * only written to Logcat, and the user sees nothing.
 */
package com.prirator.mirage.ui.me

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.prirator.mirage.location.LocationLog
import com.prirator.mirage.telemetry.Telemetry
import com.prirator.mirage.ui.components.GlassButton
import com.prirator.mirage.ui.glass.GlassStyle
import com.prirator.mirage.ui.glass.mirageGlass
import com.prirator.mirage.ui.theme.MirageColors
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Full-screen dialog showing the contents of the on-disk location log. Reads happen on the IO dispatcher.
 */
@Composable
fun LocationLogDialog(log: LocationLog, onDismiss: () -> Unit) {
    // The Unit key makes this run once each time the dialog enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { Telemetry.log("screen", mapOf("screen" to "location_log")) }

    val context = LocalContext.current
    // Starts empty, so the list stays blank until the first read finishes.
    var logLines by remember { mutableStateOf<List<String>>(emptyList()) }
    // Keyed on log, so passing a different LocationLog instance reads again.
    LaunchedEffect(log) {
        logLines = withContext(Dispatchers.IO) { log.read() }
    }
    // asReversed is a view over logLines rather than a copy. Remembering it keyed on logLines
    // rebuilds it only when a new read is assigned.
    val reversed = remember(logLines) { logLines.asReversed() }
    // Tied to this composition, so a share still in flight is cancelled when the dialog leaves.
    val scope = rememberCoroutineScope()
    FullScreenGlassDialog(onDismiss) {
        Column(
            modifier = Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weight lets Close take all the row width that the fixed 44dp share button
                // leaves free.
                GlassButton("Close", onClick = onDismiss, modifier = Modifier.weight(1f))
                // Round glass button with a share icon.
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .mirageGlass(CircleShape, GlassStyle.button)
                        .clickable {
                            // The log is copied to a file off the main thread, then shared.
                            scope.launch {
                                val intent =
                                    withContext(Dispatchers.IO) { shareLogIntent(context, log) }
                                // A null intent means the copy failed and was already logged, so
                                // nothing is launched.
                                if (intent != null) {
                                    try {
                                        // Runs on the main thread because withContext returned
                                        // from IO before this line.
                                        context.startActivity(intent)
                                    } catch (e: ActivityNotFoundException) {
                                        Log.w("LocationLogDialog", "No app can share the location log", e)
                                    }
                                }
                            }
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Filled.Share,
                        contentDescription = "Share log",
                        tint = MirageColors.textPrimary,
                        modifier = Modifier.size(18.dp),
                    )
                }
            }
            // Newest entries first.
            LazyColumn(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                items(reversed) { line ->
                    Text(
                        line,
                        style = TextStyle(fontSize = 11.sp, fontFamily = FontFamily.Monospace),
                        color = MirageColors.pearl,
                    )
                }
            }
        }
    }
}

/**
 * Copies the location log to a share-cache file and returns a chooser intent for it, or null if the
 * copy fails. The copy is blocking file IO: call this off the main thread.
 */
private fun shareLogIntent(context: Context, log: LocationLog): Intent? {
    // The same fixed file name under cacheDir/logs is used for every share.
    val file = try {
        // mkdirs' result is ignored because it also returns false when the directory already
        // exists.
        val dir = File(context.cacheDir, "logs").apply { mkdirs() }
        File(dir, "mirage-location-log.txt").also { log.copyTo(it) }
    } catch (e: IOException) {
        Log.w("LocationLogDialog", "Copying location log for share failed", e)
        // Returns from shareLogIntent itself, so no URI is built for a file that failed to copy.
        return null
    }
    // The authority is the package name plus ".logs". It must match a FileProvider whose paths
    // cover the cache logs directory, or getUriForFile throws IllegalArgumentException.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.logs", file)
    val send = Intent(Intent.ACTION_SEND)
        .setType("text/plain")
        .putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // The read grant is set on the chooser as well as the inner intent, so the app picked from the
    // chooser can open the URI. The null title uses the system default.
    return Intent.createChooser(send, null).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
}
