/*
 * Compose layers that paint runtime shaders driven by the shared glass environment: an icon with a
 * glow and a press ripple, a set of concentric iridescent rings, and a full-size ribbon overlay.
 * Each composable gets its shader from GlassShaderCache.shared once, wraps it in one remembered
 * ShaderBrush, and then, inside drawBehind, sets every uniform right before filling its rect.
 * Lengths go to the shaders in dp, with uDensity as the px-per-dp factor. The icon also registers
 * its size under an id while composed, so the environment can look up ripples for that id.
 */
package com.prirator.mirage.ui.glass

import android.graphics.BitmapShader
import android.graphics.Matrix
import android.graphics.Shader
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Fixed padding (dp) added around the icon's glyph bounds so the glow is never clipped. */
private val ICON_GLOW_PADDING = 24.dp

/**
 * Draws the glass icon shader over a bitmap alpha mask of [path]. A press launches a ripple for
 * this surface.
 */
@Composable
fun GlassIcon(
    path: Path,
    size: Dp,
    modifier: Modifier = Modifier,
    surfaceId: Any? = null,
    angle: () -> Float = { 0f },
) {
    val env = LocalGlassEnvironment.current
    GlassClockReader(env)
    // Without a caller-supplied surfaceId, a fresh Any() is remembered so the icon keeps one
    // stable identity across recompositions for registration, ripples and disposal.
    val id = surfaceId ?: remember { Any() }
    val density = LocalDensity.current
    // The glow frame edge is the icon size plus padding on both sides, e.g. a 48dp icon gives
    // 24*2+48 = 96dp.
    val glow = ICON_GLOW_PADDING * 2 + size
    val shader = remember { GlassShaderCache.shared(MirageShaders.GLASS_ICON) }
    val brush = remember(shader) { ShaderBrush(shader) }
    // Alpha mask of the glyph (white where the path is), inset by the glow padding so every glow
    // sample lands inside the bitmap; sized in px.
    val mask = remember(path, glow, density) {
        // Example: a 96dp frame at density 2 gives a 192px square bitmap, with the glyph drawn
        // 48px in from the top-left.
        val totalSizePx = with(density) { glow.roundToPx() }
        val insetPx = with(density) { ICON_GLOW_PADDING.toPx() }
        val bmp = renderIconMask(path, totalSizePx, insetPx)
        // CLAMP repeats edge pixels instead of tiling the glyph when rotated samples fall outside
        // the bitmap, and linear filtering smooths those rotated samples.
        BitmapShader(bmp.asAndroidBitmap(), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP).apply {
            setFilterMode(BitmapShader.FILTER_MODE_LINEAR)
        }
    }
    // One Matrix is reused on every draw; setRotate replaces its whole contents, so nothing
    // carries over between frames.
    val matrix = remember { Matrix() }
    LaunchedEffect(env, id, size) {
        // The registered size is in dp (size.value), and keying on size makes a changed size
        // register again.
        env.registerSurfaceSize(id, Size(size.value, size.value))
    }
    // The surface is unregistered when env or id changes or when the icon leaves composition.
    DisposableEffect(env, id) { onDispose { env.unregisterSurface(id) } }
    Box(
        modifier
            .size(size)
            .pointerInput(id, env) {
                awaitEachGesture {
                    // The Initial pass with requireUnconsumed=false sees the press before children
                    // and even if already consumed; the down is not consumed here, so other
                    // handlers still get it.
                    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                    // Pointer px are divided by density to give dp relative to the icon's own
                    // `size` box, which is why the glow inset is added before the value reaches
                    // the shader.
                    env.ripple(id, Offset(down.position.x / this.density, down.position.y / this.density))
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        // requiredSize (not fillMax…, which the parent's small max constraint would cap) forces the
        // glow frame to `glow`, so the icon stays `size` and the glow bleeds evenly on all sides
        // rather than clipping toward the parent's top-left.
        Box(
            androidx.compose.ui.Modifier.requiredSize(glow).drawBehind {
                // Time, tilt and ripple are read at draw time, so each frame uses the latest
                // values.
                val now = env.time.value.toFloat()
                val tilt = env.tilt.value
                // activeRipple can return null, which selects the zeroed uRipple branch below.
                val ripple = env.activeRipple(id, now)
                // The `angle` rotation is applied to the mask shader around its center (rotating the
                // glyph and thus the whole effect, glow included).
                matrix.setRotate(angle(), this@drawBehind.size.width / 2f, this@drawBehind.size.height / 2f)
                mask.setLocalMatrix(matrix)
                // The rotated mask is bound as the shader's "layer" input; the uniforms are set on
                // this same shader object every draw.
                shader.setInputShader("layer", mask)
                shader.setFloatUniform("uSize", glow.value, glow.value)  // the whole drawing frame (dp)
                shader.setFloatUniform("uDensity", this.density)         // px per dp
                shader.setFloatUniform("uTime", now)
                shader.setFloatUniform("uTilt", tilt.x, tilt.y)
                if (ripple != null) {
                    shader.setFloatUniform(
                        "uRipple",
                        // The touch point is in glass-local dp; the icon sits centered in the padded
                        // frame, so offset it by the glow inset to match the shader's frame coordinates.
                        ripple.pointDp.x + ICON_GLOW_PADDING.value,
                        ripple.pointDp.y + ICON_GLOW_PADDING.value,
                        ripple.age,
                        ripple.intensity,
                    )
                } else {
                    // Zeros are written explicitly because the shader object keeps its previous
                    // uniform values between draws, so an old ripple would otherwise remain.
                    shader.setFloatUniform("uRipple", 0f, 0f, 0f, 0f)
                }
                shader.setFloatUniform("uGlowPadding", ICON_GLOW_PADDING.value)
                drawRect(brush)
            },
        )
    }
}

/**
 * Draws the path in opaque white on a transparent square bitmap, shifted by padPx; a path point at
 * (0,0) lands at (padPx, padPx).
 */
private fun renderIconMask(path: Path, totalSizePx: Int, padPx: Float): ImageBitmap {
    val bmp = ImageBitmap(totalSizePx, totalSizePx)
    val canvas = Canvas(bmp)
    canvas.translate(padPx, padPx)
    canvas.drawPath(path, Paint().apply { color = Color.White })
    return bmp
}

/**
 * Procedural iridescent rings: one layer whose shader draws [count] concentric rings, starting at
 * [baseDiameter] and each [spacing] wider than the last.
 */
@Composable
fun GlassIridescentRings(
    count: Int = 3,
    baseDiameter: Dp = 156.dp,
    spacing: Dp = 68.dp,
    modifier: Modifier = Modifier,
) {
    val env = LocalGlassEnvironment.current
    GlassClockReader(env)
    val density = LocalDensity.current.density
    val shader = remember { GlassShaderCache.shared(MirageShaders.IRIDESCENT_RINGS) }
    val brush = remember(shader) { ShaderBrush(shader) }

    // Size the layer from the ring geometry: enough to hold every ring plus glow padding, and at
    // least 2.5× the base diameter.
    val ringEffectSize = maxOf(
        baseDiameter + spacing * (count - 1).coerceAtLeast(0) + 48.dp,
        baseDiameter * 2.5f,
    )
    // Worked example with the defaults: 156 + 68*2 + 48 = 340dp against 156*2.5 = 390dp, so the
    // layer is 390dp; a count of 0 or 1 drops the spacing term.
    Box(
        modifier.size(ringEffectSize).drawBehind {
            // Pixel size is divided by the density captured at composition to give the dp frame
            // the shader expects.
            val width = size.width / density
            val height = size.height / density
            // A zero-sized layout skips drawing, so no uniforms are set from a degenerate frame.
            if (width <= 0f || height <= 0f) return@drawBehind
            val now = env.time.value.toFloat()
            val tilt = env.tilt.value
            shader.setFloatUniform("uSize", width, height)  // the layer's drawing frame (dp)
            shader.setFloatUniform("uDensity", density)     // px per dp
            shader.setFloatUniform("uTime", now)
            shader.setFloatUniform("uTilt", tilt.x, tilt.y)
            // The ring count is sent as a float because it is passed through setFloatUniform.
            shader.setFloatUniform("uRingCount", count.toFloat())
            shader.setFloatUniform("uBaseDiameter", baseDiameter.value)
            shader.setFloatUniform("uSpacing", spacing.value)
            drawRect(brush)
        },
    )
}

/**
 * Full-size layer drawing the animated ribbon shader.
 */
@Composable
fun GlassRibbonOverlay(modifier: Modifier = Modifier) {
    val env = LocalGlassEnvironment.current
    GlassClockReader(env)
    val density = LocalDensity.current.density
    val shader = remember { GlassShaderCache.shared(MirageShaders.GLASS_RIBBONS) }
    val brush = remember(shader) { ShaderBrush(shader) }
    // The ribbon layer fills its parent's constraints and sets only the common size, density, time
    // and tilt uniforms.
    Box(
        modifier.fillMaxSize().drawBehind {
            val width = size.width / density
            val height = size.height / density
            // The same zero-size guard as the rings layer applies here.
            if (width <= 0f || height <= 0f) return@drawBehind
            val now = env.time.value.toFloat()
            val tilt = env.tilt.value
            shader.setFloatUniform("uSize", width, height)  // the full-size shader rect (dp)
            shader.setFloatUniform("uDensity", density)     // px per dp
            shader.setFloatUniform("uTime", now)
            shader.setFloatUniform("uTilt", tilt.x, tilt.y)
            drawRect(brush)
        },
    )
}
