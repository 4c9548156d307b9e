/*
 * Draws the row for one background art job and supports the screens around it. A JobWatch is read
 * once and then polled every 15 seconds while the screen is started and polling is still wanted.
 * Failed requests become a line for the owner, or a gone callback when no line comes back.
 * Pictures are downloaded and decoded off the main thread, with optional power-of-two downscaling.
 * artJobOffer reduces a finished job's picture state to an ArtJobOffer, which saysReady and
 * ArtJobRow use to decide whether the row says "Ready". PictureLoading and PictureRetry are
 * ColumnScope-sized pieces that fit the row's ready slot.
 */
package com.prirator.mirage.ui.events.owner

import android.graphics.BitmapFactory
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.prirator.mirage.LocalAppServices
import com.prirator.mirage.core.logic.EventWriteSite
import com.prirator.mirage.core.logic.JobPoll
import com.prirator.mirage.core.model.GatheringJob
import com.prirator.mirage.core.model.JobKind
import com.prirator.mirage.core.model.JobState
import com.prirator.mirage.data.ApiClient
import com.prirator.mirage.data.ApiError
import com.prirator.mirage.data.GatheringStore
import com.prirator.mirage.ui.components.GlassButton
import com.prirator.mirage.ui.components.GlassCard
import com.prirator.mirage.ui.events.create.Line
import com.prirator.mirage.ui.events.create.failureText
import com.prirator.mirage.ui.events.create.lineAfter
import com.prirator.mirage.ui.theme.MirageColors
import com.prirator.mirage.ui.theme.MirageType
import java.util.concurrent.CancellationException
import kotlin.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.withContext

/**
 * One background job's row in the owner's Art sheet, whatever its state.
 *
 * A finished job's [ready] content is supplied by the caller; whether the row
 * also says "Ready" follows [offer].
 */
@Composable
fun ArtJobRow(
    job: GatheringJob,
    onTryAgain: (() -> Unit)?,
    offer: ArtJobOffer = ArtJobOffer.Plain,
    ready: @Composable ColumnScope.() -> Unit,
) {
    GlassCard(
        modifier = Modifier.fillMaxWidth(),
        padding = 16.dp,
        interactive = false,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Every JobState gets a branch: queued, running and other all share the same "Working
            // on it" text, and dropped has no action.
            when (job.state) {
                JobState.ready -> {
                    // Only the label depends on the offer; the caller's ready content is drawn for
                    // every ready job, so Loading and Retry rows show that content without "Ready"
                    // above it.
                    if (saysReady(offer)) Text(
                        "Ready",
                        color = MirageColors.textPrimary,
                        style = MirageType.bodySemibold,
                    )
                    ready()
                }
                JobState.failed -> {
                    Text(
                        "That didn't work",
                        color = MirageColors.textPrimary,
                        style = MirageType.bodySemibold,
                    )
                    // A null onTryAgain leaves a failed row with its text only and no button.
                    if (onTryAgain != null) {
                        GlassButton(
                            "Try again",
                            onClick = onTryAgain,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
                JobState.dropped -> Text(
                    "Stopped because something changed",
                    color = MirageColors.textSecondary,
                    style = MirageType.body,
                )
                JobState.queued, JobState.running, JobState.other -> {
                    Text(
                        "Working on it",
                        color = MirageColors.textSecondary,
                        style = MirageType.body,
                    )
                }
            }
        }
    }
}

/**
 * Remembers a [JobWatch] for [gatheringId] and [kind], reads it once, then polls it
 * every 15 seconds while the screen is started, [active] is true and the job still
 * needs polling.
 */
@Composable
fun rememberJobWatch(
    gatheringId: String,
    kind: JobKind,
    onGone: () -> Unit,
    active: Boolean = true,
): JobWatch {
    val container = LocalAppServices.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // These updated states let the long-lived effect below see the latest callback and active flag
    // without being restarted when either changes.
    val gone by rememberUpdatedState(onGone)
    val wanted by rememberUpdatedState(active)

    // A new gatheringId or kind makes a new JobWatch, and since the effect is keyed on the watch,
    // it also restarts the read and the polling.
    val watch = remember(gatheringId, kind) { JobWatch(kind) }
    LaunchedEffect(watch, lifecycle) {
        // This first read runs once per effect launch, before the lifecycle check and whether or
        // not active is true.
        watch.read(container.api, container.gatherings, gatheringId) { gone() }
        // The block is cancelled when the screen drops below STARTED and runs again from the top
        // when it is started again.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            // A change in whether polling is wanted cancels the running loop and
            // starts over.
            snapshotFlow { wanted && JobPoll.keepPolling(watch.job, watch.refusedWith) }
                .collectLatest { polling ->
                    if (polling) {
                        // Polling waits before its first read, so with the initial read at 0s the
                        // next reads come at about 15s, 30s and so on; after a resume the first
                        // read is also 15s away.
                        delay(15_000L)
                        // The loop never ends by itself; it stops only when collectLatest gets a
                        // new value from the flow or the lifecycle block is cancelled.
                        while (true) {
                            watch.read(container.api, container.gatherings, gatheringId) { gone() }
                            delay(15_000L)
                        }
                    }
                }
        }
    }
    return watch
}

/**
 * Polls the job again after a refusal. When that fails too, the line for the owner
 * goes to the watch, or [onGone] is called when there is none.
 */
suspend fun refreshAfterRefusal(
    watch: JobWatch,
    api: ApiClient,
    store: GatheringStore,
    gatheringId: String,
    onGone: () -> Unit,
) {
    try {
        watch.poll(api, gatheringId, fresh = true)
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: Exception) {
        // A null line from the store calls onGone; otherwise the line is handed to the watch.
        store.lineAfter(gatheringId, cause, EventWriteSite.Other)?.let {
            watch.error = it
        } ?: onGone()
    }
}

/**
 * Handles a failed art request: a 503 goes to [onUnavailable]; anything else is
 * turned into a line for [onError], or [onGone] when there is none.
 */
suspend fun handleArt(
    e: Exception,
    store: GatheringStore,
    gatheringId: String,
    site: EventWriteSite,
    onUnavailable: () -> Unit,
    onGone: () -> Unit,
    onError: (String) -> Unit,
) {
    // A 503 is checked first, so it never reaches the store and never produces a line or onGone.
    if (e is ApiError && e.status == 503) {
        onUnavailable()
        return
    }
    val line = store.lineAfter(gatheringId, e, site)
    if (line == null) onGone() else onError(line)
}

/**
 * Decodes [bytes] off the main thread, downscaled by a power of two when
 * [longestSide] is given.
 */
suspend fun decodeImage(bytes: ByteArray, longestSide: Int? = null): ImageBitmap =
    withContext(Dispatchers.Default) {
        // With no longestSide these options decode at full size.
        val options = BitmapFactory.Options()
        longestSide?.let { cap ->
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            // For a 4000x3000 image capped at 1024, sampleSize gives 4, so the decoded image is
            // 1000x750.
            options.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, cap)
        }
        // decodeByteArray returns null for bytes it cannot read, which error turns into an
        // IllegalStateException for the caller.
        val frame = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
            ?: error("The picture could not be read.")
        frame.asImageBitmap()
    }

