/*
 * Maps core stage and link icon kinds to rounded Material vector icons for the schedule UI to
 * draw.
 */
package com.prirator.mirage.ui.schedule

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Eco
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material.icons.rounded.Hexagon
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.PhotoCamera
import androidx.compose.material.icons.rounded.PlayCircle
import androidx.compose.material.icons.rounded.WbSunny
import androidx.compose.ui.graphics.vector.ImageVector

import com.prirator.mirage.core.logic.LinkIconKind
import com.prirator.mirage.core.logic.StageIconKind

/**
 * The when has no else branch, so it must cover every stage kind, and a new kind will not compile
 * until it is mapped here.
 */
fun stageIconVector(kind: StageIconKind): ImageVector = when (kind) {
    StageIconKind.SUN -> Icons.Rounded.WbSunny
    StageIconKind.LEAF -> Icons.Rounded.Eco
    StageIconKind.HEXAGON -> Icons.Rounded.Hexagon
    StageIconKind.SPARKLES -> Icons.Rounded.AutoAwesome
    StageIconKind.WAVEFORM -> Icons.Rounded.GraphicEq
}

fun linkIconVector(kind: LinkIconKind): ImageVector = when (kind) {
    LinkIconKind.CAMERA -> Icons.Rounded.PhotoCamera
    LinkIconKind.MUSIC -> Icons.Rounded.MusicNote
    LinkIconKind.VIDEO -> Icons.Rounded.PlayCircle
    // The link and stage waveform kinds both resolve to GraphicEq, so they render identically.
    LinkIconKind.WAVEFORM -> Icons.Rounded.GraphicEq
    // AutoMirrored flips this arrow in right-to-left layouts.
    LinkIconKind.EXTERNAL -> Icons.AutoMirrored.Rounded.OpenInNew
}
