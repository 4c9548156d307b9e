/*
 * Models one trace emission, either a fix with position and accuracy or an exit with only id and
 * time, serialized through custom serializers for kind and instant. The factories build each kind,
 * and withDevice then stamps the device fields from a DeviceState while leaving position
 * untouched.
 */
package com.prirator.mirage.core.model

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * One emission: a fix or an exit, plus the device/capability state sampled at
 * that moment, carried on the event.
 *
 * Capability fields are nullable so unstamped/empty state is distinct from real
 * values.
 */
@Serializable
data class TraceEvent(
    val id: String?,
    @Serializable(with = TraceKindSerializer::class) val kind: TraceKind,
    @Serializable(with = InstantSerializer::class) val at: Instant,
    val lat: Double? = null,
    val lon: Double? = null,
    val accuracyM: Double? = null,
    // --- device-state axes ---
    val battery: Int? = null,
    val charging: Boolean? = null,
    val lowPower: Boolean? = null,
    val accuracyMode: String? = null,
    val locationPermission: String? = null,
    val precise: Boolean? = null,
) {
    /** Coordinate when both lat and lon are set, otherwise null. */
    val coordinate: Coordinate?
        get() = if (lat != null && lon != null) Coordinate(lat, lon) else null

    /**
     * The factories pair each kind with the fields it needs, so callers never set kind and
     * coordinates separately.
     */
    companion object {
        /**
         * Device fields stay null here until withDevice stamps them.
         */
        fun fix(id: String, at: Instant, coordinate: Coordinate, accuracyM: Double) =
            TraceEvent(id, TraceKind.fix, at, lat = coordinate.lat, lon = coordinate.lon, accuracyM = accuracyM)

        /**
         * lat, lon and accuracyM stay null, so coordinate returns null for exits.
         */
        fun exit(id: String, at: Instant) = TraceEvent(id, TraceKind.exit, at)
    }

    /** Copy of this event stamped with the capability snapshot from [d]. */
    fun withDevice(d: DeviceState) = copy(
        battery = d.battery,
        charging = d.charging,
        lowPower = d.lowPower,
        accuracyMode = d.accuracyMode,
        locationPermission = d.locationPermission,
        precise = d.precise,
    )
}
