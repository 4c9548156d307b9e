/*
 * Turns a nearby source's signal answers for one friend into display state, plays haptic ticks
 * paced by a proximity step, and shows a prompt asking a quiet friend to open the app.
 * rememberNearby feeds answers into a SignalFilter inside a lifecycle-bound coroutine, while a 250
 * ms loop recomputes whether the friend is live or quiet. The NearbyUi it returns carries the
 * reading only while the friend is live. NearbyHapticsEffect restarts its tick loop on each step
 * change and latches a one-time confirm for RightHere. NearbyHint combines remembered ask times,
 * rememberOnline and a send flag to gate its button.
 */
package com.prirator.mirage.ui.friends

import android.util.Log
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.prirator.mirage.LocalAppServices
import com.prirator.mirage.core.nearby.NearbyHaptics
import com.prirator.mirage.core.nearby.NearbyStep
import com.prirator.mirage.core.nearby.SignalFilter
import com.prirator.mirage.core.nearby.SignalReading
import com.prirator.mirage.nearby.NearbySource
import com.prirator.mirage.ui.components.GlassButton
import com.prirator.mirage.ui.theme.MirageColors
import com.prirator.mirage.ui.theme.MirageType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Past this much time with no answer, the friend counts as quiet. */
private const val HINT_AFTER_MS = 10_000L

/** How often liveness and quiet are re-derived. */
private const val TICK_MS = 250L

/** The nearby source for the screen, if there is one. `null` (the default) disables the feature. */
val LocalNearbySource = staticCompositionLocalOf<NearbySource?> { null }

/**
 * Drives the near-by display for one friend. Collects the source's [NearbySource.canSeek] flow
 * and, while [enabled] and the lifecycle is STARTED, feeds the source's answers through a
 * [SignalFilter] and re-derives liveness every [TICK_MS].
 */
@Composable
fun rememberNearby(friendId: String, enabled: Boolean): NearbyUi {
    // With no source provided the feature is off, so no flow is collected and no effect is
    // launched.
    val source = LocalNearbySource.current ?: return NearbyUi.Off
    // Remembered per source and friend so recomposition reuses one flow instead of calling canSeek
    // again; reads false until the flow emits.
    val canSearch by remember(source, friendId) { source.canSeek(friendId) }
        .collectAsStateWithLifecycle(initialValue = false)

    // Keyed on friendId, so switching friends starts with no reading and both flags false.
    var reading by remember(friendId) { mutableStateOf<SignalReading?>(null) }
    var live by remember(friendId) { mutableStateOf(false) }
    var quiet by remember(friendId) { mutableStateOf(false) }
    val owner = LocalLifecycleOwner.current

    // Restarts whenever source, friend or enabled changes, cancelling the previous collection and
    // tick loop.
    LaunchedEffect(source, friendId, enabled) {
        // Reset on change so a toggled-off or re-entered discovery panel never shows stale range.
        live = false
        quiet = false
        // When disabled, reading keeps its last value, but the return hides it because live stays
        // false.
        if (!enabled) return@LaunchedEffect

        // Active only while the lifecycle is STARTED.
        owner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            try {
                // These are recreated on each entry to STARTED, so smoothing and lastAnswer begin
                // fresh after every stop and restart.
                var filter: SignalFilter? = null
                var filterP0: Int? = null
                // Zero means no answer yet in this active period, which the live check depends on.
                var lastAnswer = 0L
                // Marks the start of this active period; quiet counts from here until the first
                // answer arrives.
                val enteredAt = android.os.SystemClock.elapsedRealtime()

                // Runs as a child of the repeatOnLifecycle block, so it is cancelled together with
                // the tick loop when the lifecycle drops below STARTED.
                launch {
                    source.answers(friendId).collect { answer ->
                        // A new p0 starts a fresh filter.
                        val f = (if (filterP0 == answer.p0) filter else null)
                            ?: SignalFilter(answer.p0).also {
                                // Answers with the same p0 keep feeding one filter; the first
                                // answer with a different p0 builds a new filter and drops the old
                                // history.
                                filter = it
                                filterP0 = answer.p0
                            }
                        // Replaced on every answer, but only exposed while live.
                        reading = f.add(answer.atMs, answer.rssi)
                        // Taken from the answer itself and compared below against elapsedRealtime,
                        // so both must be on the same clock.
                        lastAnswer = answer.atMs
                    }
                }

                while (true) {
                    val now = android.os.SystemClock.elapsedRealtime()
                    // Live means an answer within the last 5 seconds: with lastAnswer 1_000, now
                    // 5_999 is live and now 6_000 is not.
                    live = lastAnswer > 0 && now - lastAnswer < 5_000L
                    // Silence counts from the later of the last answer and entry: entered at 2_000
                    // with no answer, quiet turns true at now 12_000.
                    quiet = now - kotlin.math.max(lastAnswer, enteredAt) >= HINT_AFTER_MS
                    // The flags can lag up to one tick behind real time.
                    delay(TICK_MS)
                }
            } finally {
                // Runs on any cancellation, from lifecycle stop or effect restart, so a paused
                // screen never leaves live or quiet set.
                live = false
                quiet = false
            }
        }
    }

    // Returning a null reading when not live keeps a stale range from showing once answers stop.
    return NearbyUi(
        if (live) reading else null,
        quiet,
        canSearch,
    )
}

/**
 * Ticks the device haptics at an interval set by [step], with a distinct confirm once on
 * reaching "right here". `null` means stop.
 */
