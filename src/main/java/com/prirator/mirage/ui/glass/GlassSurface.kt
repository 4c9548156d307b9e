/*
 * Paints an animated glass look behind a composable's content with runtime shaders, and feeds
 * scroll positions into a shared glass environment. mirageGlass clips to the shape and records the
 * surface's root position and dp size with the environment during layout. It turns taps into
 * ripples, then at draw time copies the environment's time, tilt, scroll offset, screen size and
 * active ripple into shader uniforms before painting. The scroll-tracking modifiers write
 * environment.scrollOffset in dp, and glass surfaces using that environment read it on their next
 * draw.
 */
package com.prirator.mirage.ui.glass

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CornerBasedShape
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import kotlin.math.min

/** A plain holder written during layout and read during draw, without triggering recomposition. */
internal class MutableRef<T>(var value: T)

/** Corner radius (dp) derived from a [Shape] and a size expressed in pixels. */
fun resolveCornerRadiusDp(shape: Shape, size: Size, density: Density): Float {
    // Works in dp from a pixel size. For example, a 200x100 px size at density 2 gives minSideDp
    // 50; a corner shape with a 32 px top-start corner yields 16, capped at 25 (half the short
    // side). Any other non-rectangle shape yields 50 * 0.2 = 10.
    val minSidePx = min(size.width, size.height)
    val minSideDp = minSidePx / density.density
    // An empty or negative size returns 0 before the shape is looked at, so no corner math runs on
    // a zero extent.
    if (minSideDp <= 0f) return 0f
    if (shape == RectangleShape) return 0f
    return if (shape is CornerBasedShape) {
        // Only the top-start corner is read; the other three corners do not affect the radius.
        val topStartDp = shape.topStart.toPx(size, density) / density.density
        min(topStartDp, minSideDp * 0.5f)
    } else minSideDp * 0.2f
}

/**
 * Liquid glass surface drawn with AGSL shaders.
 *
 * The glass surface shader is painted behind the content; for transparent
 * styles a rim shader is painted over the content as well.
 *
 * Variant-specific parameters are selected via [GlassParameters.of(style)].
 */
