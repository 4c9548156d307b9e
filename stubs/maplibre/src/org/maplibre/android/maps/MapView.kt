// Stand-in for MapLibre's map view for running under Robolectric: no tiles, a plain background,
// and taps and long-presses handed to the map's listeners at the LatLng the camera puts there.
package org.maplibre.android.maps

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PointF
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.GestureDetector
import android.view.MotionEvent
import android.widget.FrameLayout

fun interface OnMapReadyCallback {
    fun onMapReady(maplibreMap: MapLibreMap)
}

class MapLibreMapOptions private constructor() {
    var textureMode: Boolean = false
        private set

    fun textureMode(textureMode: Boolean): MapLibreMapOptions = apply { this.textureMode = textureMode }

    companion object {
        @JvmStatic
        fun createFromAttributes(context: Context): MapLibreMapOptions = MapLibreMapOptions()
    }
}

class MapView(context: Context, val options: MapLibreMapOptions) : FrameLayout(context) {
    fun interface OnDidFailLoadingMapListener {
        fun onDidFailLoadingMap(errorMessage: String)
    }

    private val handler = Handler(Looper.getMainLooper())
    private val map = MapLibreMap(this)
    private val failListeners = mutableListOf<OnDidFailLoadingMapListener>()
    private var destroyed = false

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean = true

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean = map.click(PointF(e.x, e.y))

        override fun onLongPress(e: MotionEvent) {
            map.longClick(PointF(e.x, e.y))
        }
    })

    init {
        setWillNotDraw(false)
    }

    /**
     * These lifecycle calls do nothing in this stub, whereas MapLibre's MapView needs onCreate and
     * the others to set up and run its renderer; only onDestroy acts here.
     */
    fun onCreate(savedInstanceState: Bundle?) = Unit
    fun onStart() = Unit
    fun onResume() = Unit
    fun onPause() = Unit
    fun onStop() = Unit

    fun onDestroy() {
        destroyed = true
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Listeners are kept but never called, since nothing in this stub can fail to load.
     */
    fun addOnDidFailLoadingMapListener(listener: OnDidFailLoadingMapListener) {
        failListeners += listener
    }

    /** Hands the map over on a later main-looper turn, as the real view does once it is ready. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        post { callback.onMapReady(map) }
    }

    internal fun post(action: () -> Unit) {
        handler.post { if (!destroyed) action() }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean = gestures.onTouchEvent(event) || super.onTouchEvent(event)

    override fun onDraw(canvas: Canvas) {
        val background = map.style?.getLayer("background")?.property("background-color") as? String
        canvas.drawColor(background?.let { Color.parseColor(it) } ?: Color.rgb(0x1B, 0x0B, 0x2E))
    }
}
