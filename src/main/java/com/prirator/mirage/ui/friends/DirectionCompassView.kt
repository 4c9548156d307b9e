/*
 * Draws a 320dp compass for a friend's direction: iridescent rings, an optional pulse circle and a
 * rotating arrow. One effect collects heading changes and turns each into a spring animation of a
 * shared angle. The arrow reads that angle through a lambda, so the value is read by the callee
 * rather than while this composable is composed. A second effect drives a shared 0 to 1 pulse
 * value that scales and fades both the rings and the pulse circle. The Bluetooth step picks
 * smaller rings as the friend gets nearer, and hides the arrow.
 */
package com.prirator.mirage.ui.friends

import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.RenderEffect
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.EaseOut
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asComposeRenderEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.prirator.mirage.core.logic.FriendsFormatting
import com.prirator.mirage.core.nearby.NearbyStep
import com.prirator.mirage.ui.glass.GlassIcon
import com.prirator.mirage.ui.glass.GlassIridescentRings
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterNotNull

private const val COMPASS_SPRING_STIFFNESS = 110f
/**
 * With unit mass, damping ratio is c / (2√k); here c = 18 and k = 110, giving 18 / 20.98 ≈ 0.858,
 * slightly underdamped, so turns overshoot a little before settling.
 */
private val COMPASS_SPRING_DAMPING_RATIO = (18.0 / (2.0 * kotlin.math.sqrt(COMPASS_SPRING_STIFFNESS.toDouble()))).toFloat()

/**
 * A 320dp square showing the direction to a friend: iridescent rings behind a
 * rotating arrow. The arrow is only drawn when [showsArrow] is set, a heading is
 * available and no [bluetoothStep] is active.
 */
