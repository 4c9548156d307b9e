package com.prirator.mirage.events

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.prirator.mirage.host.TestServer
import java.time.Duration
import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.maplibre.android.maps.MapView
import org.robolectric.Shadows.shadowOf

/** What the events tests do around the app: the map stand-in's view, the other user, a made event. */
object Events {
    /** The map view of the top window (a full-screen dialog's, else the activity's) that shows one. */
    @Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
    fun mapView(activity: Activity): MapView {
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        val windows = global.javaClass.getMethod("getWindowViews").invoke(global) as List<View>
        return windows.flatMap { maps(it) }.last { it.isShown }
    }

    private fun maps(v: View): List<MapView> = when (v) {
        is MapView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { maps(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** A finger held on the map at its centre (or [x],[y] in its pixels) until the long press fires. */
    fun longPress(map: MapView, x: Float = map.width / 2f, y: Float = map.height / 2f) {
        val t = SystemClock.uptimeMillis()
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        map.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun tap(map: MapView, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
    }

    fun other(name: String) = TestServer.signIn("g-" + UUID.randomUUID(), name)

    fun circle(lat: Double, lon: Double, r: Int) = buildJsonObject {
        put("circle", buildJsonObject { put("center", buildJsonObject { put("lat", lat); put("lon", lon) }); put("radius_m", r) })
    }

    /** An always-on event made by the holder of [token] at the seed festival's grounds. */
    fun make(token: String, name: String): JsonObject = TestServer.call("POST", "/v1/gatherings", token, buildJsonObject {
        put("request_id", UUID.randomUUID().toString()); put("name", name); put("always_on", true); put("area", circle(52.37, 4.89, 300))
    })

    fun JsonObject.str(key: String) = getValue(key).jsonPrimitive.content
}
