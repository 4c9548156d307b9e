/*
 * A button in the owner's view opens a full-screen editor where the description and reference
 * pictures are edited locally, then saved and turned into a card job. make uploads newly picked
 * pictures, sends a gathering edit holding only the changed fields, refreshes the pack from the
 * reply and then starts the card. restart only starts another card, and approve accepts a finished
 * one. The sending flag keeps make and restart from overlapping, and approving does the same for
 * approve. Every failure goes through fail, which hands the error and the write that was in flight
 * to handleArt, while the job watch supplies the job whose card, artwork and offer are drawn below
 * the form.
 */
package com.prirator.mirage.ui.events.owner

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.prirator.mirage.data.UploadImage
import com.prirator.mirage.LocalAppServices
import com.prirator.mirage.core.logic.EventWriteSite
import com.prirator.mirage.core.model.Gathering
import com.prirator.mirage.core.model.GatheringJob
import com.prirator.mirage.core.model.JobKind
import com.prirator.mirage.data.ApiError
import com.prirator.mirage.data.GatheringEdit
import com.prirator.mirage.ui.components.GlassButton
import com.prirator.mirage.ui.components.GlassCard
import com.prirator.mirage.ui.events.create.Line
import com.prirator.mirage.ui.me.FullScreenGlassDialog
import com.prirator.mirage.ui.theme.MirageColors
import com.prirator.mirage.ui.theme.MirageType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The row that opens the describe screen, so the event can have a card and reference pictures.
 */
@Composable
internal fun DescribeRow(gathering: Gathering) {
    // The flag lives here, so closing the screen removes DescribeScreen from composition and drops
    // all its remembered edits; opening it again starts from the gathering as passed.
    var open by remember { mutableStateOf(false) }
    GlassButton(title = "Describe it and add pictures", onClick = { open = true }, modifier = Modifier.fillMaxWidth())
    if (open) DescribeScreen(gathering = gathering, onClose = { open = false })
}

/**
 * Full-screen editor for the event's description and reference pictures. It saves what changed,
 * starts a card from them, and lets the owner use the finished card.
 */
