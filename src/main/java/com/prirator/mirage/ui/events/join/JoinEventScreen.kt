/*
 * Shows the event behind an invite code and lets the user join it. JoinEventScreen loads the
 * preview once for each code, then shows one of three states: a load error with a Close button,
 * the loaded preview, or a spinner. JoinEventView draws the name, owner, time, a map fitted to the
 * event boundary with the user's live position, the guests and a Join button that calls back into
 * the screen's join function. eventLinkErrorMessage turns API error codes and I/O failures into
 * user-facing text, for both loading and joining.
 */
package com.prirator.mirage.ui.events.join

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LinkOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.prirator.mirage.LocalAppServices
import com.prirator.mirage.core.logic.EventLabels
import com.prirator.mirage.core.model.Guest
import com.prirator.mirage.core.model.GatheringPreview
import com.prirator.mirage.data.ApiError
import com.prirator.mirage.ui.components.Avatar
import com.prirator.mirage.ui.components.EmptyState
import com.prirator.mirage.ui.components.GlassButton
import com.prirator.mirage.ui.components.GlassCard
import com.prirator.mirage.ui.events.map.MapFocus
import com.prirator.mirage.ui.events.map.RealWorldMap
import com.prirator.mirage.ui.shell.GlassCloseButton
import com.prirator.mirage.ui.theme.MirageColors
import com.prirator.mirage.ui.theme.MirageType

import java.io.IOException
import java.time.ZoneId
import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/**
 * Preview of an invited event before joining it.
 */
@Composable
fun JoinEventScreen(code: String, onDismiss: () -> Unit) {
    val services = LocalAppServices.current
    val scope = rememberCoroutineScope()
    // preview and loadError are keyed on code, so a new code resets the screen to loading.
    // isJoining and joinError are not keyed, so they carry over across a code change.
    var preview by remember(code) { mutableStateOf<GatheringPreview?>(null) }
    var loadError by remember(code) { mutableStateOf<String?>(null) }
    var isJoining by remember { mutableStateOf(false) }
    var joinError by remember { mutableStateOf<String?>(null) }

    // Runs once per code and is cancelled when the code changes or the screen leaves composition.
    // Cancellation is rethrown so it is never shown as a load failure, and any other exception
    // becomes loadError.
    LaunchedEffect(code) {
        try {
            preview = services.api.gatheringPreview(code)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            loadError = eventLinkErrorMessage(error)
        }
    }

    fun join() {
        // Ignores a second tap while a join is running. The flag is cleared only after the
        // coroutine below finishes.
        if (isJoining) return
        isJoining = true
        joinError = null
        scope.launch {
            try {
                // Joins by code, then chooses the returned gathering's id before dismissing. If
                // either call throws, onDismiss is skipped and the user stays on the preview.
                val gathering = services.gatherings.join(code)
                services.packs.choose(gathering.id)
                onDismiss()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // A not_found error means the invite no longer matches an event, so it replaces
                // the whole screen with the error state. Other errors, such as forbidden or
                // network failures, show inline under the Join button and the user can retry.
                if (error is ApiError && error.code == "not_found") {
                    loadError = eventLinkErrorMessage(error)
                } else {
                    joinError = eventLinkErrorMessage(error)
                }
            }
            // Reached after success or a handled error, but not after cancellation, because the
            // rethrow skips it.
            isJoining = false
        }
    }

    // The delegated state is copied into locals so the null checks smart-cast. The error is
    // checked first, so a not_found from join replaces a preview that had already loaded.
    val failedLoads = loadError
    val loadedPreview = preview
    if (failedLoads != null) {
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.Center,
        ) {
            EmptyState(
                icon = Icons.Filled.LinkOff,
                title = "Invite unavailable",
                detail = failedLoads,
            ) {
                GlassButton("Close", onClick = onDismiss)
            }
        }
    } else if (loadedPreview != null) {
        JoinEventView(
            preview = loadedPreview,
            isJoining = isJoining,
            joinError = joinError,
            onJoin = ::join,
            onDismiss = onDismiss,
        )
    } else {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            CircularProgressIndicator(color = MirageColors.pearl)
            Text("Loading invite", style = MirageType.body, color = MirageColors.textSecondary)
        }
    }
}