@Composable
fun NearbyHapticsEffect(step: NearbyStep?) {
    val view = androidx.compose.ui.platform.LocalView.current
    val owner = androidx.lifecycle.compose.LocalLifecycleOwner.current

    // Re-armed whenever the step is not "right here", so the confirm plays once per arrival.
    val armed = androidx.compose.runtime.remember { booleanArrayOf(true) }

    // The haptic coroutine re-starts when either [step] or [owner] changes, so it pauses
    // when the lifecycle leaves STARTED and resumes when it returns.
    LaunchedEffect(owner, step) {
        // Each return to STARTED re-runs the step handling; the armed latch survives because it is
        // remembered outside the effect.
        owner.repeatOnLifecycle(androidx.lifecycle.Lifecycle.State.STARTED) {
            when (step) {
                NearbyStep.RightHere -> {
                    // Close leaves the latch alone, so moving between Close and RightHere does not
                    // repeat the confirm; only Nearby or null re-arm it.
                    if (armed[0]) {
                        armed[0] = false
                        // A distinct haptic for "right here".
                        view.performHapticFeedback(android.view.HapticFeedbackConstants.CONFIRM)
                    }
                }
                NearbyStep.Nearby -> armed[0] = true
                NearbyStep.Close -> { /* latch stays as is */ }
                null -> armed[0] = true
            }

            // A null step means no ticking until the step changes.
            if (step == null) return@repeatOnLifecycle

            // The interval is in seconds and becomes milliseconds, e.g. 0.5 gives 500 ms.
            val intervalMs = (NearbyHaptics.interval(step) * 1000.0).toLong()
            // The haptic repeat-interval loop. Restarts whenever [step] or lifecycle changes.
            while (true) {
                // The first tick comes one full interval after a step change, not immediately.
                kotlinx.coroutines.delay(intervalMs)
                view.performHapticFeedback(android.view.HapticFeedbackConstants.CLOCK_TICK)
            }
        }
    }
}

/**
 * A nudge that [name] needs Mirage open to be found, with a button that asks them to open it.
 * The button is enabled only while online, not sending, and not asked within the last two minutes.
 */
@Composable
fun NearbyHint(
    festivalId: String,
    userId: String,
    name: String,
    modifier: Modifier = Modifier,
) {
    val services = LocalAppServices.current
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    val askedAtFlow = services.seekRequests.askedAt
    val askedAtMap by askedAtFlow.collectAsStateWithLifecycle()
    val isOnline = rememberOnline()
    var sending by androidx.compose.runtime.remember { mutableStateOf(false) }

    // Tick now so the "asked" button re-enables when the 2-minute cooldown expires while the
    // hint is still visible.
    var now by androidx.compose.runtime.remember { androidx.compose.runtime.mutableLongStateOf(android.os.SystemClock.elapsedRealtime()) }
    // Keyed on this user's ask time, so a new ask restarts the ticker and refreshes now at once.
    androidx.compose.runtime.LaunchedEffect(askedAtMap[userId]) {
        while (true) {
            now = android.os.SystemClock.elapsedRealtime()
            kotlinx.coroutines.delay(1_000)
        }
    }
    val lastAsk = askedAtMap[userId]
    // Two-minute cooldown: asked at 50_000, the button shows "Asked" until now reaches 170_000.
    // The ask time must be on the elapsedRealtime clock.
    val asked = lastAsk?.let { now - it < 120_000L } ?: false

    androidx.compose.foundation.layout.Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(14.dp),
        horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally,
    ) {
        Text(
            "$name needs Mirage open to be found",
            style = MirageType.bodyMedium,
            color = MirageColors.textSecondary,
            textAlign = TextAlign.Center,
        )

        val askLabel = if (asked) "Asked" else "Ask $name to open Mirage"
        // Requires all three conditions; sending blocks a second tap while a request is in flight.
        val askEnabled = isOnline && !asked && !sending
        GlassButton(
            title = askLabel,
            onClick = {
                sending = true
                scope.launch {
                    try {
                        services.seekRequests.ask(festivalId, userId)
                    } catch (t: CancellationException) {
                        // Cancellation is rethrown so the scope can end. Any other failure is only
                        // logged, and sending is cleared so the user can try again.
                        throw t
                    } catch (t: Exception) {
                        Log.w("NearbyHint", "seek failed", t)
                    }
                    sending = false
                }
            },
            enabled = askEnabled,
        )
    }
}

/** Whether the device has a default network. Via [android.net.ConnectivityManager.registerDefaultNetworkCallback]
 *  so it re-checks on connectivity changes. */
@Composable
private fun rememberOnline(): Boolean {
    val context = LocalContext.current
    val cm = androidx.compose.runtime.remember { context.getSystemService(android.net.ConnectivityManager::class.java)!! }
    // Read once at start; later changes arrive only through the callback.
    var online by androidx.compose.runtime.remember { mutableStateOf(cm.activeNetwork != null) }
    androidx.compose.runtime.DisposableEffect(cm) {
        val callback = object : android.net.ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: android.net.Network) { online = true }
            // After a loss, online stays true only if an active network exists and it is not the
            // one just lost.
            override fun onLost(network: android.net.Network) {
                // onLost may fire before a new network is available; re-check the active network
                // instead of unconditionally setting false.
                online = cm.activeNetwork != null && cm.activeNetwork != network
            }
        }
        cm.registerDefaultNetworkCallback(callback)
        // Unregistering on dispose stops the callback from writing state after this composable
        // leaves.
        onDispose { cm.unregisterNetworkCallback(callback) }
    }
    return online
}
