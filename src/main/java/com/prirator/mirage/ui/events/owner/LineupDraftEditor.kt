/*
 * Reviews a parsed lineup draft: its stages with their acts, then saves it in the job's mode.
 * After a save the owner can undo it, which restores the lineup the event had before.
 */
package com.prirator.mirage.ui.events.owner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prirator.mirage.AppServices
import com.prirator.mirage.LocalAppServices
import com.prirator.mirage.core.logic.EventWriteSite
import com.prirator.mirage.core.model.Gathering
import com.prirator.mirage.core.model.LineupMode
import com.prirator.mirage.core.model.PackLineup
import com.prirator.mirage.ui.components.GlassButton
import com.prirator.mirage.ui.components.GlassCard
import com.prirator.mirage.ui.events.create.Line
import com.prirator.mirage.ui.events.create.lineAfter
import com.prirator.mirage.ui.theme.MirageColors
import com.prirator.mirage.ui.theme.MirageType
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/** The saved gathering's pack is fetched again, so the Schedule tab shows the new lineup. */
private suspend fun refreshPack(services: AppServices, updated: Gathering) {
    // The id and both revisions come from the gathering handed in, not from the screen's gathering
    // parameter. The fetched pack therefore matches what the write produced.
    services.packs.refresh(updated.id, updated.packRev, updated.scheduleRev)
}

/**
 * The screen moves through three phases in order: unsaved, saved and undone. The two saveable
 * flags choose which message and buttons show.
 */
@Composable
fun LineupDraftEditor(
    gathering: Gathering,
    draft: PackLineup,
    mode: LineupMode,
    current: PackLineup?,
    onBack: () -> Unit,
    onClose: () -> Unit,
) {
    val services = LocalAppServices.current
    val scope = rememberCoroutineScope()
    // Keyed on draft, so a new draft replaces this state. It is plain remember, so after
    // recreation it starts again from draft.
    val lineup = remember(draft) { mutableStateOf(draft) }
    // These flags survive activity recreation. Because draft is an input, both reset to false when
    // a different draft arrives.
    val saved = rememberSaveable(draft, key = "lineup_saved") { mutableStateOf(false) }
    val undone = rememberSaveable(draft, key = "lineup_undone") { mutableStateOf(false) }
    // busy and error are not saveable, so after recreation no write shows as running and the last
    // error is gone.
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    // One write at a time; a refusal becomes the line under the buttons.
    fun write(site: EventWriteSite, work: suspend () -> Unit) {
        // A tap while a write runs is ignored, so Save and Undo never overlap. busy also drives
        // the buttons' loading spinner.
        if (busy.value) return
        busy.value = true
        error.value = null
        scope.launch {
            try {
                work()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Any other failure becomes the text lineAfter builds from the gathering id, the
                // exception and the write site.
                error.value = services.gatherings.lineAfter(gathering.id, e, site)
            } finally {
                // The finally block clears busy after success, failure and cancellation alike, so
                // the buttons never stay stuck loading.
                busy.value = false
            }
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        ScreenHeader(title = "Check the lineup", onClose = onClose)
        val draftNow = lineup.value
        // The suffix appears only in add mode with an existing lineup that has acts. With add mode
        // and a null current, or current with no acts, the summary is plain.
        val adding = mode == LineupMode.add && !current?.acts.isNullOrEmpty()
        Line(
            "${draftNow.acts.size} acts on ${draftNow.stages.size} stages over ${draftNow.days.size} days" +
                if (adding) ", added to the lineup you have" else "",
        )
        // Stages are sorted by their order field; acts keep the draft's order within each stage.
        draftNow.stages.sortedBy { it.order }.forEach { stage ->
            GlassCard(Modifier.fillMaxWidth(), padding = 14.dp) {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(stage.name, style = MirageType.bodyMedium, color = MirageColors.textPrimary)
                    draftNow.acts.filter { it.stageId == stage.id }.forEach { act ->
                        val day = draftNow.days.firstOrNull { it.id == act.dayId }?.label
                        Line(listOfNotNull(act.name, day).joinToString(" · "))
                    }
                }
            }
        }
        // Acts whose stageId matches no stage fall into none of the cards above, so they are
        // listed here instead.
        val loose = draftNow.acts.filter { act -> draftNow.stages.none { it.id == act.stageId } }
        if (loose.isNotEmpty()) Line("No stage: " + loose.joinToString(", ") { it.name })

        // The error line sits above the buttons in every phase.
        error.value?.let { Line(it, color = MirageColors.pink) }
        when {
            // undone is checked first, so it wins even while saved is also true.
            undone.value -> {
                Line("The lineup is back as it was.")
                GlassButton(title = "Done", onClick = onClose)
            }
            saved.value -> {
                Line("Saved to the event.")
                GlassButton(title = "Done", primary = true, onClick = onClose)
                // Undo reports under the same LineupSave site as the save, so its refusal text is
                // built the same way.
                GlassButton(title = "Undo", loading = busy.value) {
                    write(EventWriteSite.LineupSave) { undoLineupDraft(services, gathering, undone, ::refreshPack) }
                }
            }
            else -> {
                // saveLineupDraft gets the mode and the lineup and saved states, and it calls
                // refreshPack with the gathering it saved.
                GlassButton(title = "Save the lineup", primary = true, loading = busy.value) {
                    write(EventWriteSite.LineupSave) { saveLineupDraft(services, gathering, mode, lineup, saved, ::refreshPack) }
                }
                GlassButton(title = "Back", onClick = onBack)
            }
        }
    }
}
