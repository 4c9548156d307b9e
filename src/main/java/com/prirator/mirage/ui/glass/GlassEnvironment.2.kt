/*
 * Feeds a shared GlassEnvironment with device tilt and clock ticks, and exposes it to composables
 * below through a composition local. While the lifecycle is resumed, a game rotation vector
 * listener turns each reading into pitch and roll and passes them to the environment. A launched
 * effect runs the environment's clock for the given lifecycle. GlassClockReader registers a reader
 * for as long as it stays composed. The pure helpers map radians to a clamped tilt offset and
 * smooth one offset toward another.
 */
package com.prirator.mirage.ui.glass

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.LocalLifecycleOwner

/**
 * Static local, so reading it outside a provider throws instead of falling back to a default.
 */
internal val LocalGlassEnvironment: ProvidableCompositionLocal<GlassEnvironment> = staticCompositionLocalOf<GlassEnvironment> {
    error("Glass used outside ProvideGlassEnvironment")
}

/**
 * Example: roll 0.325 gives x = 0.5, and pitch 0.61 gives y = 0. Pitch 1.5 gives 0.89 / 0.65 ≈
 * 1.37, which is clamped to 1.
 */
fun computeTiltFromRadians(pitchRad: Float, rollRad: Float): Offset {
    // Tilt is normalized to ±maxAngle (~37°) around a baseline pitch of 0.61 rad.
    val maxAngle = 0.65f
    val x = (rollRad / maxAngle).coerceIn(-1f, 1f)
    val y = ((pitchRad - 0.61f) / maxAngle).coerceIn(-1f, 1f)
    return Offset(x, y)
}

/** Provides device tilt via [Sensor.TYPE_GAME_ROTATION_VECTOR] plus the environment clock. */
@Composable
fun ProvideGlassEnvironment(content: @Composable () -> Unit) {
    // remember keeps one environment across recompositions, so the sensor and clock effects are
    // not restarted.
    val environment = remember { GlassEnvironment() }
    ProvideGlassEnvironment(environment, content)
}

@Composable
fun ProvideGlassEnvironment(environment: GlassEnvironment, content: @Composable () -> Unit) {
    val context = LocalContext.current
    // Registers only while resumed and unregisters on pause or dispose. A change of context or
    // environment restarts the effect.
    LifecycleResumeEffect(context, environment) {
        val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        val rotationSensor = sensorManager?.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR)
        if (sensorManager != null && rotationSensor != null) {
            val rotation = FloatArray(9)
            val orientation = FloatArray(3)
            val listener = object : SensorEventListener {
                override fun onSensorChanged(event: SensorEvent) {
                    // Game rotation has no magnetometer-based yaw — only pitch and roll matter.
                    SensorManager.getRotationMatrixFromVector(rotation, event.values)
                    SensorManager.getOrientation(rotation, orientation)
                    // orientation: 0=azimuth, 1=pitch, 2=roll
                    environment.updateRawSensorTilt(-orientation[1], orientation[2])
                }

                override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
            }
            sensorManager.registerListener(
                listener,
                rotationSensor,
                // Sampling period in microseconds (~60 Hz).
                16_666,
            )
            onPauseOrDispose {
                sensorManager.unregisterListener(listener)
            }
        } else {
            // The block must still return a pause/dispose result, so this branch has an empty one
            // and tilt is never updated.
            onPauseOrDispose { }
        }
    }

    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Restarts when the environment or lifecycle changes, and is cancelled when this leaves
    // composition.
    LaunchedEffect(environment, lifecycle) {
        environment.runClock(lifecycle)
    }

    CompositionLocalProvider(LocalGlassEnvironment provides environment, content = content)
}

@Composable
fun GlassClockReader(environment: GlassEnvironment) {
    // Each add is paired with a remove on dispose, so readers are balanced per composition.
    DisposableEffect(environment) {
        environment.addClockReader()
        onDispose { environment.removeClockReader() }
    }
}

/**
 * Moves a fraction alpha of the gap per call. From 0 toward 1 at 0.16: 0.16, then 0.2944.
 */
internal fun lowPassTilt(current: Offset, target: Offset, alpha: Float = 0.16f): Offset = Offset(
    x = current.x + (target.x - current.x) * alpha,
    y = current.y + (target.y - current.y) * alpha,
)
