/*
 * Loads a preview for an invite code, shows it with a choice of sharing level, and joins the crew
 * on request. JoinGroupSheet holds all state and makes the service calls, while JoinGroupView and
 * LevelPicker only draw what they are given and report taps through callbacks. Which screen shows
 * depends on which of preview and loadError the loading effect has set. Joining calls join and
 * then, unless the default friends level is kept, setLevel. Errors from either step become text
 * through inviteErrorMessage.
 */
package com.prirator.mirage.ui.onboarding

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.LinkOff
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.prirator.mirage.LocalAppServices
import com.prirator.mirage.core.Levels
import com.prirator.mirage.core.Shared
import com.prirator.mirage.core.model.InvitePreview
import com.prirator.mirage.core.model.Level
import com.prirator.mirage.data.ApiError
import com.prirator.mirage.ui.components.EmptyState
import com.prirator.mirage.ui.components.GlassButton
import com.prirator.mirage.ui.glass.GlassStyle
import com.prirator.mirage.ui.glass.mirageGlass
import com.prirator.mirage.ui.me.LevelPicker
import com.prirator.mirage.ui.shell.GlassCloseButton
import com.prirator.mirage.ui.theme.MirageColors
import com.prirator.mirage.ui.theme.MirageType

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/** Preview a crew invite, choose a sharing level, and join. */
@Composable
fun JoinGroupSheet(code: String, onDismiss: () -> Unit) {
    val services = LocalAppServices.current
    val scope = rememberCoroutineScope()
    // These three are keyed on code, so a new code resets them to empty and friends; joining and
    // joinError are not keyed and carry over.
    var preview by remember(code) { mutableStateOf<InvitePreview?>(null) }
    var loadError by remember(code) { mutableStateOf<String?>(null) }
    var level by remember(code) { mutableStateOf(Level.friends) }
    var joining by remember { mutableStateOf(false) }
    var joinError by remember { mutableStateOf<String?>(null) }

    // Keyed on code, so a new code cancels any fetch in flight and starts another. Cancellation is
    // rethrown so that leaving the screen ends the coroutine instead of showing an error.
    LaunchedEffect(code) {
        try {
            preview = services.groups.preview(code)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            loadError = inviteErrorMessage(e)
        }
    }

    // The joining flag turns repeated taps into no-ops while a request runs. If join or setLevel
    // throws, the sheet stays open with the message, and a later tap runs join again.
    fun join() {
        if (joining) return
        joining = true
        joinError = null
        scope.launch {
            try {
                val group = services.groups.join(code)
                // setLevel is skipped when friends is chosen, so that path makes only one call.
                if (level != Level.friends) services.groups.setLevel(group.id, level)
                onDismiss()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                joinError = inviteErrorMessage(e)
            }
            // Reached after success or a caught error, re-enabling the button; a rethrown
            // cancellation leaves before this line.
            joining = false
        }
    }

    when {
        // A preview wins over loadError; the non-null assertion is needed because delegated state
        // properties cannot smart-cast.
        preview != null -> JoinGroupView(
            preview = preview!!,
            selected = level,
            onSelect = { level = it },
            joining = joining,
            error = joinError,
            onJoin = { join() },
            onDismiss = onDismiss,
        )
        // Shown only when loading failed with no preview, with a Close button as the only way out.
        loadError != null -> Column(
            Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.Center,
        ) {
            EmptyState(
                icon = Icons.Filled.LinkOff,
                title = "Invite unavailable",
                detail = loadError!!,
            ) {
                GlassButton("Close", onClick = onDismiss)
            }
        }
        else -> Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Neither preview nor loadError is set yet, so the fetch is still running.
            CircularProgressIndicator(color = MirageColors.pearl)
            Text("Loading invite", color = MirageColors.textSecondary, style = MirageType.body)
        }
    }
}

@Composable
private fun JoinGroupView(
    preview: InvitePreview,
    selected: Level,
    onSelect: (Level) -> Unit,
    joining: Boolean,
    error: String?,
    onJoin: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The column scrolls, so the options and Join button stay reachable on short screens, and the
    // system bar paddings keep content clear of both bars.
    Column(
        Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 22.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        Row(
            modifier = Modifier.padding(top = 16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The name shrinks in steps from the title size down to 60% of it, for example
                // 30sp down to 18sp, before being cut off with an ellipsis on its single line.
                Text(
                    preview.name,
                    style = MirageType.title,
                    color = MirageColors.textPrimary,
                    autoSize = TextAutoSize.StepBased(
                        minFontSize = MirageType.title.fontSize * 0.6f,
                        maxFontSize = MirageType.title.fontSize,
                    ),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Only a count of exactly 1 uses the singular; 0 reads "0 members".
                Text(
                    if (preview.memberCount == 1) "1 member" else "${preview.memberCount} members",
                    style = MirageType.body,
                    color = MirageColors.textSecondary,
                )
            }
            GlassCloseButton(onDismiss)
        }

        Text(
            "Choose what you share with this crew",
            style = MirageType.detailMedium,
            color = MirageColors.textSecondary,
        )
        LevelPicker(selected, onSelect)
        // Join errors appear here only while non-null and are cleared when a new attempt starts.
        error?.let { Text(it, style = MirageType.detail, color = MirageColors.amber) }

        Spacer(Modifier.height(12.dp))
        GlassButton(
            title = "Join crew",
            onClick = onJoin,
            primary = true,
            loading = joining,
        )
        Spacer(Modifier.height(16.dp))
    }
}

/**
 * Only an ApiError with code "not_found" gets the custom wording; anything else shows its message,
 * or its toString when the message is null.
 */
private fun inviteErrorMessage(error: Exception): String = when {
    error is ApiError && error.code == "not_found" ->
        "This invite link doesn't match a crew. Ask for a new one."
    else -> error.message ?: error.toString()
}

/**
 * The when lists each of the three entries with no else, so a new Level entry will not compile
 * until it gets a label here.
 */
val Level.displayName: String
    get() = when (this) {
        Level.core -> "Core"
        Level.friends -> "Friends"
        Level.acquaintances -> "Acquaintances"
    }

/**
 * The checks run from most to least shared, so any level whose set holds history gets the first
 * text whatever else it holds, and a level with neither flag gets the last.
 */
val Level.sharingSummary: String
    get() {
        val shares = Levels.shares(this)
        return when {
            Shared.history in shares -> "Exact position, stage or zone, age, and location history at this festival."
            Shared.exactPosition in shares -> "Exact position, stage or zone, and age."
            else -> "Stage or zone and age only. No exact position."
        }
    }
