/*
 * Stand-in for Mirage's backend server, for running and testing the app here: festivals, packs,
 * schedules (with revisions, the changes answer or `resync`), attendance, friends going, saved
 * sets and day-share tokens. A "ground" is a festival or a gathering (ids starting with ga_);
 * both give a pack and a schedule, read through the same Ground view.
 */
package com.prirator.mirage.stub

import java.time.LocalDate
import kotlinx.serialization.json.*

class SetView(val id: String, val stageId: String, val dayId: String, val start: Long?, val end: Long?)

/** A festival's or a gathering's pack and schedule as the app gets them, with the parts the server computes on. */
class Ground(val id: String, val pack: JsonObject, val schedule: JsonObject, val gathering: GatheringS?) {
    val isGathering get() = gathering != null
    val timeZone: String = pack.str("time_zone") ?: "UTC"
    val boundary: List<LatLon> = readPoly(pack["boundary"])
    val center: LatLon? = readCoord(pack.obj("center"))
    val radiusM: Double = pack.num("radius_m") ?: 0.0
    val packRev: Int = pack.num("pack_rev")?.toInt() ?: 0
    val scheduleRev: Int = schedule.num("schedule_rev")?.toInt() ?: 0
    val zones: List<Pair<String, List<LatLon>>> = pack.arr("zones").map { it.jsonObject.need("id") to readPoly(it.jsonObject["polygon"]) }
    val stageZone: Map<String, String> = pack.arr("stages").associate { it.jsonObject.need("id") to (it.jsonObject.str("zone_id") ?: "") }
    val days: List<Triple<String, LocalDate, Pair<Long, Long>>> = pack.arr("days").mapNotNull { d ->
        val o = d.jsonObject
        val start = o.str("starts_at")?.let(::parseInstant) ?: return@mapNotNull null
        val date = o.str("date")?.let(LocalDate::parse) ?: localDate(start, timeZone)
        Triple(o.need("id"), date, start to (o.str("ends_at")?.let(::parseInstant) ?: (start + 86_400_000)))
    }
    val sets: List<SetView> = schedule.arr("sets").map { s ->
        val o = s.jsonObject
        SetView(o.need("id"), o.str("stage_id") ?: "", o.str("day_id") ?: "", o.str("starts_at")?.let(::parseInstant), o.str("ends_at")?.let(::parseInstant))
    }
    fun zoneAt(p: LatLon): String? = zones.firstOrNull { inPolygon(p, it.second) }?.first
    fun inside(p: LatLon): Boolean = if (boundary.size >= 3) inPolygon(p, boundary) else center?.let { distanceM(it, p) <= radiusM } ?: false
}

fun StubServer.ground(id: String, viewer: User? = null): Ground =
    if (id.startsWith("ga_")) gatheringGround(id, viewer) else festivalGround(id)

fun StubServer.festivalGround(id: String): Ground {
    val f = seed.festival(id) ?: notFound("No festival $id.")
    seed.refresh(this)
    val revs = state.festivalRevs.getValue(f.id)
    val (packContent, scheduleContent) = seed.content(f)
    val packAssets = LinkedHashMap<String, Int>()
    val pack = LinkedHashMap<String, JsonElement>()
    pack["id"] = JsonPrimitive(f.id); pack["pack_rev"] = JsonPrimitive(revs.packRev); pack["time_zone"] = JsonPrimitive(f.timeZone)
    (publish(packContent, f.id, packAssets) as JsonObject).forEach { (k, v) -> pack[k] = v }
    f.raw.str("geometry")?.let { pack["geometry"] = JsonPrimitive(it) }
    pack["assets"] = el(assetsJson(packAssets))
    val schedule = scheduleJson(f.id, revs.scheduleRev, revs.packRev, scheduleContent)
    return Ground(f.id, JsonObject(pack), schedule, null)
}

private fun StubServer.scheduleJson(fid: String, rev: Int, packRev: Int, content: JsonObject): JsonObject {
    val assets = LinkedHashMap<String, Int>()
    val published = publish(content, fid, assets) as JsonObject
    return j("schedule_rev" to rev, "min_pack_rev" to packRev, "artists" to (published["artists"] ?: JsonArray(emptyList())),
        "sets" to (published["sets"] ?: JsonArray(emptyList())), "assets" to assetsJson(assets))
}

fun StubServer.festivalSummary(f: SeedFestival): JsonObject {
    val g = festivalGround(f.id)
    val p = g.pack
    return j("id" to f.id, "name" to p.str("name"), "starts_at" to p["starts_at"], "ends_at" to p["ends_at"], "time_zone" to f.timeZone,
        "center" to p["center"], "radius_m" to p["radius_m"], "pack_rev" to g.packRev, "schedule_rev" to g.scheduleRev,
        "place" to f.raw.str("place"), "geometry" to f.raw.str("geometry"))
}

/** Upserts and deletions between two schedules by id. */
private fun StubServer.scheduleChanges(fid: String, old: JsonObject, rev: Int, packRev: Int, now: JsonObject): JsonObject {
    fun byId(s: JsonObject, k: String) = s.arr(k).associateBy { it.jsonObject.need("id") }
    val assets = LinkedHashMap<String, Int>()
    fun diff(k: String): Pair<List<JsonElement>, List<String>> {
        val a = byId(old, k); val b = byId(now, k)
        return b.filter { (id, v) -> a[id] != v }.values.map { publish(it, fid, assets) } to a.keys.filter { it !in b }
    }
    val (artists, goneArtists) = diff("artists")
    val (sets, goneSets) = diff("sets")
    return j("schedule_rev" to rev, "min_pack_rev" to packRev, "artists" to artists, "sets" to sets,
        "deleted_set_ids" to goneSets, "deleted_artist_ids" to goneArtists, "assets" to assetsJson(assets))
}

