/*
 * Builds model objects by decoding JSON text with the app's own mirageJson, so fixtures pass
 * through the same serializers as real data. pack gives a two-day festival in UTC with one zone
 * and two stages, main and tent. schedule wraps set JSON strings into a schedule with a single
 * artist, a1, and set builds those strings from short day ids and clock times.
 */
package com.prirator.mirage.core

import com.prirator.mirage.core.model.Pack
import com.prirator.mirage.core.model.Schedule

/** A small pack and schedule, decoded from the wire format the app reads. */
object Fixtures {
    /**
     * extra is inserted right after the assets array, inside the object, so a non-empty value must
     * begin with a comma and add whole fields.
     */
    fun pack(extra: String = ""): Pack = mirageJson.decodeFromString(
        Pack.serializer(),
        """{"id":"fest","pack_rev":1,"name":"Fest","tagline":"","about":"","time_zone":"UTC",
        "starts_at":"2026-07-03T10:00:00Z","ends_at":"2026-07-05T04:00:00Z",
        "days":[{"id":"d1","label":"Friday","starts_at":"2026-07-03T10:00:00Z","ends_at":"2026-07-04T04:00:00Z"},
                {"id":"d2","label":"Saturday","starts_at":"2026-07-04T10:00:00Z","ends_at":"2026-07-05T04:00:00Z"}],
        "boundary":[[0.0,0.0],[0.01,0.0],[0.01,0.01],[0.0,0.01]],"center":{"lat":0.005,"lon":0.005},"radius_m":800,
        "theme":{"accent":"#f00","accent_2":"#0f0","glow":"#00f"},
        "zones":[{"id":"z1","name":"Main field","kind":"stage","stage_id":"main","center":{"lat":0.002,"lon":0.002},
                  "polygon":[[0.0,0.0],[0.004,0.0],[0.004,0.004],[0.0,0.004]]}],
        "stages":[{"id":"main","name":"Main","lat":0.002,"lon":0.002,"zone_id":"z1"},
                  {"id":"tent","name":"Tent","lat":0.008,"lon":0.008,"zone_id":"z2"}],
        "pois":[],"assets":[]$extra}""",
    )

    /** Sets as (id, stage, day, kind, start "HH:mm" on the day's date or null, end or null). */
    fun schedule(vararg sets: String): Schedule = mirageJson.decodeFromString(
        Schedule.serializer(),
        """{"schedule_rev":1,"min_pack_rev":1,"assets":[],
        "artists":[{"id":"a1","name":"Ada","genres":[],"links":[]}],
        "sets":[${sets.joinToString(",")}]}""",
    )

    /**
     * Any day id other than d1, including unknown ones such as nope, gets the second day's date;
     * every set credits artist a1.
     */
    fun set(id: String, stage: String, day: String, start: String?, end: String? = null, kind: String = "music"): String {
        val date = if (day == "d1") "2026-07-03" else "2026-07-04"
        // A time such as 20:00 becomes a quoted UTC instant on that date with seconds added; null
        // becomes a bare JSON null.
        fun at(t: String?) = t?.let { "\"${date}T$it:00Z\"" } ?: "null"
        return """{"id":"$id","stage_id":"$stage","day_id":"$day","kind":"$kind","title":"Set $id",
            "artist_ids":["a1"],"starts_at":${at(start)},"ends_at":${at(end)}}"""
    }
}