fun Modifier.mirageGlass(
    shape: Shape,
    style: GlassStyle = GlassStyle.card,
    parameters: GlassParameters = GlassParameters.of(style),
    interactive: Boolean = true,
    /** Stable identity for ripple hit-testing; null = unique instance. */
    tag: Any? = null
): Modifier = composed {
    val environment = LocalGlassEnvironment.current
    GlassClockReader(environment)

    val density = LocalDensity.current
    // When no tag is given, a remembered object keeps the same identity across
    // recompositions, so ripple and size registration stay tied to this instance.
    val id = tag ?: remember { Any() }

    // The shader comes from a shared cache, so every uniform this surface needs is written again
    // before each drawRect.
    val shader = remember { GlassShaderCache.shared(MirageShaders.GLASS_SURFACE) }
    val brush = remember(shader) { ShaderBrush(shader) }

    // Rim shader only needed for transparent (tab bar) style.
    val needsRimOverlay = parameters.bodyOpacity < 0.35f
    val rimShader = remember(needsRimOverlay) {
        if (needsRimOverlay) GlassShaderCache.shared(MirageShaders.GLASS_RIM) else null
    }
    val rimBrush = remember(rimShader) { rimShader?.let { ShaderBrush(it) } }

    // Written by the layout callback and read at draw time to give the shader this surface's
    // position in the root.
    val boundsRef = remember { MutableRef(Offset.Zero) }

    // Registration happens in onGloballyPositioned. The dispose block removes the id when the id
    // or environment changes, or when the modifier leaves composition.
    DisposableEffect(environment, id) {
        onDispose { environment.unregisterSurface(id) }
    }

    // Tap/ripple gesture.
    val interactModifier = if (!interactive) Modifier else Modifier.pointerInput(id, environment) {
        awaitEachGesture {
            // Listening on the Initial pass with requireUnconsumed = false lets the ripple fire
            // even when a child, such as a button, handles the tap. The down event is never
            // consumed here.
            val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            // The tap position is local to the surface and is converted to dp to match the size
            // registered with the environment.
            val pointDp = Offset(down.position.x / density.density, down.position.y / density.density)
            environment.ripple(id, pointDp)
        }
    }

    this
        .clip(shape)
        .onGloballyPositioned {
            // Root position stays in pixels here; it is divided by density only when it is written
            // into uScreenFrame.
            boundsRef.value = it.positionInRoot()
            val d = density.density
            environment.registerSurfaceSize(
                id, Size(it.size.width / d, it.size.height / d)
            )
        }
        .then(interactModifier)
        .drawWithContent {
            val d = density.density
            val widthDp = size.width / d
            val heightDp = size.height / d
            // A zero-sized surface still draws its content but skips all shader work.
            if (widthDp <= 0f || heightDp <= 0f) {
                drawContent(); return@drawWithContent
            }

            val t = environment.time.value.toFloat()
            val tilt = environment.tilt.value
            val sOffset = environment.scrollOffset.value.toFloat()
            val sSize = environment.screenSize.value
            val sFrame = boundsRef.value
            val cornerR = resolveCornerRadiusDp(shape, size, density)
            // Null when this id has no running ripple; the shader then receives an all-zero
            // uRipple.
            val ripple = environment.activeRipple(id, t)

            // Dark translucent backdrop for system-backdrop styles other than the tab bar.
            if (parameters.usesSystemBackdrop && style != GlassStyle.tabBar) {
                drawRect(color = Color(0xFF1E1030).copy(alpha = 0.26f))
            }

            // ── Glass surface layer, drawn behind the content ─────────────────
            shader.setFloatUniform("uSize", widthDp, heightDp)
            shader.setFloatUniform("uDensity", d)
            // Packs the surface's root position in dp with the screen size. The size is clamped to
            // at least 1 so the shader never receives a zero extent.
            shader.setFloatUniform(
                "uScreenFrame",
                sFrame.x / d, sFrame.y / d,
                sSize.width.coerceAtLeast(1f), sSize.height.coerceAtLeast(1f)
            )
            shader.setFloatUniform("uCornerRadius", cornerR)
            shader.setFloatUniform("uTime", t)
            shader.setFloatUniform("uTilt", tilt.x, tilt.y)
            shader.setFloatUniform("uScrollOffset", sOffset)
            if (ripple != null) {
                shader.setFloatUniform(
                    "uRipple",
                    ripple.pointDp.x, ripple.pointDp.y,
                    ripple.age, ripple.intensity
                )
            } else shader.setFloatUniform("uRipple", 0f, 0f, 0f, 0f)

            // Style parameters are packed four per vector uniform; isPrimary is passed as 1 or 0.
            shader.setFloatUniform(
                "uStyleA",
                parameters.bevelWidth,
                parameters.refractionStrength,
                parameters.iridescenceStrength,
                parameters.faceFrost
            )
            shader.setFloatUniform(
                "uStyleB",
                parameters.specularStrength,
                parameters.rimBrightness,
                parameters.bodyOpacity,
                if (parameters.isPrimary) 1f else 0f
            )

            // Order matters: the glass is painted first so the content sits on top of it.
            drawRect(brush = brush)
            drawContent()

            // ── Rim layer, composited over the content ───────────────────────
            if (rimShader != null && rimBrush != null) {
                rimShader.setFloatUniform("uSize", widthDp, heightDp)
                rimShader.setFloatUniform("uDensity", d)
                rimShader.setFloatUniform("uCornerRadius", cornerR)
                rimShader.setFloatUniform("uTime", t)
                rimShader.setFloatUniform("uTilt", tilt.x, tilt.y)
                rimShader.setFloatUniform("uScrollOffset", sOffset)
                if (ripple != null) {
                    rimShader.setFloatUniform(
                        "uRipple", ripple.pointDp.x, ripple.pointDp.y,
                        ripple.age, ripple.intensity
                    )
                } else rimShader.setFloatUniform("uRipple", 0f, 0f, 0f, 0f)
                rimShader.setFloatUniform(
                    "uStyleA",
                    parameters.bevelWidth,
                    parameters.refractionStrength,
                    parameters.iridescenceStrength,
                    parameters.faceFrost
                )
                rimShader.setFloatUniform(
                    "uStyleB",
                    parameters.specularStrength,
                    parameters.rimBrightness,
                    parameters.bodyOpacity,
                    if (parameters.isPrimary) 1f else 0f
                )
                drawRect(brush = rimBrush)
            }
        }
        .graphicsLayer()
}

/** Scroll tracking for scrollable content inside a glass surface. */
fun Modifier.mirageGlassScrollTracking(state: ScrollState): Modifier = composed {
    val environment = LocalGlassEnvironment.current
    val density = LocalDensity.current.density
    // The effect restarts when the state, environment or density changes. Each emitted scroll
    // value is converted to dp, so 300 px at density 3 writes 100.
    LaunchedEffect(state, environment, density) {
        snapshotFlow { state.value.toFloat() / density }
            .collect { environment.scrollOffset.value = it }
    }
    this
}

/**
 * Scroll tracking for [LazyColumn] rows with variable heights.
 * Estimates content above the visible window using the average observed row
 * height and uses the actual heights for rows that have been seen.
 */
fun Modifier.mirageGlassScrollTracking(state: LazyListState): Modifier = composed {
    val environment = LocalGlassEnvironment.current
    val density = LocalDensity.current.density
    // Maps a row index to its last seen height plus item spacing, in pixels. It is kept per list
    // state and only grows as more rows become visible.
    val observedHeights = remember(state) { mutableMapOf<Int, Int>() }
    LaunchedEffect(state, environment, density) {
        snapshotFlow {
            val info = state.layoutInfo
            val spacing = info.mainAxisItemSpacing
            for (item in info.visibleItemsInfo) {
                observedHeights[item.index] = item.size + spacing
            }
            val first = state.firstVisibleItemIndex
            // Unseen rows count as the integer average of the observed heights. Integer division
            // drops any remainder, and the average is 0 before any row is seen.
            val fallback = if (observedHeights.isNotEmpty()) observedHeights.values.sum() / observedHeights.size
                else 0
            var offset = state.firstVisibleItemScrollOffset
            // For example, with first = 3, a scroll offset of 40, and observed heights {0: 100, 1:
            // 140}, the fallback for row 2 is 120, giving 400 px, or 200 dp at density 2.
            for (index in 0 until first) {
                offset += observedHeights[index] ?: fallback
            }
            offset.toFloat() / density
        }.collect { environment.scrollOffset.value = it }
    }
    this
}
