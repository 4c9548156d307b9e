/*
 * Renders a tappable two-sided festival card: the front shows the card image, title and subtitle,
 * and the back shows stats when the entry has them. One spring-animated angle drives both faces' Y
 * rotation, and each face is opaque only on its own half of the turn, so exactly one side shows at
 * a time. The card image decodes in the background and appears once ready. The glass parameter
 * values at the end configure the two faces.
 */
package com.prirator.mirage.ui.me

import android.graphics.BitmapFactory
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.prirator.mirage.ui.glass.GlassParameters
import com.prirator.mirage.ui.glass.GlassStyle
import com.prirator.mirage.ui.theme.MirageRadii

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun FestivalCardView(
    entry: FestivalCardEntry,
    modifier: Modifier = Modifier,
    initiallyFlipped: Boolean = false,
) {
    val hasStats = entry.stats != null
    // Keyed on entry.id and hasStats, so switching entries or gaining or losing stats resets the
    // flip; a card without stats never starts flipped, even when initiallyFlipped is true.
    var flipped by remember(entry.id, hasStats) {
        mutableStateOf(hasStats && initiallyFlipped)
    }
    // A damping ratio below 1 lets the spring overshoot slightly past 0 or 180 before settling.
    val flipAngle by animateFloatAsState(
        targetValue = if (flipped) 180f else 0f,
        animationSpec = spring(dampingRatio = 0.82f, stiffness = FlipSpringStiffness),
        label = "festivalCardFlip",
    )
    val density = LocalDensity.current.density
    val cardImageFile = entry.cardImageFile
    // Restarts whenever cardImageFile changes; the value stays null until decoding finishes, and
    // stays null if decoding fails.
    val cardImage by produceState<ImageBitmap?>(initialValue = null, cardImageFile) {
        // Decode the card image off the main thread; no image when the file is missing.
        value = entry.cardImageFile
            ?.takeIf { it.isFile }
            ?.let { file -> withContext(Dispatchers.IO) { BitmapFactory.decodeFile(file.path)?.asImageBitmap() } }
    }
    // Falls back to the pack name when there is no card or its title is empty; an empty subtitle
    // becomes null.
    val title = entry.card?.title?.takeIf { it.isNotEmpty() } ?: entry.pack.name
    val subtitle = entry.card?.subtitle?.takeIf { it.isNotEmpty() }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(500.dp)
            .semantics {
                // The spoken hint mentions tapping only when the card is actually clickable.
                contentDescription = if (hasStats) {
                    "$title festival card. Tap to flip."
                } else {
                    "$title festival card"
                }
            }
            .then(
                if (hasStats) {
                    // With indication set to null no press ripple is drawn; without stats no click
                    // handler is attached, so flipped stays false.
                    Modifier.clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        role = Role.Button,
                    ) {
                        flipped = !flipped
                    }
                } else {
                    Modifier
                },
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        FestivalCardFront(
            entry = entry,
            title = title,
            subtitle = subtitle,
            cardImage = cardImage,
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    rotationY = flipAngle
                    // Multiplying by density keeps the perspective depth proportional across
                    // screen densities.
                    cameraDistance = 12f * density
                    // At 90 degrees the face is edge-on, so this is where the faces swap; for
                    // example, at 120 the front is hidden and the back shows.
                    alpha = if (flipAngle <= 90f) 1f else 0f
                },
        )
        // The back is composed only with stats; its flipped flag reports whether it is the face
        // currently shown.
        entry.stats?.let { stats ->
            FestivalCardBack(
                entry = entry,
                stats = stats,
                title = title,
                subtitle = subtitle,
                flipped = flipAngle > 90f,
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        // Offset by 180 so the back reads upright at the end of the flip: angle
                        // 180 gives rotation 0, and angle 120 gives -60.
                        rotationY = flipAngle - 180f
                        cameraDistance = 12f * density
                        alpha = if (flipAngle > 90f) 1f else 0f
                    },
            )
        }
    }
}

private val CardShape = RoundedCornerShape(MirageRadii.festivalCard)
private val FrontGlassParameters = GlassParameters(
    cornerRadius = 20f,
    thickness = 0.055f,
    bezelWidth = 1.25f,
    lensBend = 0.08f,
    lensExponent = 1.15f,
    rimSharpness = 1.24f,
    sheenIntensity = 0.22f,
    lifted = false,
    pressed = false,
)
/**
 * Shares corner radius and thickness with the front but uses its own bezel, bend, exponent, rim
 * and sheen values.
 */
private val BackGlassParameters = GlassParameters(
    cornerRadius = 20f,
    thickness = 0.055f,
    bezelWidth = 1.18f,
    lensBend = 0.16f,
    lensExponent = 1.08f,
    rimSharpness = 1.18f,
    sheenIntensity = 0.3f,
    lifted = false,
    pressed = false,
)
val NestedButtonParameters: GlassParameters = GlassParameters.of(GlassStyle.button).copy()
private val FlipSpringStiffness = 130.50717f
