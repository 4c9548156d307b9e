/*
 * Stand-in for Mirage's backend server, for running and testing the app here: shared helpers.
 * JSON building, the API error type, times, ids, ETags and the plane geometry the routes use
 * (distances, point-in-polygon, circles, a least-squares affine fit).
 */
@file:OptIn(kotlinx.serialization.ExperimentalSerializationApi::class)

package com.prirator.mirage.stub

import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlin.math.*
import kotlinx.serialization.json.*

/** The app's wire format: snake_case keys, unknown keys ignored, nulls left out. */
val wire = Json {
    namingStrategy = JsonNamingStrategy.SnakeCase
    ignoreUnknownKeys = true
    explicitNulls = false
    encodeDefaults = true
}

/** An answer the app reads as `{"error": {"code", "message"}}` with [status]. */
class Fail(val status: Int, val code: String, message: String) : RuntimeException(message)

fun bad(message: String): Nothing = throw Fail(400, "invalid", message)
fun notFound(what: String = "Not found."): Nothing = throw Fail(404, "not_found", what)
fun forbidden(message: String = "Not allowed."): Nothing = throw Fail(403, "forbidden", message)

/** A JSON object from pairs; null values are left out. */
fun j(vararg p: Pair<String, Any?>): JsonObject =
    JsonObject(LinkedHashMap<String, JsonElement>().apply { p.forEach { (k, v) -> if (v != null) put(k, el(v)) } })

fun el(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Instant -> JsonPrimitive(iso(v))
    is Map<*, *> -> JsonObject(LinkedHashMap<String, JsonElement>().apply { v.forEach { (k, x) -> put(k.toString(), el(x)) } })
    is Iterable<*> -> JsonArray(v.map(::el))
    else -> error("no JSON for ${v::class}")
}

private val isoFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(java.time.ZoneOffset.UTC)
fun iso(i: Instant): String = isoFormat.format(i)
fun iso(ms: Long): String = iso(Instant.ofEpochMilli(ms))
fun isoOrNull(ms: Long?): String? = ms?.let(::iso)
fun now(): Long = System.currentTimeMillis()

/** Reads an instant with an offset and any number of fraction digits. */
fun parseInstant(s: String): Long = try {
    java.time.OffsetDateTime.parse(s).toInstant().toEpochMilli()
} catch (e: Exception) {
    bad("Unreadable time: $s")
}

fun zoneOf(id: String): ZoneId = try { ZoneId.of(id) } catch (_: Exception) { ZoneId.of("UTC") }
fun localDate(ms: Long, zone: String): LocalDate = Instant.ofEpochMilli(ms).atZone(zoneOf(zone)).toLocalDate()
fun startOfDay(d: LocalDate, zone: String): Long = d.atStartOfDay(zoneOf(zone)).toInstant().toEpochMilli()
fun daysBetween(a: LocalDate, b: LocalDate): Long = ChronoUnit.DAYS.between(a, b)

private val random = SecureRandom()
private const val ALNUM = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789"
fun randomCode(n: Int): String = buildString { repeat(n) { append(ALNUM[random.nextInt(ALNUM.length)]) } }
fun randomBytes(n: Int): ByteArray = ByteArray(n).also(random::nextBytes)
fun b64(b: ByteArray): String = java.util.Base64.getEncoder().encodeToString(b)