@Composable
fun DescribeScreen(gathering: Gathering, onClose: () -> Unit) {
    val services = LocalAppServices.current
    val context = LocalContext.current
    // Work launched on this scope is cancelled when the screen leaves composition, which is why
    // every handler rethrows CancellationException instead of reporting it as an error.
    val scope = rememberCoroutineScope()

    // Read fresh whenever work finishes, so the latest close is the one called.
    val close by rememberUpdatedState(onClose)
    // The lambda calls close rather than onClose, so the job watch reaches the newest callback
    // even though the lambda was captured when the watch was first remembered.
    val jobWatch = rememberJobWatch(gathering.id, JobKind.card, { close() })

    // The values the server holds, compared against to know whether there is anything to send.
    val savedDescription = remember { mutableStateOf(gathering.description) }
    val savedIds = remember { mutableStateOf(gathering.referenceUploadIds) }

    // None of these remember calls has a key, so they keep their first values for as long as the
    // screen stays composed, even if a changed gathering is passed in. The text is kept untrimmed
    // while typing and trimmed only when compared and sent.
    val text = remember { mutableStateOf(gathering.description) }
    // Reference upload ids already on the gathering.
    val keptIds = remember { mutableStateOf(gathering.referenceUploadIds) }
    // Newly added pictures, as the URIs the picker handed back; read only when they are sent.
    val added = remember { mutableStateOf<List<Uri>>(emptyList()) }
    // Shared by make and restart, so only one of them runs at a time; it also disables the picture
    // buttons while uploads are under way.
    val sending = remember { mutableStateOf(false) }
    // Guards the approve request against a second tap.
    val approving = remember { mutableStateOf(false) }
    // Whether a card was started from this screen; until then no start-over is offered.
    val sentOnce = remember { mutableStateOf(false) }
    // The id of the job whose card was approved here.
    val approvedId = remember { mutableStateOf<String?>(null) }
    // Set when the card is not available; the screen then only says so.
    val unavailable = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // Bumped by the picture retry button and passed to rememberEventAsset alongside the image URL,
    // so the artwork is asked for again.
    var retryNonce by remember { mutableIntStateOf(0) }

    // Reports a failed write, and drops the pictures when the server says one is gone.
    suspend fun fail(e: Exception, site: EventWriteSite) {
        // Order matters: handleArt reports its message through the errorMessage callback, and the
        // check below reads that value, so it fires only if the text matches character for
        // character.
        jobWatch.refused(e)
        handleArt(
            e, services.gatherings, gathering.id, site,
            { unavailable.value = true }, close, { errorMessage.value = it },
        )
        if (errorMessage.value == "That picture is gone. Add it again.") {
            keptIds.value = emptyList()
            added.value = emptyList()
        }
    }

    // For example, with kept ids [a, b] and one added picture that uploads as c, chosenIds is [a,
    // b, c]; it differs from saved [a, b] and is not empty, so a failed edit is reported as
    // UploadReference. Removing every picture with the text unchanged gives [], which is reported
    // as Other. With nothing changed, the edit is skipped and only the card is started.
    fun make() {
        if (sending.value) return
        sending.value = true; errorMessage.value = null
        scope.launch {
            // The write in progress, which decides how a failure is reported.
            var inFlight = EventWriteSite.Upload
            try {
                // Upload any new pictures first, then save the set they make up.
                val newIds = mutableListOf<String>()
                for (uri in added.value) {
                    // The picture's bytes are read from its URI only here, on the IO dispatcher
                    // rather than the main thread.
                    val bytes = withContext(Dispatchers.IO) { UploadImage.jpeg(context, uri) }
                    // Uploads run one after another; if one fails, added is left unchanged, so the
                    // next tap uploads every new picture again.
                    newIds += services.api.uploadGatheringImage(gathering.id, bytes).uploadId
                }
                // List equality compares elements in order, so the same ids in another order also
                // count as a change.
                val chosenIds = keptIds.value + newIds
                val newText = text.value.trim()
                // Only what actually changed is sent.
                if (newText != savedDescription.value || chosenIds != savedIds.value) {
                    // A change that sets a new, non-empty set of pictures is a reference upload;
                    // anything else is not.
                    inFlight = if (chosenIds != savedIds.value && chosenIds.isNotEmpty()) {
                        EventWriteSite.UploadReference
                    } else {
                        EventWriteSite.Other
                    }
                    // Each field of the edit is null when its value is unchanged, so the request
                    // carries only what differs from the saved state.
                    val updated = services.gatherings.edit(
                        gathering.id,
                        GatheringEdit(
                            description = if (newText != savedDescription.value) newText else null,
                            referenceUploadIds = if (chosenIds != savedIds.value) chosenIds else null,
                        ),
                    )
                    // The server's copy becomes the saved state, then the pack is refreshed.
                    savedDescription.value = updated.description
                    savedIds.value = updated.referenceUploadIds
                    // Taking the reply's ids and clearing added means a later tap neither
                    // re-uploads these pictures nor finds a change to send.
                    keptIds.value = updated.referenceUploadIds
                    added.value = emptyList()
                    // Reset before the refresh, so a refresh failure is not reported as a
                    // reference upload.
                    inFlight = EventWriteSite.Other
                    services.packs.refresh(updated.id, updated.packRev, updated.scheduleRev)
                }
                // Then start the card.
                inFlight = EventWriteSite.Other
                // With inFlight now Other, a failed start is reported as Other even when the edit
                // was skipped and inFlight still held Upload. sentOnce becomes true only after the
                // start succeeds, which is what makes restart available.
                jobWatch.started(services.api.startCard(gathering.id))
                sentOnce.value = true
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                fail(e, inFlight)
            } finally {
                sending.value = false
            }
        }
    }

    // Starts a new card without saving the current text or pictures, and shares make's guard so
    // the two never overlap.
    fun restart() {
        if (sending.value) return
        sending.value = true; errorMessage.value = null
        scope.launch {
            try { jobWatch.started(services.api.startCard(gathering.id)) }
            catch (e: CancellationException) {
                throw e
            } catch (e: Exception) { fail(e, EventWriteSite.Other) }
            finally { sending.value = false }
        }
    }

    // Uses its own flag, so an approve can run while make or restart is sending. approvedId is set
    // only on success, and only the job with that id shows as added, so a later job offers its own
    // approval.
    fun approve(job: GatheringJob) {
        if (approving.value) return
        approving.value = true; errorMessage.value = null
        scope.launch {
            try {
                services.gatherings.approve(gathering.id, job.id)
                approvedId.value = job.id
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                fail(e, EventWriteSite.Approve)
                // On a 400, the job and the gathering are read again.
                if (e is ApiError && e.status == 400) {
                    // Runs after fail, so the error is already reported before the job and the
                    // gathering are read again.
                    refreshAfterRefusal(jobWatch, services.api, services.gatherings, gathering.id, close)
                }
            } finally {
                approving.value = false
            }
        }
    }

    // Picks are appended to what was added before. An empty result, as when the picker is
    // dismissed, changes nothing, and a picture picked twice is added and uploaded twice.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(),
    ) { uris -> if (uris.isNotEmpty()) added.value = added.value + uris }

    FullScreenGlassDialog(onDismiss = onClose) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            ScreenHeader("Describe it and add pictures", onClose)

            if (unavailable.value) {
                // Nothing else is offered while the card is unavailable.
                Text("Not available yet.", style = MirageType.body, color = MirageColors.textPrimary)
                // Returning from the Column lambda skips everything below it, including the job
                // row and the job watch's error.
                return@Column
            }

            Text(
                "A few lines about the event and some pictures. Mirage makes its card from " +
                    "them, and its map art takes their colors.",
                style = MirageType.body, color = MirageColors.textSecondary,
            )

            // The description, saved when you make the card.
            GlassCard(Modifier.fillMaxWidth(), cornerRadius = 16.dp) {
                BasicTextField(
                    value = text.value,
                    onValueChange = { text.value = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 120.dp),
                    textStyle = MirageType.body.copy(color = MirageColors.textPrimary),
                    cursorBrush = SolidColor(MirageColors.aqua),
                )
            }

            GlassButton(
                title = "Add pictures",
                enabled = !sending.value,
                onClick = {
                    picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                },
                modifier = Modifier.fillMaxWidth(),
            )

            // Kept and newly added pictures are counted together. Removing them only clears the
            // local lists; the empty set reaches the server with the next make.
            if (keptIds.value.size + added.value.size > 0) {
                val count = keptIds.value.size + added.value.size
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Line(if (count == 1) "1 picture" else "$count pictures")
                    Spacer(Modifier.weight(1f))
                    // Removes every picture, kept and newly added.
                    GlassButton(
                        title = "Remove the pictures",
                        enabled = !sending.value,
                        onClick = { keptIds.value = emptyList(); added.value = emptyList() },
                    )
                }
            }

            GlassButton(
                title = "Make the card",
                primary = true,
                loading = sending.value,
                onClick = ::make,
                modifier = Modifier.fillMaxWidth(),
            )
            errorMessage.value?.let { Line(it, color = MirageColors.pink) }

            // The card being made or made: its picture, name and subtitle.
            jobWatch.job?.let { job ->
                val result = job.cardResult()
                // artwork stays null while there is no card result. The retry nonce is part of the
                // call, so bumping it requests the image again.
                val artwork = result?.let { rememberEventAsset(it.imageUrl, retryNonce) }
                // The flags passed are whether a card result exists, a constant true, whether the
                // image loaded, whether it failed, and whether a result exists with no artwork
                // yet; artJobOffer turns them into the offer shown below.
                val offer = artJobOffer(
                    result != null,
                    true,
                    artwork?.getOrNull() != null,
                    artwork?.exceptionOrNull() != null,
                    result != null && artwork == null,
                )

                ArtJobRow(
                    job,
                    // Offered only once a card was started here and nothing is being sent.
                    if (sentOnce.value && !sending.value) ::restart else null,
                    offer,
                ) {
                    artwork?.getOrNull()?.let {
                        Image(
                            it,
                            null,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(16.dp)),
                            contentScale = ContentScale.Fit,
                        )
                    }
                    result?.let {
                        Text(it.title, style = MirageType.bodySemibold, color = MirageColors.textPrimary)
                        Line(it.subtitle)
                    }

                    // An approval made here replaces the offer, but only for the job whose id was
                    // approved.
                    if (approvedId.value == job.id) {
                        Line("Added to the event.")
                    } else {
                        when (offer) {
                            ArtJobOffer.Loading -> PictureLoading()
                            // The retry button appears only when the artwork holds an exception; a
                            // Retry offer without one shows nothing.
                            ArtJobOffer.Retry -> artwork?.exceptionOrNull()?.let { e ->
                                PictureRetry(e) { retryNonce++ }
                            }
                            ArtJobOffer.Approvable -> {
                                GlassButton(
                                    "Use this card",
                                    primary = true, loading = approving.value,
                                    onClick = { approve(job) },
                                    modifier = Modifier.fillMaxWidth(),
                                )
                            }
                            else -> Unit
                        }
                    }
                }
            }

            // The job watch's own error, if any.
            jobWatch.error?.let { Line(it, color = MirageColors.pink) }

        }
    }
}
