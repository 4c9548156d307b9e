/*
 * Bundles a captured backdrop layer with the glass environment, a dusk shader and brush, and a
 * settable root-space origin for that capture.
 *
 * Builds a frosted-glass effect in Compose. A source modifier records a subtree into a shared
 * graphics layer and draws it. Blur modifiers on other composables replay that layer, blurred and
 * clipped to a shape, behind their own content. Both sides store their root-space positions on
 * every layout pass, and the blur side subtracts one from the other to line the copy up with its
 * panel.
 */
package com.prirator.mirage.ui.glass

import android.graphics.RuntimeShader
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.addOutline
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.ceil

class GlassBackdrop internal constructor(
    /** The captured backdrop layer. */
    internal val source: GraphicsLayer,
    internal val env: GlassEnvironment,
) {
    /**
     * Fixed at construction; only sourceOriginInRoot changes afterward.
     */
    internal val duskShader: RuntimeShader = GlassShaderCache.shared(MirageShaders.DUSK_BACKGROUND)
    internal val duskBrush: ShaderBrush = ShaderBrush(duskShader)

    /** The capture source's top-left offset in root coordinates. */
    internal var sourceOriginInRoot: Offset = Offset.Zero
}

/**
 * Frosted-glass backdrop: one shared source layer is recorded from the backdrop subtree,
 * and each consumer draws a privately blurred copy of it, clipped to its own shape.
 */

// The translucent tint over the blurred interior: Color 0xFF1E1030 at opacity 0.34.
private val BACKDROP_DIM = Color(0xFF1E1030).copy(alpha = 0.34f)

@Composable
fun rememberGlassBackdrop(): GlassBackdrop {
    val layer = rememberGraphicsLayer()
    val env = LocalGlassEnvironment.current

    // Keyed on both the layer and the environment, so a new environment produces a new
    // GlassBackdrop.
    return remember(layer, env) { GlassBackdrop(layer, env) }
}

/** Routes this subtree into the backdrop's shared source layer, noting its root origin. */
fun Modifier.glassBackdropSource(backdrop: GlassBackdrop): Modifier = this
    .onGloballyPositioned { backdrop.sourceOriginInRoot = it.positionInRoot() }
    .drawWithContent {
        // Recording captures the children into the shared layer that every consumer replays.
        backdrop.source.record { this@drawWithContent.drawContent() }
        // Drawing the recorded layer keeps the subtree visible on screen.
        drawLayer(backdrop.source)
    }

/**
 * Frosted material for composables anchored anywhere inside the source subtree. [shape]
 * outlines the blur; [blurRadius] sets the blur radius.
 */
fun Modifier.glassBackdropBlur(backdrop: GlassBackdrop, shape: Shape, blurRadius: Dp = 22.dp): Modifier = composed {
    // Read the environment's clock so this modifier follows it as it ticks.
    GlassClockReader(backdrop.env)

    val consumerLayer = rememberGraphicsLayer()
    val originHolder = remember { ConsumerOriginHolder() }
    this
        .onGloballyPositioned { originHolder.value = it.positionInRoot() }
        .drawWithContent {
            val w = size.width.toInt()
            val h = size.height.toInt()
            // A zero-width or zero-height panel skips the glass but still draws its content.
            if (w > 0 && h > 0) {
                val r = blurRadius.toPx()
                // For example, 22.dp at density 2 gives r = 44px and pad = 88px.
                val pad = ceil(2f * r).toInt() // room for the blur to spread past the edges
                // For example, with the source at (0,0) and the panel at (40,100), draw =
                // (-40,-100), which shifts the part of the source under the panel onto the panel's
                // origin.
                val draw = backdrop.sourceOriginInRoot - originHolder.value

                // Private consumer: a padded, blurred copy of the source aligned to this panel.
                consumerLayer.renderEffect = BlurEffect(r, r, TileMode.Decal)
                // The layer grows by pad on every side and is placed at -pad, so the blur can
                // spread past the panel edges without being cut off.
                consumerLayer.topLeft = IntOffset(-pad, -pad)
                consumerLayer.record(IntSize(w + 2 * pad, h + 2 * pad)) {
                    // Adding pad offsets the layer's shifted origin.
                    translate(draw.x + pad, draw.y + pad) { drawLayer(backdrop.source) }
                }

                // Clip to the shape's outline.
                val clipPath = Path().apply { addOutline(shape.createOutline(size, layoutDirection, this@drawWithContent)) }

                val saved = drawContext.size
                drawContext.canvas.save()
                try {
                    drawContext.transform.clipPath(clipPath, ClipOp.Intersect)
                    // Shifting by the panel origin draws the dusk in root coordinates, sized to
                    // the screen in pixels.
                    translate(-originHolder.value.x, -originHolder.value.y) { // root-space dusk
                        drawDusk(backdrop.env, backdrop.duskShader, backdrop.duskBrush, backdrop.env.screenSize.value.let { Size(it.width * density, it.height * density) })
                    }
                    // The layers stack in order: dusk, then the blurred copy, then the dim tint.
                    drawLayer(consumerLayer)
                    drawRect(BACKDROP_DIM)
                } finally {
                    // Runs in finally so the clip is undone even if drawing throws.
                    drawContext.canvas.restore()
                    drawContext.size = saved
                }
            }
            // Content draws after the restore, so the shape clip does not apply to it.
            drawContent()
        }
}