@Composable
fun DirectionCompassView(
    bearingDegrees: Double,
    heading: State<Double?>,
    isVeryClose: Boolean,
    isStale: Boolean,
    modifier: Modifier = Modifier,
    showsArrow: Boolean = true,
    bluetoothStep: NearbyStep? = null,
) {
    // Holds the arrow angle in degrees, never wrapped: each turn adds a delta to the current
    // value. For example, a delta of +20 from 350 targets 370, not 10.
    val displayedAngle = remember { Animatable(0f) }
    // Set once the arrow has been snapped to its first angle; later headings
    // animate from the displayed angle instead.
    val arrowPlaced = remember { booleanArrayOf(false) }
    val pulseProgress = remember { Animatable(0f) }
    // derivedStateOf makes readers recompose only when the heading switches between null and
    // non-null, not on every heading change.
    val hasHeading by remember(heading) { derivedStateOf { heading.value != null } }
    // Keyed on bearing, so a new bearing restarts collection and the current heading is re-emitted
    // at once. arrowPlaced survives the restart, so the arrow then animates rather than snaps.
    LaunchedEffect(bearingDegrees, heading) {
        // collectLatest cancels an animateTo still running when a newer heading arrives; the next
        // delta is measured from the mid-flight angle.
        snapshotFlow { heading.value }.filterNotNull().collectLatest { headingValue ->
            val relativeArrowAngle = FriendsFormatting.relativeArrowAngle(bearingDegrees, headingValue)
            val isFirstPlacement = !arrowPlaced[0]
            if (isFirstPlacement) {
                arrowPlaced[0] = true
                // Snap on first placement so the arrow doesn't sweep in from 0.
                displayedAngle.snapTo(relativeArrowAngle.toFloat())
            } else {
                // Turn the shortest way round from the displayed angle.
                val shortestDelta = FriendsFormatting.shortestAngleDelta(displayedAngle.value.toDouble(), relativeArrowAngle)
                displayedAngle.animateTo(
                    targetValue = (displayedAngle.value + shortestDelta).toFloat(),
                    animationSpec = spring(
                        dampingRatio = COMPASS_SPRING_DAMPING_RATIO,
                        stiffness = COMPASS_SPRING_STIFFNESS,
                    ),
                )
            }
        }
    }

    val shouldPulse = isVeryClose && !isStale
    // A change of shouldPulse relaunches this effect and cancels the running animation. Pulsing
    // restarts from 0 and swings 0 to 1 to 0 with 1500 ms each way; stopping eases back to 0 in
    // 250 ms.
    LaunchedEffect(shouldPulse) {
        if (!shouldPulse) {
            pulseProgress.animateTo(0f, animationSpec = tween(durationMillis = 250, easing = EaseOut))
        } else {
            pulseProgress.snapTo(0f)
            pulseProgress.animateTo(
                targetValue = 1f,
                animationSpec = infiniteRepeatable(
                    animation = tween(durationMillis = 1500, easing = FastOutSlowInEasing),
                    repeatMode = RepeatMode.Reverse,
                ),
            )
        }
    }

    // Made once and shared by the rings and the arrow; a saturation of 0.35 keeps 35% of the
    // colour when the data is stale.
    val desaturatedEffect = remember {
        RenderEffect.createColorFilterEffect(
            ColorMatrixColorFilter(ColorMatrix().apply { setSaturation(0.35f) }),
        ).asComposeRenderEffect()
    }
    // Two-tone gradient for the stroke of the pulse ring.
    val ringGradientColors = remember {
        listOf(
            Color(red = 0.48f, green = 0.88f, blue = 0.84f, alpha = 0.65f),
            Color(red = 0.96f, green = 0.65f, blue = 0.84f, alpha = 0.65f),
        )
    }

    Box(
        modifier = modifier.size(320.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The rings shrink as the Bluetooth step gets closer, from 168×68dp with no step down to
        // 96×26dp at RightHere.
        val (ringWidthDp, ringHeightDp) = when (bluetoothStep) {
            null -> 168.dp to 68.dp
            NearbyStep.Nearby -> 150.dp to 54.dp
            NearbyStep.Close -> 124.dp to 40.dp
            NearbyStep.RightHere -> 96.dp to 26.dp
        }
        GlassIridescentRings(
            count = 3,
            baseDiameter = ringWidthDp,
            spacing = ringHeightDp,
            modifier = Modifier.graphicsLayer {
                // Reading the Animatable inside the graphicsLayer block means each pulse frame
                // only redraws this layer.
                val pulseValue = pulseProgress.value
                val scale = if (shouldPulse) 1f + 0.07f * pulseValue else 1f
                scaleX = scale
                scaleY = scale
                // Stale takes priority over very close and gives a fixed 0.42. A very-close friend
                // swings between 0.82 and 1.0 as the pulse runs.
                alpha = if (isStale) 0.42f else if (isVeryClose) 0.82f + 0.18f * pulseValue else 1f
                renderEffect = if (isStale) desaturatedEffect else null
            },
        )

        if (shouldPulse) {
            Canvas(
                modifier = Modifier
                    .size(ringWidthDp)
                    .graphicsLayer {
                        val pulseValue = pulseProgress.value
                        // The circle grows from 0.96 to 1.48 as it fades from 0.75 to 0; at a
                        // pulse value of 0.5 that is scale 1.22 and alpha 0.375.
                        scaleX = 0.96f + 0.52f * pulseValue
                        scaleY = 0.96f + 0.52f * pulseValue
                        alpha = 0.75f * (1f - pulseValue)
                    },
            ) {
                // The stroke width is taken off the diameter so the 2dp stroke, centred on the
                // radius, stays inside the canvas.
                val strokeWidth = 2.dp.toPx()
                drawCircle(
                    brush = Brush.linearGradient(
                        colors = ringGradientColors,
                        start = Offset.Zero,
                        end = Offset(size.width, size.height),
                    ),
                    radius = (size.minDimension - strokeWidth) * 0.5f,
                    style = Stroke(width = strokeWidth),
                )
            }
        }

        // Shown only after a heading exists; any Bluetooth step replaces the arrow with the
        // shrinking rings alone.
        if (showsArrow && hasHeading && bluetoothStep == null) {
            CompassArrow(
                angle = { displayedAngle.value },
                isStale = isStale,
                staleEffect = desaturatedEffect,
            )
        }
    }
}

/**
 * Draws the 176dp arrow. The angle arrives as a lambda and is passed on unread, and stale data
 * dims the arrow to 0.48 alpha with the shared desaturation.
 */
@Composable
private fun CompassArrow(
    angle: () -> Float,
    isStale: Boolean,
    staleEffect: androidx.compose.ui.graphics.RenderEffect,
) {
    val arrowSize = 176.dp
    val densityP = LocalDensity.current
    val widthPx = with(densityP) { arrowSize.toPx() }
    // Rebuild the arrow path only when its size in pixels changes.
    val path = remember(widthPx) { buildDirectionArrowPath(widthPx) }

    GlassIcon(
        path = path,
        size = arrowSize,
        modifier = Modifier.graphicsLayer {
            alpha = if (isStale) 0.48f else 1f
            renderEffect = if (isStale) staleEffect else null
        },
        surfaceId = "direction-compass-arrow",
        angle = angle,
    )
}
