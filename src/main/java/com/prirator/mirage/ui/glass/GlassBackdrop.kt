/*
 * Bundles a captured backdrop layer with the glass environment, a dusk shader and brush, and a
 * settable root-space origin for that capture.
 */
package com.prirator.mirage.ui.glass

import android.graphics.RuntimeShader
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.layer.GraphicsLayer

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
