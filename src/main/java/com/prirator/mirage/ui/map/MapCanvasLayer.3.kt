/*
 * Draws the robot's own path trace as three stacked full-screen Canvas passes: static glow pools,
 * moving crests and a bright core line. Each pass resolves the map layout, projects the path into
 * screen polylines and rotates the canvas by the layout rotation about its centre before drawing.
 * The glow and crest passes tint strokes with two separate runtime shaders, which are fed density,
 * time, origin and flow direction. A clock runs only while the lifecycle is resumed, and only the
 * crest pass reads it. All passes share one blur filter cache, keyed by radius.
 */
package com.prirator.mirage.ui.map

import android.graphics.Paint
import android.graphics.RuntimeShader
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asAndroidPath
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.prirator.mirage.ui.glass.MirageShaders
import com.prirator.mirage.ui.theme.MirageColors
import kotlin.math.roundToInt

/**
 * Number of path buckets; t = bucket / 15 maps buckets 0..15 onto 0..1, so screenPaths must yield
 * at least 16 polylines.
 */
private const val OWN_TRACE_SEGMENTS = 16
/**
 * Crest length in dp; it is multiplied by density before crestPath gets it.
 */
private const val OWN_TRACE_CREST_POLYLINE = 32

/**
 * Alpha for every bloom bucket after the first; bucket 0 uses its own fixed fraction.
 */
private val OWN_TRACE_BLOOM_STEP_ALPHA = glowStepAlpha(0.072f)
private val OWN_TRACE_AURA_STEP_ALPHA = glowStepAlpha(0.095f)
private val OWN_TRACE_HALO_STEP_ALPHA = glowStepAlpha(0.105f)

/**
 * The robot's own path trace, drawn in three layers: static glow pools (bloom, aura, halo)
 * with an optional dark underlay, the animated crests, and a bright core line with a spine.
 */
