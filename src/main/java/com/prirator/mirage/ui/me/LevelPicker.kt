/*
 * The sharing-level choice: one glass card per Level, the selected one ringed. The caller owns the
 * selection. GroupMemberAvatars is the overlapping row of a crew's faces.
 */
package com.prirator.mirage.ui.me

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp
import com.prirator.mirage.core.model.Level
import com.prirator.mirage.core.model.Member
import com.prirator.mirage.ui.components.Avatar
import com.prirator.mirage.ui.glass.GlassStyle
import com.prirator.mirage.ui.glass.mirageGlass
import com.prirator.mirage.ui.onboarding.displayName
import com.prirator.mirage.ui.onboarding.sharingSummary
import com.prirator.mirage.ui.theme.MirageColors
import com.prirator.mirage.ui.theme.MirageType

@Composable
fun LevelPicker(selected: Level, onSelect: (Level) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // One option per Level entry, in declaration order; a tap only reports the value, and
        // the parent owns the selection.
        Level.entries.forEach { value ->
            LevelOption(value, selected = value == selected, onClick = { onSelect(value) })
        }
    }
}

@Composable
private fun LevelOption(level: Level, selected: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(24.dp)
    // The gradient border is added after the glass in the modifier chain below, so it draws on top
    // of it.
    val selectedBorder = if (selected) {
        Modifier.border(
            width = 2.dp,
            brush = Brush.linearGradient(
                listOf(MirageColors.aqua, MirageColors.pearl, MirageColors.pink),
            ),
            shape = shape,
        )
    } else {
        Modifier
    }
    // Unselected cards are dimmed to 72% opacity. clickable comes before padding, so the whole
    // card, padding included, takes taps. The test tag comes from the enum name, for example
    // "join-level-core".
    Box(
        Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 82.dp)
            .alpha(if (selected) 1f else 0.72f)
            .mirageGlass(shape, style = GlassStyle.card, tag = "join-level-${level.name}")
            .then(selectedBorder)
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 14.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                Text(level.displayName, style = MirageType.heading, color = MirageColors.textPrimary)
                Text(level.sharingSummary, style = MirageType.detail, color = MirageColors.textSecondary)
            }
            // Marked decorative with a null description because the card's text already names the
            // level.
            Icon(
                imageVector = if (selected) Icons.Filled.CheckCircle else Icons.Outlined.Circle,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = if (selected) MirageColors.aqua else MirageColors.pearl.copy(alpha = 0.45f),
            )
        }
    }
}

/** Up to five faces, overlapping, then a "+N" for the rest. */
@Composable
fun GroupMemberAvatars(members: List<Member>) {
    Row(horizontalArrangement = Arrangement.spacedBy((-10).dp), verticalAlignment = Alignment.CenterVertically) {
        members.take(5).forEach { Avatar(name = it.name, photoUrl = it.photoUrl, size = 36.dp) }
        if (members.size > 5) {
            Text("+${members.size - 5}", Modifier.padding(start = 16.dp), style = MirageType.detailMedium, color = MirageColors.textSecondary)
        }
    }
}
