/*
 * Shows a button that opens a full-screen flow for fitting an organiser's own picture of the event
 * onto the real map and approving the result. The organiser picks an image, which `pickAndReadMap`
 * loads and reports back through callbacks, then pairs up to three taps on the picture with taps
 * on the real map. Completed pairs are sent with `startMap`, and a job watch follows the resulting
 * map job until it is ready. A ready result is shown only if it matches the points currently
 * placed; it can then be approved. All draft state lives in remembered Compose state, and the
 * write helpers report failures through the shared `fail` path.
 */
package com.prirator.mirage.ui.events.owner

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.prirator.mirage.LocalAppServices
import com.prirator.mirage.core.logic.EventWriteSite
import com.prirator.mirage.core.model.Gathering
import com.prirator.mirage.core.model.GatheringJob
import com.prirator.mirage.core.model.JobKind
import com.prirator.mirage.core.model.JobState
import com.prirator.mirage.data.ApiError
import com.prirator.mirage.data.ControlPoint
import com.prirator.mirage.ui.components.GlassButton
import com.prirator.mirage.ui.events.create.Line
import com.prirator.mirage.ui.events.map.MapFocus
import com.prirator.mirage.ui.events.map.RealWorldMap
import com.prirator.mirage.ui.events.map.rememberRealWorldMapState
import com.prirator.mirage.ui.me.FullScreenGlassDialog
import com.prirator.mirage.ui.theme.MirageColors
import com.prirator.mirage.ui.theme.MirageType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * A button that opens [AddMapScreen] for the gathering.
 */
@Composable
fun MapRow(gathering: Gathering) {
    // Local to this row, so the screen is open only while this composable stays in composition.
    var adding by remember { mutableStateOf(false) }
    GlassButton(
        title = "Add a map",
        modifier = Modifier.fillMaxWidth(),
        onClick = { adding = true },
    )
    // The dialog is composed only while `adding` is true; closing it drops all of its remembered
    // draft state.
    if (adding) {
        AddMapScreen(gathering, onClose = { adding = false })
    }
}

/**
 * Lets the organiser upload the event's own map, pair spots on it with spots on the real
 * map, and turn it into a map job that can then be approved.
 */
