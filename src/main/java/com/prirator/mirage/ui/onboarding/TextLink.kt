/*
 * A quiet text-only action for the bottom of onboarding screens, under the glass buttons.
 */
package com.prirator.mirage.ui.onboarding

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.prirator.mirage.ui.theme.MirageColors
import com.prirator.mirage.ui.theme.MirageType

/**
 * Draws a full-width, centred line of secondary-coloured text that calls onClick when tapped and
 * is announced to accessibility services as a button.
 */
@Composable
fun TextLink(text: String, onClick: () -> Unit) {
    // Modifier order matters here: clip comes before clickable so the press ripple stays inside
    // the pill shape, and padding comes after it so the 12dp above and below the text counts as
    // part of the tap area.
    Text(
        text,
        modifier = Modifier
            .fillMaxWidth()
            .clip(CircleShape)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(vertical = 12.dp),
        color = MirageColors.textSecondary,
        style = MirageType.bodyMedium,
        textAlign = TextAlign.Center,
    )
}
