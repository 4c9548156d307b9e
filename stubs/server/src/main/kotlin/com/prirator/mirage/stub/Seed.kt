/*
 * Stand-in for Mirage's backend server, for running and testing the app here: the seeded
 * festivals. Reads seed/festivals/NAME.json, whose times are written relative to the server's
 * current date ("@0d12:00" = today 12:00 in the festival's zone, "@1d" = tomorrow's date) and
 * whose images are "media:NAME" (served from seed/media/<festival id>/NAME). The revisions go up
 * whenever the rendered pack or schedule changes, e.g. when the date rolls over.
 */
package com.prirator.mirage.stub

import java.io.File
import java.time.LocalDate
import java.time.LocalTime
import kotlinx.serialization.json.*

class SeedFestival(val id: String, val raw: JsonObject) {
    val timeZone: String = raw.str("time_zone") ?: "UTC"
}

class Seed(val dir: File) {
    val festivals: List<SeedFestival> = (File(dir, "festivals").listFiles { f -> f.name.endsWith(".json") } ?: emptyArray())
        .sortedBy { it.name }
        .map { f -> Json.parseToJsonElement(f.readText()).jsonObject.let { SeedFestival(it.str("id") ?: f.nameWithoutExtension, it) } }

    fun festival(id: String): SeedFestival? = festivals.firstOrNull { it.id == id }
    fun mediaFile(festivalId: String, name: String): File = File(dir, "media/$festivalId/$name")
    fun builds(): JsonElement = File(dir, "builds.json").takeIf { it.isFile }?.let { Json.parseToJsonElement(it.readText()) } ?: JsonObject(emptyMap())

    /** The festival's pack and schedule for [today], with dates filled in and media refs left as they are. */
    fun content(f: SeedFestival, today: LocalDate = LocalDate.now(zoneOf(f.timeZone))): Pair<JsonObject, JsonObject> {
        fun walk(e: JsonElement): JsonElement = when (e) {
            is JsonObject -> JsonObject(e.mapValues { walk(it.value) })
            is JsonArray -> JsonArray(e.map(::walk))
            is JsonPrimitive -> if (e.isString && e.content.startsWith("@")) JsonPrimitive(relative(e.content, today, f.timeZone)) else e
            else -> e
        }
        return walk(f.raw.obj("pack") ?: JsonObject(emptyMap())).jsonObject to walk(f.raw.obj("schedule") ?: JsonObject(emptyMap())).jsonObject
    }

    private fun relative(s: String, today: LocalDate, zone: String): String {
        val m = Regex("@(-?\\d+)d(\\d\\d:\\d\\d)?").matchEntire(s) ?: return s
        val day = today.plusDays(m.groupValues[1].toLong())
        val time = m.groupValues[2].takeIf { it.isNotEmpty() } ?: return day.toString()
        return iso(day.atTime(LocalTime.parse(time)).atZone(zoneOf(zone)).toInstant())
    }

    /** Bumps each festival's revisions when its content changed; keeps a few old schedules for diffs. */
    fun refresh(server: StubServer) {
        for (f in festivals) {
            val (pack, schedule) = content(f)
            val revs = server.state.festivalRevs.getOrPut(f.id) { FestivalRevs() }
            val ph = sha256Hex(pack.toString()); val sh = sha256Hex(schedule.toString())
            if (revs.packHash != ph) { revs.packHash = ph; revs.packRev++; server.store.dirty = true }
            if (revs.scheduleHash != sh) {
                revs.scheduleHash = sh; revs.scheduleRev++; server.store.dirty = true
                revs.schedules[revs.scheduleRev] = schedule
                while (revs.schedules.size > 5) revs.schedules.remove(revs.schedules.keys.first())
            }
        }
    }
}

/** Replaces "media:NAME" strings with URLs on this server and lists them as assets with their sizes. */
fun StubServer.publish(e: JsonElement, festivalId: String, assets: MutableMap<String, Int>): JsonElement = when (e) {
    is JsonObject -> JsonObject(e.mapValues { publish(it.value, festivalId, assets) })
    is JsonArray -> JsonArray(e.map { publish(it, festivalId, assets) })
    is JsonPrimitive -> if (e.isString && e.content.startsWith("media:")) {
        val name = e.content.removePrefix("media:")
        val url = "$origin/media/f/$festivalId/$name"
        assets[url] = seed.mediaFile(festivalId, name).takeIf { it.isFile }?.length()?.toInt() ?: 0
        JsonPrimitive(url)
    } else e
    else -> e
}

fun assetsJson(assets: Map<String, Int>) = assets.map { (url, bytes) -> j("url" to url, "bytes" to bytes) }
