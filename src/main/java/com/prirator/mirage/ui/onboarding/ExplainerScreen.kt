/*
 * The permission explainers: a PermissionScreen with the step bar above it and, below the buttons,
 * a drawing of what the phone asks next. LocationFixScreen is the explainer for a location grant
 * that falls short; it sends the user to the app's settings and re-reads the grant on return.
 */
package com.prirator.mirage.ui.onboarding

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOff
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.prirator.mirage.LocalAppServices
import com.prirator.mirage.ui.components.GlassCard
import com.prirator.mirage.ui.theme.MirageColors
import com.prirator.mirage.ui.theme.MirageType

/** One permission explainer; [position] null shows no step bar. */
@Composable
fun ExplainerScreen(
    position: StepBarPosition?,
    icon: ImageVector,
    title: String,
    body: String,
    prompt: ExplainerPrompt?,
    buttonLabel: String = "Continue",
    onContinue: () -> Unit,
    secondaryLabel: String? = null,
    onSecondary: (() -> Unit)? = null,
) {
    Box(Modifier.fillMaxSize()) {
        PermissionScreen(icon, title, body, buttonLabel, secondaryLabel, false, null, onContinue, onSecondary) {
            when (prompt) {
                is ExplainerPrompt.Dialog -> SystemDialogCard(prompt.dialog)
                is ExplainerPrompt.Choice -> GlassCard(Modifier.fillMaxWidth(), 18.dp, 12.dp, false) {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text("YOUR PHONE ASKS NEXT", color = MirageColors.textSecondary, style = explainerCapStyle)
                        Text(prompt.text, color = MirageColors.textPrimary, style = MirageType.body)
                    }
                }
                null -> Unit
            }
        }
        position?.let { StepBar(it, Modifier.align(Alignment.TopCenter)) }
    }
}

@Composable
private fun StepBar(position: StepBarPosition, modifier: Modifier) {
    Row(
        modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 24.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        for (i in 1..position.total) {
            val color = if (i <= position.current) MirageColors.pearl else MirageColors.pearl.copy(alpha = 0.25f)
            Box(Modifier.weight(1f).height(4.dp).background(color, CircleShape))
        }
    }
}

/** What is still wrong with the location grant, and the way to the settings that fix it. */
@Composable
fun LocationFixScreen(
    position: StepBarPosition?,
    secondaryLabel: String,
    onContinue: () -> Unit,
    onSkip: () -> Unit,
) {
    val services = LocalAppServices.current
    val context = LocalContext.current
    val authorization by services.location.authorization.collectAsState()
    val precise by services.location.isPrecise.collectAsState()
    // The user changes the grant in Settings, so it is read again on every return.
    LifecycleResumeEffect(Unit) {
        services.location.refreshAuthorization()
        onPauseOrDispose {}
    }
    val label = context.packageManager.backgroundPermissionOptionLabel.toString()
    val (title, body) = when (locationProblem(authorization, precise)) {
        LocationProblem.Denied -> "Friends can't see you" to
            "Open Settings, tap Location, then choose $label and turn on precise location."
        LocationProblem.WhileUsing -> "Friends lose you when your phone locks" to
            if (precise) "Open Settings, tap Location, then choose $label."
            else "Open Settings, tap Location, then choose $label and turn on precise location."
        LocationProblem.NotPrecise -> "Mirage can't tell which stage you're at" to
            "Open Settings, tap Location, then turn on precise location."
        null -> "Location is all set" to "Your crew can find you on the grounds."
    }
    val fixed = locationProblem(authorization, precise) == null
    ExplainerScreen(
        position = position,
        icon = if (fixed) Icons.Filled.MyLocation else Icons.Filled.LocationOff,
        title = title,
        body = body,
        prompt = null,
        buttonLabel = if (fixed) "Continue" else "Open Settings",
        onContinue = {
            if (fixed) {
                onContinue()
            } else {
                try {
                    context.startActivity(
                        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null)),
                    )
                } catch (e: ActivityNotFoundException) {
                    Log.w("LocationFixScreen", "No app can open the app settings", e)
                }
            }
        },
        secondaryLabel = if (fixed) null else secondaryLabel,
        onSecondary = onSkip,
    )
}