@Composable
private fun OwnPathTraceLayer(
    path: OwnScreenPath,
    resolver: MapFrameResolver,
    withDarkUnder: Boolean,
    cache: BlurFilterCache
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val density = LocalDensity.current.density
    // Read only inside the crest Canvas draw block, so ticks invalidate that drawing and not the
    // two static passes.
    val timeSeconds = remember { mutableFloatStateOf(0f) }
    // Keyed on the owner; repeatOnLifecycle cancels the loop when leaving RESUMED and starts it
    // again on return.
    LaunchedEffect(lifecycleOwner) {
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            ownPathTraceTimeLoop(timeSeconds)
        }
    }
    // Shader for the static glow pools; its uTime stays 0.
    val staticShader = remember { RuntimeShader(MirageShaders.TRACE_WAVE) }
    // The paint is mutated on every draw, so each pass sets alpha, stroke width and mask filter
    // before every drawPath to avoid leaking values from the previous stroke.
    val staticPaint = remember(staticShader) {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
            shader = staticShader
        }
    }
    // Shader for the animated crests, driven by the trace clock.
    val crestShader = remember { RuntimeShader(MirageShaders.TRACE_WAVE) }
    val crestPaint = remember(crestShader) {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
            shader = crestShader
        }
    }
    // Plain paint for the bright core line and spine.
    val linePaint = remember {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
    }
    // A 10 dp stroke for the dark underlay, rebuilt only when density changes.
    val lightHalo = remember(density) { Stroke(width = 10f * density, cap = StrokeCap.Round, join = StrokeJoin.Round) }

    // The static glow: three pools — bloom (wide, faint), aura and halo (tighter) — each drawn
    // as graded strokes over every fifth path bucket, optionally over a dark underlay.
    Canvas(Modifier.fillMaxSize().graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }) {
        // Resolved inside the draw block, so each frame uses the layout at draw time.
        val layout = resolver.resolve()
        val d = this.density
        // The layout rotation is in radians, while the DrawScope rotate takes degrees.
        val rotationDegrees = Math.toDegrees(layout.rotation.toDouble()).toFloat()
        val center = Offset(size.width / 2f, size.height / 2f)
        val polylines = path.screenPaths(layout.scale, layout.offset, d)
        staticShader.setFloatUniform("uDensity", d)
        staticShader.setFloatUniform("uTime", 0f)
        staticShader.setFloatUniform("uOrigin", path.originX, path.originY)
        staticShader.setFloatUniform("uFlowDir", path.flowX, path.flowY)
        rotate(rotationDegrees, center) {
            val native = drawContext.canvas.nativeCanvas
            // The underlay covers polylines[0] only.
            if (withDarkUnder) {
                drawPath(
                    path = polylines[0],
                    color = Color.Black.copy(alpha = 0.28f),
                    style = lightHalo
                )
            }
            // Bloom pool — wide and faint.
            for (bucket in 0 until OWN_TRACE_SEGMENTS step 5) {
                val t = bucket / (OWN_TRACE_SEGMENTS - 1f)
                // Bucket 0 draws heavier: 255 × 0.42 = 107.1 rounds to 107.
                staticPaint.alpha = if (bucket == 0) (255f * 0.42f).roundToInt() else OWN_TRACE_BLOOM_STEP_ALPHA
                staticPaint.strokeWidth = (13.5f + 6.5f * t) * d
                staticPaint.maskFilter = cache.get((10.5f + 3.5f * t) * d)
                native.drawPath(polylines[bucket].asAndroidPath(), staticPaint)
            }
            // Aura pool.
            for (bucket in 0 until OWN_TRACE_SEGMENTS step 5) {
                val t = bucket / (OWN_TRACE_SEGMENTS - 1f)
                // Same four buckets, but narrower (6.8d to 10.2d) and with a tighter blur (4d to
                // 5.4d).
                staticPaint.alpha = if (bucket == 0) (255f * 0.52f).roundToInt() else OWN_TRACE_AURA_STEP_ALPHA
                staticPaint.strokeWidth = (6.8f + 3.4f * t) * d
                staticPaint.maskFilter = cache.get((4f + 1.4f * t) * d)
                native.drawPath(polylines[bucket].asAndroidPath(), staticPaint)
            }
            // Halo pool — the tightest of the three.
            for (bucket in 0 until OWN_TRACE_SEGMENTS step 5) {
                val t = bucket / (OWN_TRACE_SEGMENTS - 1f)
                // Widest halo stroke is 6d at bucket 15, with a blur of 2.4d.
                staticPaint.alpha = if (bucket == 0) (255f * 0.56f).roundToInt() else OWN_TRACE_HALO_STEP_ALPHA
                staticPaint.strokeWidth = (4f + 2f * t) * d
                staticPaint.maskFilter = cache.get((1.8f + 0.6f * t) * d)
                native.drawPath(polylines[bucket].asAndroidPath(), staticPaint)
            }
        }
    }

    // The animated crests, in their own layer; only this pass reads the clock.
    Canvas(Modifier.fillMaxSize().graphicsLayer { }) {
        // This read is what ties the crest pass to the clock.
        val t = timeSeconds.floatValue
        val layout = resolver.resolve()
        val d = this.density
        val rotationDegrees = Math.toDegrees(layout.rotation.toDouble()).toFloat()
        val center = Offset(size.width / 2f, size.height / 2f)
        path.screenPaths(layout.scale, layout.offset, d)
        crestShader.setFloatUniform("uDensity", d)
        crestShader.setFloatUniform("uTime", t)
        crestShader.setFloatUniform("uOrigin", path.originX, path.originY)
        crestShader.setFloatUniform("uFlowDir", path.flowX, path.flowY)
        rotate(rotationDegrees, center) {
            val native = drawContext.canvas.nativeCanvas
            // Two crests; traceCrestCentre turns the time and lap index into the age passed to
            // crestPath.
            for (laps in 0 until 2) {
                val age = traceCrestCentre(t, laps)
                val crestPolyline = path.crestPath(age, OWN_TRACE_CREST_POLYLINE * d)
                // crestPath can return null, so that crest is skipped for this frame.
                if (crestPolyline == null) continue
                // Alpha scales with age: age 0 gives 0.8 × 0.58 × 255 = 118.3, rounded to 118; age
                // 1 gives 204. The clamp keeps it in 0..255 if age strays outside 0..1.
                val alpha = (0.8f * (0.58f + 0.42f * age) * 255f).roundToInt().coerceIn(0, 255)
                crestPaint.alpha = alpha
                crestPaint.strokeWidth = (5.5f + 2.7f * age) * d
                // The crest blur is a fixed 3 dp, whatever the age.
                crestPaint.maskFilter = cache.get(3f * d)
                native.drawPath(crestPolyline, crestPaint)
            }
        }
    }

    // The bright core: graded pearl-to-white strokes over every path bucket.
    Canvas(Modifier.fillMaxSize().graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }) {
        val layout = resolver.resolve()
        val d = this.density
        val rotationDegrees = Math.toDegrees(layout.rotation.toDouble()).toFloat()
        val center = Offset(size.width / 2f, size.height / 2f)
        val polylines = path.screenPaths(layout.scale, layout.offset, d)
        rotate(rotationDegrees, center) {
            val native = drawContext.canvas.nativeCanvas
            // Every bucket draws here, not every fifth; the colour runs from 30 % white at bucket
            // 0 to pure white at bucket 15.
            for (bucket in 0 until OWN_TRACE_SEGMENTS) {
                val t = bucket / (OWN_TRACE_SEGMENTS - 1f)
                linePaint.color = lerp(MirageColors.pearl, Color.White, 0.3f + 0.7f * t)
                    .copy(alpha = if (bucket == 0) 0.56f else 0.14f).toArgb()
                // Width runs from 2.6d at bucket 0 to 3.9d at bucket 15.
                linePaint.strokeWidth = (2.6f + 1.3f * t) * d
                linePaint.maskFilter = cache.get((0.9f + 0.3f * t) * d)
                native.drawPath(polylines[bucket].asAndroidPath(), linePaint)
            }
            // The spine: a faint white hairline over the buckets from 4 on.
            linePaint.maskFilter = cache.get(0.45f * d)
            linePaint.color = Color.White.copy(alpha = 0.1f).toArgb()
            for (bucket in 4 until OWN_TRACE_SEGMENTS) {
                // Re-based so bucket 4 gives t = 0 and bucket 15 gives t = 1, making widths 1.2d
                // to 1.9d.
                val t = (bucket - 4) / 11f
                linePaint.strokeWidth = (1.2f + 0.7f * t) * d
                native.drawPath(polylines[bucket].asAndroidPath(), linePaint)
            }
        }
    }
}
