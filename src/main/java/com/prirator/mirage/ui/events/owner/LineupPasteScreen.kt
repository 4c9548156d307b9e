/*
 * Lets an event owner turn pasted text or timetable photos into a lineup draft. LineupRow only
 * toggles the full-screen LineupPasteScreen. That screen uploads any picked photos one at a time,
 * sends the text and upload ids to the lineup parser, and follows the server job through a job
 * watch. Failures go to handleArt, which can mark the screen unavailable, close it or set an error
 * line. When the job has a result, See the draft decodes it into pendingDraft, and
 * LineupDraftEditor replaces the form until back clears it.
 */
package com.prirator.mirage.ui.events.owner

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.LocalSaveableStateRegistry
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.prirator.mirage.LocalAppServices
import com.prirator.mirage.core.logic.EventWriteSite
import com.prirator.mirage.core.logic.LineupDraft
import com.prirator.mirage.core.model.Gathering
import com.prirator.mirage.core.model.JobKind
import com.prirator.mirage.core.model.LineupMode
import com.prirator.mirage.core.model.PackLineup
import com.prirator.mirage.ui.components.GlassButton
import com.prirator.mirage.ui.components.GlassCard
import com.prirator.mirage.ui.events.create.Line
import com.prirator.mirage.ui.events.create.jsonSaver
import com.prirator.mirage.ui.me.FullScreenGlassDialog
import com.prirator.mirage.ui.shell.GlassCloseButton
import com.prirator.mirage.ui.theme.MirageColors
import com.prirator.mirage.ui.theme.MirageType
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.PairSerializer
import kotlinx.serialization.builtins.nullable

/** Button that opens the lineup paste screen. */
@Composable
fun LineupRow(gathering: Gathering) {
    // showPaste is saved under its own key in the event page's state, so the paste screen stays
    // open across recompositions and the page's move into the lineup list, and closes only through
    // its onClose callback.
    var showPaste by rememberSaveable(key = "lineup_paste") { mutableStateOf(false) }
    GlassButton(
        title = "Paste the lineup",
        onClick = { showPaste = true },
        modifier = Modifier.fillMaxWidth(),
    )
    if (showPaste) LineupPasteScreen(gathering = gathering, onClose = { showPaste = false })
}