@Composable
fun AddMapScreen(gathering: Gathering, onClose: () -> Unit) {
    val services = LocalAppServices.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Coroutines launched earlier read this, so they call the newest `onClose` rather than the one
    // captured when they started.
    val close by rememberUpdatedState(onClose)
    val realWorldState = rememberRealWorldMapState()

    // The lambda closes the screen, so the watch can end the flow from its own updates.
    val watch = rememberJobWatch(gathering.id, JobKind.map, { close() })

    // Keyed on the boundary, so the map's home focus is rebuilt only when the boundary changes.
    val home = remember(gathering.boundary) { MapFocus.Fit(gathering.boundary) }

    var picked by remember { mutableStateOf<PickedMap?>(null) }
    var spots by remember { mutableStateOf(listOf<SpotPair>()) }
    var picking by remember { mutableStateOf(false) }
    var sending by remember { mutableStateOf(false) }
    var approving by remember { mutableStateOf(false) }

    var unavailable by remember { mutableStateOf(false) }
    var approvedId by remember { mutableStateOf<String?>(null) }
    var lastSent by remember { mutableStateOf<MapRequest?>(null) }
    var retries by remember { mutableIntStateOf(0) }
    var error by remember { mutableStateOf<String?>(null) }

    // Reports a failed write; a picture the server no longer has resets the whole draft.
    suspend fun fail(e: Exception, site: EventWriteSite) {
        // The watch sees every refusal before `handleArt` turns it into UI state.
        watch.refused(e)
        handleArt(e, services.gatherings, gathering.id, site, { unavailable = true }, close, { error = it })
        // This relies on `handleArt` setting exactly this message; if the wording changes on
        // either side, the draft stops resetting.
        if (error == "That picture is gone. Add it again.") {
            picked = null
            spots = emptyList()
            lastSent = null
        }
    }

    // A null uri means the picker was dismissed, and the current draft is kept.
    val pick = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Set before the coroutine starts, so the spinner shows at once; `pickAndReadMap` clears
        // it through `onPicking`.
        picking = true
        error = null
        scope.launch {
            pickAndReadMap(
                services = services, gathering = gathering,
                context = context, uri = uri,
                onPicked = { picked = it },
                onSpotPairs = { spots = it },
                watch = watch,
                onUnavailable = { unavailable = true },
                close = close,
                onError = { error = it },
                onLastSent = { lastSent = it },
                onPicking = { picking = it },
            )
        }
    }

    fun send(request: MapRequest) {
        // Drops repeat taps while a request is in flight, so one tap starts at most one job.
        if (sending) return
        sending = true
        error = null
        scope.launch {
            try {
                // `lastSent` is set only after `startMap` returns and the watch has the new job,
                // so a failed send keeps the previous request for retry.
                watch.started(services.api.startMap(gathering.id, request.uploadId, request.points))
                lastSent = request
            } catch (e: CancellationException) {
                // Cancellation, for example when the screen leaves composition, is rethrown so it
                // is never reported as a failed write.
                throw e
            } catch (e: Exception) {
                fail(e, EventWriteSite.UploadReference)
            } finally {
                // Runs on success, failure and cancellation, so the button can never stay stuck in
                // its sending state.
                sending = false
            }
        }
    }

    fun approve(job: GatheringJob) {
        // Same single-flight guard as `send`, using its own flag.
        if (approving) return
        approving = true
        error = null
        scope.launch {
            try {
                services.gatherings.approve(gathering.id, job.id)
                // Recorded so the job row shows "Added to the event." for this job id rather than
                // the approve button.
                approvedId = job.id
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                fail(e, EventWriteSite.Approve)
                // A bad request means the job changed under us; reload it.
                if (e is ApiError && e.status == 400) {
                    refreshAfterRefusal(watch, services.api, services.gatherings, gathering.id, close)
                }
            } finally {
                approving = false
            }
        }
    }

    // Only spots that have both halves are sent.
    val completed = spots.filter { it.at != null }
    // The `!!` holds because `completed` keeps only spots whose `at` is set; with no picture the
    // list is empty.
    val wireLocal = picked?.run { completed.map { ControlPoint(it.x, it.y, it.at!!.lat, it.at.lon) } }
        ?: emptyList()

    val job = watch.job
    // Non-null only when the watched job is in the ready state and carries a map result.
    val ready = job?.takeIf { it.state == JobState.ready }?.mapResult()
    // Once two spots are placed, a result only counts if it was made from exactly those points.
    val art = ready?.takeIf { completed.size < 2 || lastSent?.points == wireLocal }

    FullScreenGlassDialog(onClose) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            ScreenHeader("Add a map", onClose)

            if (unavailable) {
                Text(
                    "Not available yet.",
                    color = MirageColors.textPrimary,
                    style = MirageType.body,
                )
                // Returns from the Column content, so only the header and this notice are drawn.
                return@Column
            }

            // Keyed on the affine, so the transform is recomputed only when a different result
            // arrives.
            val origin = art?.let { remember(it.affine) { resultPixelToWorld(it.affine) } }

            // `retries` is passed through, so bumping it makes the asset load again after a
            // failure.
            val source = art?.run { rememberEventAsset(imageUrl, retries) }
            // The bitmap is used only when a transform exists to place it.
            val bitmap = source?.getOrNull()?.takeIf { origin != null }
            val reason = source?.exceptionOrNull()
            // The last flag means the result exists but its image has no load outcome yet.
            val offer = artJobOffer(
                ready != null,
                art != null,
                bitmap != null,
                reason != null,
                art != null && source == null,
            )

            if (picked == null) {
                Line("Upload the event's own map. Tap the same spot on it and on the real map, two or three times, and Mirage redraws it in the Mirage style.")
            } else {
                // `picked!!` is needed because `picked` is a delegated state property and is not
                // smart-cast.
                PictureSpots(
                    picked!!.picture,
                    picked!!.width,
                    picked!!.height,
                    spots,
                    { x, y ->
                        // A new tap replaces one still waiting for its real-map spot; at most
                        // three spots are kept.
                        val last = spots.lastOrNull()
                        // For example, with [A placed, B pending] a tap gives [A, new]; with three
                        // complete spots the tap is ignored.
                        spots = when {
                            last != null && last.at == null -> spots.dropLast(1) + SpotPair(x, y)
                            spots.size < 3 -> spots + SpotPair(x, y)
                            else -> spots
                        }
                    },
                    Modifier.fillMaxWidth().height(200.dp).clip(RoundedCornerShape(16.dp)),
                )
            }

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .clip(RoundedCornerShape(24.dp)),
                contentAlignment = Alignment.TopStart,
            ) {
                RealWorldMap(
                    Modifier.fillMaxSize(),
                    realWorldState,
                    home,
                    gathering.boundary,
                    onTap = { c ->
                        // Completes the latest picture spot with the tapped real-world place.
                        val last = spots.lastOrNull()
                        if (last != null && last.at == null) {
                            // A tap on the real map with no pending picture spot changes nothing.
                            spots = spots.dropLast(1) + last.copy(at = c)
                        }
                    },
                )
                // The finished map when there is one, else a live preview from the placed spots.
                when {
                    // A matching result waits for its bitmap and transform and draws nothing
                    // meanwhile; it does not fall back to the preview.
                    art != null -> if (bitmap != null && origin != null) {
                        PictureOverlay(realWorldState, bitmap, art.width, art.height, origin)
                    }
                    picked != null -> {
                        // A null transform from the current points leaves the map without an
                        // overlay.
                        val live = MapAlign.pixelToWorld(wireLocal)
                        if (live != null) {
                            PictureOverlay(realWorldState, picked!!.picture, picked!!.width, picked!!.height, live)
                        }
                    }
                }
                MapSpots(realWorldState, spots)
            }

            if (picked != null) {
                when {
                    // A pending spot takes priority over the count messages; three complete spots
                    // show no hint.
                    spots.lastOrNull()?.at == null && spots.isNotEmpty() ->
                        Line("Now tap the same spot on the real map.")
                    completed.isEmpty() ->
                        Line("Tap a spot on your map, then the same spot on the real map.")
                    completed.size == 1 ->
                        Line("Tap a second spot on your map.")
                    completed.size == 2 ->
                        Line("Tap a third spot, or make the map.")
                }
            }

            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Disabled while sending, so the picture cannot change under an in-flight request.
                GlassButton(
                    title = if (picked == null) "Pick your map" else "Pick another map",
                    enabled = !sending,
                    loading = picking,
                    modifier = Modifier.weight(1f),
                    onClick = {
                        pick.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    },
                )
                // Clearing removes the spots only; the picked picture stays.
                if (spots.isNotEmpty()) {
                    GlassButton(
                        title = "Clear the points",
                        enabled = !sending,
                        modifier = Modifier.weight(1f),
                        onClick = { spots = emptyList() },
                    )
                }
            }

            // `mine` is captured so the request uses the upload id of the picture on screen when
            // the button is tapped.
            picked?.let { mine ->
                val spotsOk = completed.size >= 2
                // At least two complete pairs are required, and the button stays disabled while a
                // new picture is loading.
                GlassButton(
                    title = "Make the map",
                    primary = true,
                    loading = sending,
                    enabled = spotsOk && !picking,
                    modifier = Modifier.fillMaxWidth(),
                    onClick = {
                        send(MapRequest(mine.uploadId, wireLocal))
                    },
                )
            }

            // Errors from picking, sending and approving share this single line.
            error?.let { Line(it, MirageColors.pink) }

            // The job row appears only when `artJobOffer` decides there is something to offer.
            val seen = job?.takeIf { offer != ArtJobOffer.Hidden }
            if (seen != null) {
                // Retrying resends the last request, unless one is already being sent.
                val retry: (() -> Unit)? = lastSent?.takeIf { !sending }?.let { request ->
                    { send(request) }
                }
                // The retry action is null when nothing has been sent yet or a send is running.
                ArtJobRow(seen, retry, offer) {
                    if (approvedId == seen.id) {
                        Line("Added to the event.")
                    } else {
                        when (offer) {
                            ArtJobOffer.Loading -> PictureLoading()
                            ArtJobOffer.Retry -> reason?.let {
                                // Incrementing `retries` re-keys `rememberEventAsset` and starts a
                                // fresh load of the result image.
                                PictureRetry(it) {
                                    retries++
                                }
                            }
                            ArtJobOffer.Approvable -> {
                                val mapResult = seen.mapResult()
                                // Approval is offered only for results made from an uploaded
                                // picture.
                                if (mapResult != null && mapResult.fromUpload) {
                                    GlassButton(
                                        title = "Use this map",
                                        primary = true,
                                        loading = approving,
                                        modifier = Modifier.fillMaxWidth(),
                                        onClick = { approve(seen) },
                                    )
                                }
                            }
                            else -> {}
                        }
                    }
                }
            }
            // Errors reported by the job watch are shown separately from this screen's own
            // `error`.
            watch.error?.let { Line(it, MirageColors.pink) }
        }
    }
}
