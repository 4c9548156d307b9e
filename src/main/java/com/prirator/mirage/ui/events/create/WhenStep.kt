/*
 * Lets the user choose a timing preset and, for timed presets, a start and end, then passes the
 * result to onNext. WhenStep keeps the chosen preset and span in saveable state. Tapping a chip
 * seeds a fresh span from the current instant through EventTimes.span. Tapping a time row, or
 * choosing PickDates, calls pick, which chains a date dialog into a time dialog and returns an
 * Instant read in the event's zone. Next is enabled only for AlwaysOn or for a span whose end
 * falls after its start.
 */
package com.prirator.mirage.ui.events.create

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.prirator.mirage.core.logic.EventSpan
import com.prirator.mirage.core.logic.EventTimes
import com.prirator.mirage.core.logic.WhenChoice
import com.prirator.mirage.ui.components.GlassButton
import com.prirator.mirage.ui.components.GlassCard
import com.prirator.mirage.ui.theme.MirageColors
import com.prirator.mirage.ui.theme.MirageType
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

/**
 * The "When?" step of the create flow: pick one of the [WhenChoice] presets
 * and, unless the event is always on, adjust its start and end. Sharing stays
 * on from the start until the end, then switches off by itself.
 */
@Composable
fun WhenStep(
    zone: ZoneId,
    choice: WhenChoice?,
    span: EventSpan?,
    onBack: () -> Unit,
    onNext: (WhenChoice, EventSpan?) -> Unit,
    buttonTitle: String = "Next",
) {
    val context = LocalContext.current
    // rememberSaveable uses choice and span only on first composition, so later changes to those
    // parameters do not reset picked or current.
    var picked by rememberSaveable { mutableStateOf(choice) }
    var current by rememberSaveable { mutableStateOf(span) }

    StepFrame(
        title = "When?",
        onBack = onBack,
        content = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // One chip is drawn per enum entry, in declaration order.
                    for (option in WhenChoice.entries) {
                        Chip(
                            title = option.label,
                            selected = picked == option,
                        ) {
                            picked = option
                            // Every chip tap replaces current with a new span anchored at now,
                            // discarding any times edited earlier. For AlwaysOn the computed span
                            // is later dropped when Next is pressed.
                            current = EventTimes.span(option, Instant.now(), zone)
                            // Pick a start and end: go straight into native
                            // pickers, start first, then end.
                            if (option == WhenChoice.PickDates) {
                                // If EventTimes.span gives null for this preset, the pickers are
                                // skipped.
                                current?.let { initial ->
                                    pick(context, initial.startsAt, zone) { start ->
                                        val moved = initial.withStart(start)
                                        current = moved
                                        // The end picker opens at moved.endsAt, and the final span
                                        // is built from moved, so the start picked a moment
                                        // earlier is kept.
                                        pick(context, moved.endsAt, zone) { end ->
                                            current = moved.copy(endsAt = end)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Copying the delegated state into a local val lets the branches below smart-cast
                // it to non-null.
                val span = current
                when {
                    // AlwaysOn is checked first, so its text replaces the time rows even if a span
                    // exists. With no preset and no span, nothing is shown.
                    picked == WhenChoice.AlwaysOn ->
                        Line(
                            "For a place people keep coming back to. Each guest starts off and taps " +
                                "\"I'm out\" to share while inside the area.",
                        )
                    span != null -> {
                        GlassCard(
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                // Tap a row to change it; the summary below updates live.
                                val startText = EventTimes.rowText(span.startsAt, zone)
                                TimeRow("Starts", startText) {
                                    // The callback captures this composition's span. Because the
                                    // dialogs finish later, the edit builds on that snapshot.
                                    pick(context, span.startsAt, zone) { current = span.withStart(it) }
                                }
                                val endText = EventTimes.rowText(span.endsAt, zone)
                                TimeRow("Ends", endText) {
                                    // Only the end changes here, through copy, while the start
                                    // stays as captured.
                                    pick(context, span.endsAt, zone) { current = span.copy(endsAt = it) }
                                }
                            }
                        }
                        // Instants compare chronologically and equality counts as invalid, so
                        // 10:00 to 10:00 shows the pink warning and disables Next.
                        if (span.endsAt > span.startsAt) {
                            Line("${EventTimes.lengthText(span)}. Sharing switches off by itself at the end.")
                        } else {
                            Line("The end must be after the start.", color = MirageColors.pink)
                        }
                        // The zone note appears only when the event zone differs from the device's
                        // default zone.
                        if (zone != ZoneId.systemDefault()) {
                            Line("Times are in the event's time zone, ${EventTimes.placeName(zone)}.")
                        }
                    }
                }
            }
        },
        bottom = {
            val nextEnabled = picked != null && (
                picked == WhenChoice.AlwaysOn ||
                    (current?.endsAt?.let { end -> end > current!!.startsAt } == true)
                )
            GlassButton(title = buttonTitle, primary = true, enabled = nextEnabled) {
                // AlwaysOn sends a null span. Other presets send current, which the enabled check
                // guarantees is non-null and ends after it starts.
                picked?.let { onNext(it, if (it == WhenChoice.AlwaysOn) null else current) }
            }
        },
    )
}

/** One tappable row in the When card: a label and its current date and time. */
@Composable
private fun TimeRow(label: String, value: String, onClick: () -> Unit) {
    // The whole row is clickable, and the padding is applied after clickable, so the touch area
    // includes it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(label, color = MirageColors.textSecondary, style = MirageType.body)
        Text(value, color = MirageColors.textPrimary, style = MirageType.bodyMedium)
    }
}

/**
 * Date then time via the platform pickers, presented in [zone].
 * The two stock Android pickers chain inside their callbacks, reading
 * input in the event's zone rather than the device's.
 */
private fun pick(context: Context, from: Instant, zone: ZoneId, onPicked: (Instant) -> Unit) {
    // Converting to the event zone seeds both dialogs with that zone's wall-clock fields rather
    // than the device's.
    val current = from.atZone(zone)
    DatePickerDialog(
        context,
        { _, year, month, day ->
            val date = LocalDate.of(year, month + 1, day)
            // The time dialog opens only after a date is confirmed, and it uses a 24-hour view.
            // LocalTime.of(hour, minute) sets seconds to zero, so the resulting Instant is
            // whole-minute.
            TimePickerDialog(
                context,
                { _, hour, minute -> onPicked(EventTimes.at(date, LocalTime.of(hour, minute), zone)) },
                current.hour,
                current.minute,
                true,
            ).show()
        },
        current.year,
        current.monthValue - 1,
        current.dayOfMonth,
    ).show()
}
