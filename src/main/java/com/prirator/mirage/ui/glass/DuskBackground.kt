/*
 * Draws a full-size shader backdrop and writes the container's size, in dp, back into the shared
 * glass environment. DuskBackground makes the shader and brush once and draws through drawDusk,
 * which sets the uniforms from the environment before filling the rect.
 */
package com.prirator.mirage.ui.glass

import android.graphics.RuntimeShader
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity

/**
 * The dusk backdrop, drawn by a time-based `AGSL` shader. It also publishes the
 * screen size (in dp) to the glass environment.
 */
@Composable
fun DuskBackground(modifier: Modifier = Modifier) {
    val env = LocalGlassEnvironment.current
    GlassClockReader(env)

    // Size is published unrounded, in dp (see GlassEnvironment.screenSize).
    val density = LocalDensity.current.density
    // Both remembers run once per composition, so the per-frame drawBehind only sets uniforms.
    val shader = remember { GlassShaderCache.shared(MirageShaders.DUSK_BACKGROUND) }
    val brush = remember(shader) { ShaderBrush(shader) }

    Box(
        modifier = modifier
            .fillMaxSize()
            .onSizeChanged { px ->
                if (px.width > 0 && px.height > 0) {
                    // Zero-sized layouts are skipped, so the environment never holds an empty
                    // size; e.g. 1080x2400 px at density 2.75 publishes about 392.7x872.7 dp.
                    env.screenSize.value =
                        Size(px.width / density, px.height / density)
                }
            }
            .drawBehind { drawDusk(env, shader, brush, size) },
    )
}

/** Render the dusk shader into this DrawScope, covering [screenSizePx]. */
fun DrawScope.drawDusk(
    env: GlassEnvironment,
    shader: RuntimeShader,
    brush: ShaderBrush,
    screenSizePx: Size,
) {
    // The shader gets its size in dp, plus density, while the rect below is filled in pixels.
    val w = screenSizePx.width / density
    val h = screenSizePx.height / density
    // Returns before any uniform is set when either side is zero, so a collapsed scope draws
    // nothing.
    if (w <= 0f || h <= 0f) return
    val tilt = env.duskTilt.value
    shader.setFloatUniform("uSize", w, h)
    shader.setFloatUniform("uDensity", density)
    shader.setFloatUniform("uTime", env.duskTime.value.toFloat())
    shader.setFloatUniform("uTilt", tilt.x, tilt.y)
    shader.setFloatUniform("uScrollOffset", env.scrollOffset.value.toFloat())
    drawRect(brush = brush, size = screenSizePx)
}