/** A power-of-two sample size bringing [width]x[height]'s long edge under [longestSide]. */
internal fun sampleSize(width: Int, height: Int, longestSide: Int): Int {
    // The size doubles until the long edge, divided with integer division, fits: for 4000x3000 and
    // 1024, 4000 and then 2000 are too large, and 1000 fits, giving 4. Zero dimensions return 1.
    var size = 1
    while (maxOf(width, height) / size > longestSide) size = size shl 1
    return size
}

/**
 * Downloads and decodes the library asset at [url] off the main thread. Null while
 * loading, then the decoded image or the failure. A new [attempt] forgets the old
 * result and loads again.
 */
@Composable
fun rememberEventAsset(url: String, attempt: Int = 0): Result<ImageBitmap>? = key(url, attempt) {
    // key(url, attempt) starts a fresh group on any change, so produceState begins again at null
    // and the old result is dropped.
    val container = LocalAppServices.current
    val image by produceState<Result<ImageBitmap>?>(initialValue = null) {
        // The asset is decoded at full size. Cancellation is rethrown; any other exception is kept
        // as Result.failure for the caller to show.
        value = try {
            Result.success(decodeImage(container.api.downloadAsset(url)))
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            Result.failure(cause)
        }
    }
    image
}

/** What the screen should do with a job's finished picture. */
fun artJobOffer(
    ready: Boolean,
    shown: Boolean,
    drawn: Boolean,
    failed: Boolean,
    loading: Boolean,
): ArtJobOffer = when {
    // The order of these checks decides ties. A ready, shown job that is both drawn and failed is
    // Approvable. A ready, shown job that is none of drawn, failed or loading falls through to
    // Plain.
    !ready -> ArtJobOffer.Plain
    !shown -> ArtJobOffer.Hidden
    drawn -> ArtJobOffer.Approvable
    failed -> ArtJobOffer.Retry
    loading -> ArtJobOffer.Loading
    else -> ArtJobOffer.Plain
}

/**
 * Whether the row says "Ready": not while the picture is still loading or needs
 * another try.
 */
fun saysReady(offer: ArtJobOffer): Boolean =
    offer != ArtJobOffer.Loading && offer != ArtJobOffer.Retry

/**
 * Small spinner beside "Getting the picture", in the secondary text colour.
 */
@Composable
fun PictureLoading() {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            color = MirageColors.textSecondary,
            strokeWidth = 2.dp,
        )
        Text(
            "Getting the picture",
            color = MirageColors.textSecondary,
            style = MirageType.body,
        )
    }
}

/**
 * Shows the failure's text in pink with a full-width button; the ColumnScope receiver lets it sit
 * inside a column such as ArtJobRow's ready slot.
 */
@Composable
fun ColumnScope.PictureRetry(failure: Throwable, onTryAgain: () -> Unit) {
    Line(failureText(failure), color = MirageColors.pink)
    GlassButton("Try again", onClick = onTryAgain, modifier = Modifier.fillMaxWidth())
}
