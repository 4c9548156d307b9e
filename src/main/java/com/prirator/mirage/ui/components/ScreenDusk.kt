/*
 * Paints the dusk background aligned to the screen rather than to the composable, so a sheet or
 * panel filled with it lines up with the backdrop behind it.
 */
package com.prirator.mirage.ui.components

import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import com.prirator.mirage.ui.glass.ConsumerOriginHolder
import com.prirator.mirage.ui.glass.GlassClockReader
import com.prirator.mirage.ui.glass.GlassShaderCache
import com.prirator.mirage.ui.glass.LocalGlassEnvironment
import com.prirator.mirage.ui.glass.MirageShaders
import com.prirator.mirage.ui.glass.drawDusk

/** Dusk background in root coordinates; callers clip to their own shape first. */
fun Modifier.screenDusk(): Modifier = composed {
    val env = LocalGlassEnvironment.current
    GlassClockReader(env)
    val shader = remember { GlassShaderCache.shared(MirageShaders.DUSK_BACKGROUND) }
    val brush = remember(shader) { ShaderBrush(shader) }
    val origin = remember { ConsumerOriginHolder() }
    this
        .onGloballyPositioned { origin.value = it.positionInRoot() }
        .drawBehind {
            // Shifting by the origin draws the screen-sized dusk so this box shows its own part.
            translate(-origin.value.x, -origin.value.y) {
                drawDusk(env, shader, brush, env.screenSize.value.let { Size(it.width * density, it.height * density) })
            }
        }
}
