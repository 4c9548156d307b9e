/*
 * Renders a full-screen loading layout: a dimmed ring decoration is centered behind a column that
 * holds the title at the top and a glass card below it. The card holds a spinner and two lines of
 * text, and it is centered vertically in the height left under the title. The composable keeps no
 * state. Everything shown comes from the two parameters, and a null festival name switches both
 * text lines to their generic wording.
 */
package com.prirator.mirage.ui.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.prirator.mirage.ui.components.GlassCard
import com.prirator.mirage.ui.glass.GlassIridescentRings
import com.prirator.mirage.ui.theme.MirageColors
import com.prirator.mirage.ui.theme.MirageType

@Composable
fun PackLoadingView(title: String, festivalName: String?) {
    // TopStart applies only to children that do not set their own alignment. The rings override it
    // with Center, and the column fills the whole box anyway.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // This is declared before the column, so it is drawn underneath it. The 0.60 alpha keeps
        // it faint behind the card.
        GlassIridescentRings(
            count = 3,
            baseDiameter = 160.dp,
            spacing = 64.dp,
            modifier = Modifier
                .align(Alignment.Center)
                .alpha(0.60f),
        )

        // statusBarsPadding keeps the title clear of the status bar. spacedBy adds an 18dp gap
        // between every pair of children, including the gaps next to the spacers.
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            Text(
                text = title,
                style = MirageType.title,
                color = MirageColors.textPrimary,
                modifier = Modifier.padding(start = 20.dp, top = 8.dp),
            )
            // This spacer and the one after the card split the leftover height equally, which
            // centers the card below the title. For example, 400dp of spare height gives 200dp
            // above the card and 200dp below it.
            Spacer(Modifier.weight(1f))
            GlassCard(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp),
                cornerRadius = 24.dp,
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // No progress value is passed, so the indicator spins indefinitely instead of
                    // showing a fraction.
                    CircularProgressIndicator(color = MirageColors.pearl)
                    // A null festivalName falls back to a generic heading.
                    Text(
                        text = festivalName ?: "Loading festival",
                        style = MirageType.heading,
                        color = MirageColors.textPrimary,
                        textAlign = TextAlign.Center,
                    )
                    // When the name is null, the heading did not name the festival, so this longer
                    // sentence mentions it instead.
                    Text(
                        text = if (festivalName == null) {
                            "Downloading the festival map and schedule."
                        } else {
                            "Downloading map and schedule."
                        },
                        style = MirageType.body,
                        color = MirageColors.textSecondary,
                        textAlign = TextAlign.Center,
                    )
                }
            }
            Spacer(Modifier.weight(1f))
        }
    }
}
