/*
 * Shows a full-screen dialog for reporting a subject, named by kind and subjectId: the user picks
 * one of three reasons, may add a note, and sends. The chosen reason and the note use saveable
 * state keyed by kind and subjectId, while the sending and error flags are held only in memory.
 * Tapping Send calls submit, which launches the api call on the composition's coroutine scope. On
 * success the dialog closes through onDismiss; on failure it stays open and shows the message.
 * While a send is in flight, the reason rows are disabled and the Send button shows as busy.
 */
package com.prirator.mirage.ui.friends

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
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp

import com.prirator.mirage.LocalAppServices
import com.prirator.mirage.core.model.ReportKind
import com.prirator.mirage.core.model.ReportReason
import com.prirator.mirage.ui.components.GlassButton
import com.prirator.mirage.ui.glass.GlassStyle
import com.prirator.mirage.ui.glass.mirageGlass
import com.prirator.mirage.ui.me.FullScreenGlassDialog
import com.prirator.mirage.ui.shell.GlassCloseButton
import com.prirator.mirage.ui.theme.MirageColors
import com.prirator.mirage.ui.theme.MirageType

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/**
 * The order of this list sets the order of the rows on screen; each pair links the value sent to
 * the api with the label the user sees.
 */
private val REPORT_REASONS = listOf(
    ReportReason.offensive to "Offensive",
    ReportReason.spam to "Spam or fake",
    ReportReason.other to "Something else",
)

@Composable
fun ReportSheet(kind: ReportKind, subjectId: String, onDismiss: () -> Unit) {
    val services = LocalAppServices.current
    val scope = rememberCoroutineScope()
    // Keying on kind and subjectId clears the choice when the sheet is shown for another subject,
    // and keeps it for the same subject across recreation.
    var reason by rememberSaveable(kind, subjectId) {
        mutableStateOf<ReportReason?>(null)
    }
    var note by rememberSaveable(kind, subjectId) {
        mutableStateOf("")
    }
    // These use plain remember, so a recreated sheet starts idle with no error rather than
    // restoring an in-flight state.
    var sending by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Nothing is sent until a reason is chosen, and a second tap during a send is ignored, so each
    // attempt sends at most one report.
    fun submit() {
        val selectedReason = reason ?: return
        if (sending) return
        sending = true
        // A previous failure message is cleared as soon as a retry starts.
        error = null
        scope.launch {
            try {
                // The note is trimmed, so a note of only spaces, such as "   ", is sent as an
                // empty string.
                services.api.report(kind, subjectId, selectedReason, note.trim())
                onDismiss()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Exceptions with no message fall back to toString, so a failed send always shows
                // some text.
                error = e.message ?: e.toString()
            } finally {
                // This runs after success, failure or cancellation, so the rows and the button
                // never stay locked after a send ends.
                sending = false
            }
        }
    }

    FullScreenGlassDialog(onDismiss = onDismiss) {
        // The inset paddings keep content clear of the status bar, the navigation bar and the
        // keyboard, and scrolling keeps the note and Send reachable when the keyboard takes space.
        Column(
            Modifier.fillMaxSize()
                .statusBarsPadding().navigationBarsPadding().imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            Row(
                Modifier.fillMaxWidth().padding(top = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Report", Modifier.weight(1f),
                    color = MirageColors.textPrimary, style = MirageType.title)
                GlassCloseButton(onDismiss)
            }

            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                REPORT_REASONS.forEach { (value, label) ->
                    val selected = reason == value
                    // Each row acts as one button in a radio group: a tap stores its value as
                    // reason, and the selected row switches to the primary glass style and text
                    // colors.
                    Box(
                        Modifier.fillMaxWidth()
                            .defaultMinSize(minHeight = 52.dp)
                            .mirageGlass(
                                CircleShape,
                                if (selected) GlassStyle.primaryButton else GlassStyle.button,
                                interactive = !sending,
                            )
                            .clickable(enabled = !sending, role = Role.RadioButton) { reason = value }
                            .padding(horizontal = 20.dp, vertical = 14.dp),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        Text(
                            label,
                            color = if (selected) MirageColors.primaryButtonText else MirageColors.textPrimary,
                            style = if (selected) MirageType.bodySemibold else MirageType.bodyMedium,
                        )
                    }
                }
            }

            Box(
                Modifier.fillMaxWidth()
                    .defaultMinSize(minHeight = 112.dp)
                    .mirageGlass(RoundedCornerShape(20.dp), GlassStyle.card, interactive = false)
                    .padding(horizontal = 18.dp, vertical = 14.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                BasicTextField(
                    value = note,
                    onValueChange = { note = it },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = MirageType.body.copy(color = MirageColors.textPrimary),
                    cursorBrush = SolidColor(MirageColors.aqua),
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                    minLines = 3,
                    decorationBox = { inner ->
                        Box(contentAlignment = Alignment.TopStart) {
                            // The placeholder appears only while the note is empty and is drawn
                            // before inner, so the typed text sits in the same top-left spot.
                            if (note.isEmpty()) {
                                Text(
                                    "Optional note",
                                    color = MirageColors.pearl.copy(alpha = 0.45f),
                                    style = MirageType.body,
                                )
                            }
                            inner()
                        }
                    },
                )
            }

            // This text appears only after a failed send and goes away when the next submit
            // starts.
            error?.let {
                Text(it, color = MirageColors.amber, style = MirageType.detail)
            }

            Spacer(Modifier.weight(1f))
            // Send stays disabled until a reason is picked and shows busy while a request is in
            // flight, which matches the guards in submit.
            GlassButton(
                "Send",
                primary = true,
                loading = sending,
                enabled = reason != null,
                onClick = { submit() },
            )
            Spacer(Modifier.height(12.dp))
        }
    }
}