fun sha256Hex(b: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
fun sha256Hex(s: String): String = sha256Hex(s.toByteArray())

/** The ETag of a read: a hash of its body without the `now` field, so the clock alone changes nothing. */
fun etagOf(body: JsonElement): String {
    val stable = if (body is JsonObject) JsonObject(body - "now") else body
    return "\"" + sha256Hex(stable.toString()).take(20) + "\""
}

/** Strips a weak prefix and quotes, as the app does before comparing tags. */
fun normalizeEtag(t: String?): String? = t?.trim()?.removePrefix("W/")?.trim('"')

// ---- JSON reading helpers ----
fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)?.takeIf { it.isString }?.content
fun JsonObject.need(k: String): String = str(k)?.takeIf { it.isNotBlank() } ?: bad("$k is required.")
fun JsonObject.num(k: String): Double? = (this[k] as? JsonPrimitive)?.takeIf { !it.isString }?.doubleOrNull
fun JsonObject.bool(k: String): Boolean? = (this[k] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull
fun JsonObject.strings(k: String): List<String> = (this[k] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull } ?: emptyList()
fun JsonObject.obj(k: String): JsonObject? = this[k] as? JsonObject
fun JsonObject.arr(k: String): List<JsonElement> = (this[k] as? JsonArray) ?: emptyList()
/** True when [k] is present and explicitly null, as opposed to absent. */
fun JsonObject.isNull(k: String): Boolean = containsKey(k) && this[k] is JsonNull

// ---- geometry: points are (lat, lon); polygons are lists of [lon, lat] ----
data class LatLon(val lat: Double, val lon: Double)

fun coordJson(c: LatLon) = j("lat" to c.lat, "lon" to c.lon)
fun polyJson(p: List<LatLon>) = JsonArray(p.map { JsonArray(listOf(JsonPrimitive(it.lon), JsonPrimitive(it.lat))) })
fun readCoord(o: JsonObject?): LatLon? {
    val lat = o?.num("lat") ?: return null
    val lon = o.num("lon") ?: return null
    return LatLon(lat, lon)
}
fun readPoly(e: JsonElement?): List<LatLon> = (e as? JsonArray)?.mapNotNull { p ->
    val a = p as? JsonArray ?: return@mapNotNull null
    val lon = a.getOrNull(0)?.jsonPrimitive?.doubleOrNull ?: return@mapNotNull null
    val lat = a.getOrNull(1)?.jsonPrimitive?.doubleOrNull ?: return@mapNotNull null
    LatLon(lat, lon)
} ?: emptyList()

fun distanceM(a: LatLon, b: LatLon): Double {
    val r = 6371008.8
    val dLat = Math.toRadians(b.lat - a.lat)
    val dLon = Math.toRadians(b.lon - a.lon)
    val h = sin(dLat / 2).pow(2) + cos(Math.toRadians(a.lat)) * cos(Math.toRadians(b.lat)) * sin(dLon / 2).pow(2)
    return 2 * r * asin(sqrt(min(1.0, h)))
}

/** Even-odd ray casting in the lon/lat plane. */
fun inPolygon(p: LatLon, poly: List<LatLon>): Boolean {
    if (poly.size < 3) return false
    var inside = false
    var k = poly.size - 1
    for (i in poly.indices) {
        val a = poly[i]; val b = poly[k]
        if ((a.lat > p.lat) != (b.lat > p.lat) &&
            p.lon < (b.lon - a.lon) * (p.lat - a.lat) / (b.lat - a.lat) + a.lon) inside = !inside
        k = i
    }
    return inside
}

/** A closed-enough polygon of [n] points around a circle of [radiusM]. */
fun circlePolygon(c: LatLon, radiusM: Double, n: Int = 32): List<LatLon> = (0 until n).map { i ->
    val t = 2 * PI * i / n
    LatLon(c.lat + radiusM * cos(t) / 111320.0, c.lon + radiusM * sin(t) / (111320.0 * cos(Math.toRadians(c.lat))))
}

fun centroid(poly: List<LatLon>): LatLon = LatLon(poly.map { it.lat }.average(), poly.map { it.lon }.average())

/** A point inside [poly]: the centroid when it is inside, else a midpoint between two vertices that is. */
fun interiorPoint(poly: List<LatLon>): LatLon {
    val c = centroid(poly)
    if (inPolygon(c, poly)) return c
    for (i in poly.indices) for (k in i + 2 until poly.size) {
        val m = LatLon((poly[i].lat + poly[k].lat) / 2, (poly[i].lon + poly[k].lon) / 2)
        if (inPolygon(m, poly)) return m
    }
    return poly.first()
}

/**
 * Least-squares affine from (lon, lat) to pixels: x = a0·lon + a1·lat + a2, y = a3·lon + a4·lat + a5.
 * Needs three or more points that are not on one line; returns null otherwise.
 */
fun fitAffine(points: List<Pair<LatLon, Pair<Double, Double>>>): List<Double>? {
    if (points.size < 3) return null
    // Centre the coordinates for a well-conditioned 3×3 system.
    val mLon = points.map { it.first.lon }.average(); val mLat = points.map { it.first.lat }.average()
    val m = Array(3) { DoubleArray(3) }
    val bx = DoubleArray(3); val by = DoubleArray(3)
    for ((ll, px) in points) {
        val v = doubleArrayOf(ll.lon - mLon, ll.lat - mLat, 1.0)
        for (r in 0..2) { for (c in 0..2) m[r][c] += v[r] * v[c]; bx[r] += v[r] * px.first; by[r] += v[r] * px.second }
    }
    val sx = solve3(m, bx) ?: return null
    val sy = solve3(m, by) ?: return null
    // Undo the centring: a·(lon − mLon) + b·(lat − mLat) + c.
    return listOf(sx[0], sx[1], sx[2] - sx[0] * mLon - sx[1] * mLat, sy[0], sy[1], sy[2] - sy[0] * mLon - sy[1] * mLat)
}

private fun solve3(a: Array<DoubleArray>, b: DoubleArray): DoubleArray? {
    val m = Array(3) { r -> doubleArrayOf(a[r][0], a[r][1], a[r][2], b[r]) }
    for (c in 0..2) {
        val p = (c..2).maxByOrNull { abs(m[it][c]) }!!
        // Relative to the column's original scale, so points on one line (a singular system) are refused.
        if (abs(m[p][c]) < 1e-9 * abs(a[c][c])) return null
        val t = m[p]; m[p] = m[c]; m[c] = t
        for (r in 0..2) if (r != c) {
            val f = m[r][c] / m[c][c]
            for (k in c..3) m[r][k] -= f * m[c][k]
        }
    }
    return DoubleArray(3) { m[it][3] / m[it][it] }
}