internal fun StubServer.savedKey(uid: String, ground: String) = "$uid|$ground"

private fun StubServer.savedJson(uid: String, ground: String): JsonObject {
    val s = state.saved.getOrPut(savedKey(uid, ground)) { store.dirty = true; SavedS() }
    if (s.shareToken == null) { s.shareToken = randomCode(16); store.dirty = true }
    return j("set_ids" to s.setIds, "share_token" to s.shareToken)
}

private fun StubServer.attendedAt(uid: String, g: Ground): Long? =
    state.traces[savedKey(uid, g.id)]?.filter { it.kind == "fix" && it.lat != null && it.lon != null && g.inside(LatLon(it.lat, it.lon)) }?.minOfOrNull { it.at }

private fun StubServer.myFestival(uid: String, fid: String): JsonObject {
    val going = state.going[uid]?.get(fid)
    return j("id" to fid, "going_at" to isoOrNull(going?.goingAt), "attended_at" to isoOrNull(attendedAt(uid, festivalGround(fid))))
}

/** Saved sets of the people who share with [uid]; its ETag is the poll's friends_saved_sets_etag. */
fun StubServer.friendsSavedJson(uid: String, g: Ground) = j("friends" to contacts(uid).filter { sharedLevel(it, uid) != null }.mapNotNull { o ->
    val ids = state.saved[savedKey(o, g.id)]?.setIds?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
    j("id" to o, "set_ids" to ids)
})

fun StubServer.festivalRoutes() {
    route("GET", "/v1/festivals") { r -> r.me(); j("festivals" to seed.festivals.map { festivalSummary(it) }) }
    route("GET", "/v1/{g}/{id}/pack") { r -> ground(r["id"], r.me()).pack }
    route("GET", "/v1/{g}/{id}/schedule") { r -> ground(r["id"], r.me()).schedule }
    route("GET", "/v1/festivals/{id}/schedule/changes") { r ->
        r.me()
        val g = festivalGround(r["id"])
        val since = r.query["since"]?.toIntOrNull() ?: throw Fail(409, "resync", "No revision given.")
        val revs = state.festivalRevs.getValue(g.id)
        val old = revs.schedules[since]?.takeIf { since <= g.scheduleRev } ?: throw Fail(409, "resync", "Revision $since is unknown; fetch the whole schedule.")
        val f = seed.festival(g.id)!!
        scheduleChanges(g.id, old, g.scheduleRev, g.packRev, seed.content(f).second)
    }

    route("GET", "/v1/me/festivals") { r ->
        val me = r.me()
        val ids = (state.going[me.id]?.filterValues { it.goingAt != null }?.keys ?: emptySet()) +
            seed.festivals.map { it.id }.filter { attendedAt(me.id, festivalGround(it)) != null }
        j("festivals" to ids.distinct().filter { seed.festival(it) != null }.map { myFestival(me.id, it) })
    }
    route("PUT", "/v1/me/festivals/{id}") { r ->
        val me = r.me(); festivalGround(r["id"])
        val g = state.going.getOrPut(me.id) { LinkedHashMap() }.getOrPut(r["id"]) { GoingS() }
        if (g.goingAt == null) g.goingAt = now()
        myFestival(me.id, r["id"])
    }
    route("DELETE", "/v1/me/festivals/{id}") { r ->
        val me = r.me(); festivalGround(r["id"])
        state.going[me.id]?.remove(r["id"])
        myFestival(me.id, r["id"])
    }
    route("GET", "/v1/festivals/going") { r ->
        val me = r.me()
        val out = LinkedHashMap<String, List<String>>()
        for (f in seed.festivals) {
            val ids = contacts(me.id).filter { state.going[it]?.get(f.id)?.goingAt != null }
            if (ids.isNotEmpty()) out[f.id] = ids
        }
        j("festivals" to out)
    }

    route("GET", "/v1/{g}/{id}/saved-sets") { r -> val me = r.me(); ground(r["id"], me); savedJson(me.id, r["id"]) }
    route("POST", "/v1/{g}/{id}/saved-sets") { r ->
        val me = r.me()
        val g = ground(r["id"], me)
        val known = g.sets.map { it.id }.toSet()
        val s = state.saved.getOrPut(savedKey(me.id, g.id)) { SavedS() }
        for (c in r.body.arr("changes")) {
            val o = c as? JsonObject ?: bad("Each change is an object.")
            val id = o.need("set_id")
            if (o.bool("saved") == true) { if (id in known && id !in s.setIds) s.setIds += id } else s.setIds.remove(id)
        }
        savedJson(me.id, g.id)
    }
    route("GET", "/v1/festivals/{id}/saved-sets/friends") { r ->
        val me = r.me()
        friendsSavedJson(me.id, ground(r["id"], me))
    }
    route("GET", "/v1/festivals/{fid}/saved-sets/days/{dayId}/shares/{token}") { r ->
        r.me()
        val g = ground(r["fid"], r.me())
        val (key, saved) = state.saved.entries.firstOrNull { it.value.shareToken == r["token"] && it.key.endsWith("|" + g.id) }?.toPair()
            ?: notFound("This shared day is gone.")
        val owner = state.users[key.substringBefore('|')] ?: notFound("This shared day is gone.")
        if (g.days.none { it.first == r["dayId"] }) notFound("No day ${r["dayId"]}.")
        val inDay = g.sets.filter { it.dayId == r["dayId"] }.map { it.id }.toSet()
        j("user" to j("id" to owner.id, "name" to (owner.name ?: ""), "photo_url" to photoUrl(owner)), "day_id" to r["dayId"],
            "set_ids" to saved.setIds.filter { it in inDay })
    }
}