/** Paste-or-photo lineup import. Replace/Add is shown only when the lineup already has acts. */
@Composable
fun LineupPasteScreen(gathering: Gathering, onClose: () -> Unit) {
    val services = LocalAppServices.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Coroutines and the job watch may close the screen later, so they use the latest onClose.
    val currentClose by rememberUpdatedState(onClose)

    // collectAsState makes the screen recompose when the packs map changes. lineup is null when
    // there is no pair for this gathering or its pack has no lineup, and hasActs is then false.
    val lineup = services.packs.pairs.collectAsState().value[gathering.id]?.pack?.lineup
    val hasActs = (lineup?.acts ?: emptyList()).isNotEmpty()

    var text by remember { mutableStateOf("") }
    var photos by remember { mutableStateOf<List<Uri>>(emptyList()) }
    // Replace is the default, and mode is only sent as chosen when hasActs is true.
    var mode by remember { mutableStateOf(LineupMode.replace) }
    // sending stays true from the Read tap until the parse coroutine ends or an upload fails. It
    // blocks double taps, disables the photo buttons and hides Retry.
    var sending by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Only handleArt sets this flag, and once it is set the whole form is replaced by a single
    // line.
    var unavailable by remember { mutableStateOf(false) }

    // The last request that started a job, so a Retry re-uploads nothing.
    var lastRequest by remember { mutableStateOf<ParseRequest?>(null) }
    // Holds a decoded draft with the mode returned by the job. While it is non-null the dialog
    // shows the editor instead of the form.
    var pendingDraft by rememberSaveable(
        key = "lineup_draft",
        stateSaver = jsonSaver(PairSerializer(PackLineup.serializer(), LineupMode.serializer()).nullable),
    ) { mutableStateOf<Pair<PackLineup, LineupMode>?>(null) }
    // The last argument is true only while no draft is open, so it changes each time the editor
    // opens or closes.
    val watch = rememberJobWatch(gathering.id, JobKind.lineup, { currentClose() }, pendingDraft == null)

    // Each pick is appended, so several picks add up until Clear photos. An empty result, as from
    // a cancelled picker, leaves the list unchanged.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(),
    ) { uris -> if (uris.isNotEmpty()) photos = photos + uris }

    // Clears the previous job and error first, so the job row vanishes during a new attempt. Read
    // calls it after uploading, and Retry calls it with a saved request. lastRequest is stored
    // only after the server accepts the job.
    fun parse(request: ParseRequest) {
        watch.job = null; error = null
        scope.launch {
            try {
                val job = services.api.parseLineup(gathering.id, request.text, request.uploadIds, request.mode)
                watch.started(job)
                lastRequest = request
            } catch (e: CancellationException) {
                // Rethrowing keeps cancellation, such as the screen leaving composition, from
                // being treated as a failure.
                throw e
            } catch (e: Exception) {
                watch.refused(e)
                // The site tells handleArt what failed: a text-only parse, or a parse that refers
                // to uploaded images.
                val site = if (request.uploadIds.isEmpty()) EventWriteSite.LineupParse else EventWriteSite.UploadReference
                handleArt(e, services.gatherings, gathering.id, site, { unavailable = true }, currentClose, { error = it })
                // The uploaded picture is gone, so the photos and the saved request are dropped.
                if (error == "That picture is gone. Add it again.") {
                    photos = emptyList(); lastRequest = null
                }
            } finally {
                // Runs on both success and failure, so sending always ends when this coroutine
                // ends. The Read coroutine leaves sending true when it hands off to parse.
                sending = false
            }
        }
    }

    // The dialog's window brings saved state of its own: the editor keeps its states in the event
    // page's, so that they outlast the page's move into the lineup list.
    val pageState = LocalSaveableStateRegistry.current
    // Back or dismiss first returns from the draft editor to the form, and only a second one
    // closes the screen.
    FullScreenGlassDialog({ if (pendingDraft != null) pendingDraft = null else onClose() }) {
        val parsed = pendingDraft
        if (parsed != null) {
            val (draft, draftMode) = parsed
            // The editor's back callback only clears pendingDraft, so the text, photos and job
            // stay for another look.
            CompositionLocalProvider(LocalSaveableStateRegistry provides pageState) {
                LineupDraftEditor(gathering, draft, draftMode, lineup, { pendingDraft = null }, onClose)
            }
            // Returning here skips building the form while the draft is shown.
            return@FullScreenGlassDialog
        }
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            ScreenHeader(title = "Paste the lineup", onClose = onClose)

            when {
                unavailable -> Text("Not available yet.", style = MirageType.body, color = MirageColors.textPrimary)
                else -> {
                    Text(
                        "A copied timetable, a message or a list. Mirage turns it into a draft you can fix before it goes live.",
                        style = MirageType.body,
                        color = MirageColors.textSecondary,
                    )

                    GlassCard(Modifier.fillMaxWidth(), cornerRadius = 16.dp, interactive = false) {
                        BasicTextField(
                            value = text,
                            onValueChange = { text = it },
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 140.dp),
                            textStyle = MirageType.body.copy(color = MirageColors.textPrimary),
                            cursorBrush = SolidColor(MirageColors.aqua),
                            decorationBox = { inner ->
                                if (text.isEmpty()) {
                                    // The placeholder shows only while the text is empty. inner()
                                    // then draws the actual field on top of it.
                                    Text("Paste it here", style = MirageType.body, color = MirageColors.textSecondary)
                                }
                                inner()
                            },
                        )
                    }

                    // Disabled while sending, since the upload reads the picked URIs.
                    GlassButton(
                        title = "Add photos of the timetable",
                        onClick = {
                            picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                        },
                        enabled = !sending,
                        modifier = Modifier.fillMaxWidth(),
                    )

                    if (photos.isNotEmpty()) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // With one photo the takeIf keeps "1 photo". With 3 it yields null,
                            // and the elvis gives "3 photos".
                            Line("1 photo".takeIf { photos.size == 1 } ?: "${photos.size} photos")
                            Spacer(Modifier.weight(1f))
                            GlassButton("Clear photos", onClick = { photos = emptyList() }, enabled = !sending)
                        }
                    }

                    // The choice is hidden when there are no acts, and the request then forces
                    // replace whatever mode holds.
                    if (hasActs) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            GlassButton(
                                title = "Replace the lineup",
                                primary = mode == LineupMode.replace,
                                onClick = { mode = LineupMode.replace },
                                modifier = Modifier.weight(1f),
                            )
                            GlassButton(
                                title = "Add to it",
                                primary = mode == LineupMode.add,
                                onClick = { mode = LineupMode.add },
                                modifier = Modifier.weight(1f),
                            )
                        }
                    }

                    // Taps are ignored while sending. The button is enabled only when there is
                    // non-blank text or at least one photo.
                    GlassButton(
                        title = "Read the lineup",
                        primary = true,
                        onClick = {
                            if (sending) return@GlassButton
                            sending = true; error = null
                            scope.launch {
                                try {
                                    // Uploads run one after another in photo order. Each image is
                                    // converted to JPEG on the IO dispatcher and its returned
                                    // upload id is kept. If any upload throws, no ids reach parse.
                                    val uploadIds = photos.map { uri ->
                                        val jpeg = withContext(Dispatchers.IO) { lineupJpeg(context, uri) }
                                        services.api.uploadGatheringImage(gathering.id, jpeg).uploadId
                                    }
                                    // parse launches its own coroutine, so this one ends here
                                    // while sending stays true until that one finishes.
                                    parse(
                                        ParseRequest(
                                            text = text.trim(),
                                            uploadIds = uploadIds,
                                            mode = if (hasActs) mode else LineupMode.replace,
                                        )
                                    )
                                } catch (e: CancellationException) {
                                    throw e
                                } catch (e: Exception) {
                                    // Reset here because parse never ran, so its finally block
                                    // cannot clear sending.
                                    sending = false
                                    watch.refused(e)
                                    handleArt(e, services.gatherings, gathering.id, EventWriteSite.Upload,
                                        { unavailable = true }, currentClose, { error = it })
                                }
                            }
                        },
                        loading = sending,
                        enabled = text.isNotBlank() || photos.isNotEmpty(),
                        modifier = Modifier.fillMaxWidth(),
                    )

                    error?.let { Line(it, color = MirageColors.pink) }
                    // The job row shows whenever watch.job is set. parse clears it at the start of
                    // each attempt.
                    watch.job?.let { job ->
                        ArtJobRow(job, lastRequest?.takeIf { !sending }?.let { request -> { sending = true; parse(request) } }) {
                            // If the job has no lineup result, or decode returns null, the tap
                            // does nothing. The mode paired with the draft comes from the result,
                            // not from the local toggle.
                            GlassButton(
                                title = "See the draft",
                                primary = true,
                                onClick = {
                                    job.lineupResult()?.let { res ->
                                        LineupDraft.decode(res.lineup)?.let { draft -> pendingDraft = draft to res.mode }
                                    }
                                },
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }
                    }
                    // The watch's own error is shown apart from the screen's error, below the job
                    // row.
                    watch.error?.let { Line(it, color = MirageColors.pink) }
                }
            }
        }
    }
}

/** Header with the title on the left and a close button on the right. */
@Composable
fun ScreenHeader(title: String, onClose: () -> Unit) {
    // The weight on the title takes the remaining width, which pushes the close button to the
    // right edge.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(title, style = MirageType.title, color = MirageColors.textPrimary, modifier = Modifier.weight(1f))
        GlassCloseButton(onClose)
    }
}

/** The inputs of one parse, kept so it can be retried. */
private class ParseRequest(val text: String, val uploadIds: List<String>, val mode: LineupMode)