@Composable
private fun JoinEventView(
    preview: GatheringPreview,
    isJoining: Boolean,
    joinError: String?,
    onJoin: () -> Unit,
    onDismiss: () -> Unit,
) {
    val services = LocalAppServices.current
    // Collected as Compose state, so each new coordinate recomposes the view and moves the
    // position on the map.
    val position by services.location.coordinate.collectAsState()

    // Tell the location service that a screen showing our position is open while this preview is shown.
    DisposableEffect(Unit) {
        services.location.positionScreenShown(true)
        // Matches the true call above, so the flag is cleared whenever this view leaves
        // composition, including when a not_found join error swaps it for the error state.
        onDispose { services.location.positionScreenShown(false) }
    }
    // Formats start and end in the event's own time zone, not the device's. It is recomputed only
    // when the preview changes, not on every position update.
    val whenText = remember(preview) {
        EventLabels.whenText(
            preview.startsAt, preview.endsAt, ZoneId.of(preview.timeZone),
        )
    }
    // Keeps one focus instance per preview, so recompositions caused by position updates pass the
    // same focus to the map.
    val focus = remember(preview) { MapFocus.Fit(preview.boundary) }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 22.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        Row(modifier = Modifier.padding(top = 16.dp)) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(preview.name, style = MirageType.title, color = MirageColors.textPrimary)
                // The creator line appears only when the preview has an owner.
                preview.owner?.let { owner ->
                    Text("Made by ${owner.name}", style = MirageType.body, color = MirageColors.textSecondary)
                }
                Text(whenText, style = MirageType.body, color = MirageColors.textSecondary)
            }
            GlassCloseButton(onClick = onDismiss)
        }
        RealWorldMap(
            modifier = Modifier
                .fillMaxWidth()
                .height(260.dp)
                .clip(RoundedCornerShape(24.dp)),
            focus = focus,
            area = preview.boundary,
            ownLocation = position,
        )
        GuestList(preview.guests)
        // Join failures other than not_found appear here, just above the button. They are cleared
        // at the start of the next attempt.
        joinError?.let {
            Text(it, style = MirageType.detail, color = MirageColors.amber)
        }
        // While isJoining is true the button shows its loading state, and taps still reach join,
        // which returns early.
        GlassButton("Join", primary = true, loading = isJoining, onClick = onJoin)
        Spacer(Modifier.height(16.dp))
    }
}

@Composable
private fun GuestList(guests: List<Guest>) {
    GlassCard(modifier = Modifier.fillMaxWidth(), interactive = false) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Uses the singular only for exactly one guest, so an empty list reads "0 guests".
            val count = if (guests.size == 1) "1 guest" else "${guests.size} guests"
            Text(count, style = MirageType.detailMedium, color = MirageColors.textSecondary)
            guests.forEach { guest ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Avatar(name = guest.name, photoUrl = guest.photoUrl, size = 36.dp)
                    Text(guest.name, modifier = Modifier.weight(1f), style = MirageType.body, color = MirageColors.textPrimary)
                    // The On/Off label is shown only when the guest's on value is known. A null
                    // value shows nothing.
                    guest.on?.let { on ->
                        Text(if (on) "On" else "Off", style = MirageType.detail, color = MirageColors.textSecondary)
                    }
                }
            }
        }
    }
}

/**
 * Only the forbidden and not_found API codes get specific text. Any other ApiError code falls
 * through to the IOException check and then to the generic message. For example, a dropped
 * connection gives the connectivity text, and an ApiError with an unlisted code gives "Something
 * went wrong. Try again."
 */
private fun eventLinkErrorMessage(error: Exception): String {
    if (error is ApiError) {
        if (error.code == "forbidden") return "You were removed from this event. Ask for a new invite."
        if (error.code == "not_found") return "This invite link doesn't match an event. Ask for a new one."
    }
    if (error is IOException) return "Mirage couldn't reach the server. Check your connection and try again."
    return "Something went wrong. Try again."
}
