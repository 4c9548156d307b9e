/*
 * Keeps a shared clock, smoothed tilt and per-surface ripples for glass surfaces. runClock drives
 * onFrame from frame callbacks, but only while the lifecycle is resumed and the reader count is
 * above zero. onFrame adds up frame deltas and hands the total in seconds to stepFrame. stepFrame
 * publishes time and tilt on every frame, and publishes the coarser dusk copies at most once per
 * interval. Ripples are stamped with the current time when fired, then read back through
 * activeRipple, which drops them after their lifetime. Sensor tilt comes in through
 * updateRawSensorTilt and is only applied on the next stepFrame.
 *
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/// Shared time, tilt and ripple state for glass surfaces. Ripples are stored per surface id, so any
/// surface can ripple another.
class GlassEnvironment {
  /**
   * A value of -1 means there is no previous frame, so the next onFrame records its timestamp and
   * adds no delta.
   */
  private var lastFrameNanos: Long = -1L

  // Shared time base in seconds. It only advances while at least one clock reader is registered
  // (see [runClock]).
  private val _time = mutableFloatStateOf(0f)
  val time: State<Float> get() = _time

  /// Coarser copy of [time], updated at most every [DUSK_INTERVAL_SECONDS] by [stepFrame].
  private val _duskTime = mutableFloatStateOf(0f)
  internal val duskTime: State<Float> get() = _duskTime

  /// Optional app-wide tilt override for previews/tests. Leave null to use sensor input.
  val tiltOverride: MutableState<Offset?> = mutableStateOf(null)

  // Content scroll offset shared with glass surfaces.
  val scrollOffset: MutableState<Float> = mutableFloatStateOf(0f)

  // Logical screen size (dp).
  val screenSize: MutableState<Size> = mutableStateOf(Size(402f, 874f))

  /// Smoothed tilt, published every frame by [stepFrame].
  private val _tilt: MutableState<Offset> = mutableStateOf(Offset.Zero)
  val tilt: State<Offset> get() = _tilt

  /// Tilt published on the same coarser ticks as [_duskTime].
  private val _duskTilt = mutableStateOf(Offset.Zero)
  internal val duskTilt: State<Offset> get() = _duskTilt

  /**
   * This is the filter state carried between frames. An override overwrites it, so when the
   * override is cleared, smoothing resumes from the override value instead of jumping.
   */
  private var smoothedTilt: Offset = Offset.Zero

  @Volatile
  private var rawSensorTilt: Offset = Offset.Zero

  /**
   * A value of -1 makes the first stepFrame publish the dusk values no matter what the elapsed
   * time is.
   */
  private var lastDuskUpdateSec: Float = -1f

  /**
   * Only whether this count is above zero matters to runClock. Calls to addClockReader and
   * removeClockReader must be paired.
   */
  private val readers = MutableStateFlow(0)

  /// Last registered local size (dp) per surface, used by [rippleNormalized].
  private val surfaceSizesDp = mutableMapOf<Any, Size>()

  /// Latest ripple per surface id; a new ripple on a surface replaces its previous one.
  private val surfaceRipples = mutableMapOf<Any, StoredRipple>()

  /// Starts a ripple at [at] (surface-local dp) on the surface identified by [surfaceId].
  fun ripple(surfaceId: Any, at: Offset) = ripple(surfaceId, at, 1f)

  /// [ripple] with an explicit [intensity].
  fun ripple(surfaceId: Any, at: Offset, intensity: Float) {
    // The start is the current shared time, so a ripple fired while the clock is dormant keeps
    // that start until time advances.
    surfaceRipples[surfaceId] = StoredRipple(at, _time.floatValue, intensity)
  }

  /// Fire a ripple at a point given as a FRACTION (0…1) of the registered surface's size. A surface
  /// with no registered size falls back to 240×80 dp.
  fun rippleNormalized(surfaceId: Any, normalized: Offset = Offset(0.5f, 0.5f), intensity: Float = 1f) {
    val size = surfaceSizesDp[surfaceId] ?: Size(240f, 80f)
    // For example, (0.5, 0.25) on the 240×80 fallback gives (120, 20) dp.
    ripple(surfaceId, Offset(size.width * normalized.x, size.height * normalized.y), intensity)
  }

  internal fun registerSurfaceSize(surfaceId: Any, sizeDp: Size) {
    surfaceSizesDp[surfaceId] = sizeDp
  }

  internal fun unregisterSurface(surfaceId: Any) {
    surfaceSizesDp.remove(surfaceId)
    surfaceRipples.remove(surfaceId)
  }

  /// The ACTIVE ripple for a surface, together with its age in seconds, or null (dropping the stored
  /// ripple) once it's outside its lifetime.
  internal fun activeRipple(surfaceId: Any, now: Float): ActiveRipple? {
    val stored = surfaceRipples[surfaceId] ?: return null
    val age = now - stored.startTime
    // A negative age, from a start stamped later than now, also falls through and removes the
    // stored ripple.
    if (age >= 0f && age < RIPPLE_LIFETIME_SECONDS) {
      return ActiveRipple(stored.pointDp, age, stored.intensity)
    }
    surfaceRipples.remove(surfaceId)
    return null
  }

  /// Converts the device's pitch/roll (in radians) into the raw tilt that [stepFrame] then smooths.
  internal fun updateRawSensorTilt(pitchRad: Float, rollRad: Float) {
    rawSensorTilt = computeTiltFromRadians(pitchRad, rollRad)
  }

  internal fun addClockReader() { readers.value = readers.value + 1 }
  internal fun removeClockReader() { readers.value = readers.value - 1 }

  /// Frame time accumulated across active spans; negative deltas are ignored.
  private var elapsedNanos: Long = 0L

  internal fun onFrame(frameNanos: Long) {
    if (lastFrameNanos >= 0L) {
      // Timestamps that go backwards add zero. For example, a previous frame at 1_000_000_000 and
      // this one at 1_016_000_000 add 16 ms.
      elapsedNanos += (frameNanos - lastFrameNanos).coerceAtLeast(0L)
    }
    lastFrameNanos = frameNanos

    stepFrame(elapsedNanos / 1_000_000_000f)
  }

  /// Runs the shared clock while the lifecycle is RESUMED and at least one clock reader is registered;
  /// dormant otherwise.
  internal suspend fun runClock(lifecycle: Lifecycle) {
    lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
      readers
        .map { it > 0 }
        .distinctUntilChanged()
        .collectLatest { active ->
          if (!active) return@collectLatest
          try {
            // This loop only ends when it is cancelled, either by collectLatest or by the
            // lifecycle leaving RESUMED.
            while (true) withFrameNanos(::onFrame)
          } finally {
            // Without this, the first frame after a dormant span would count the whole gap as one
            // delta.
            lastFrameNanos = -1L
          }
        }
    }
  }

  /**
   * Time is set to the absolute elapsed value, not incremented, so the elapsedSeconds passed in
   * must be cumulative.
   */
  internal fun stepFrame(elapsedSeconds: Float) {
    _time.floatValue = elapsedSeconds

    val override = tiltOverride.value
    // The override is published directly, with no smoothing.
    val sample = if (override != null) {
      smoothedTilt = override
      override
    } else {
      // Low-pass the raw sensor sample to flatten the sensor's jitter.
      lowPassTilt(smoothedTilt, rawSensorTilt, TILT_SMOOTHING_ALPHA).also { smoothedTilt = it }
    }

    _tilt.value = sample

    // At 60 fps, where frames are about 0.0167 s apart, the 1/30 s interval lets roughly every
    // other frame update the dusk values.
    val due = lastDuskUpdateSec < 0f || (elapsedSeconds - lastDuskUpdateSec) >= DUSK_INTERVAL_SECONDS
    if (due) {
      lastDuskUpdateSec = elapsedSeconds
      _duskTime.floatValue = elapsedSeconds
      _duskTilt.value = sample
    }
  }

  companion object {
    /// Minimum spacing between [_duskTime]/[_duskTilt] updates.
    private const val DUSK_INTERVAL_SECONDS = 1f / 30f

    /**
     * activeRipple treats a ripple as live only while its age is at least 0 and below this value.
     */
    const val RIPPLE_LIFETIME_SECONDS = 1.35f

    /// Blend factor used when smoothing [rawSensorTilt] into the published tilt each frame.
    private const val TILT_SMOOTHING_ALPHA = 0.16f
  }

}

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
