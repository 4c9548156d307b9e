/*
 * Stand-in for Mirage's backend server, for running and testing the app here: trace uploads,
 * friends' positions (the latest fix, cut to the level each friend shares and placed in a zone
 * by point-in-polygon), the friends poll with its ETags, friend detail, watched sets,
 * time together, nearby day keys, seek and look sessions.
 */
package com.prirator.mirage.stub

import kotlinx.serialization.json.*

private const val SEEK_COOL_DOWN = 120_000L
private const val LOOK_RENEW = 30_000L
private const val LOOK_LENGTH = 15 * 60_000L
private const val MAX_EVENTS = 20_000
/** Longest a single fix counts for when summing time in a place. */
private const val FIX_SPAN = 5 * 60_000L

fun StubServer.trace(uid: String, ground: String): List<EventS> = state.traces[savedKey(uid, ground)] ?: emptyList()

/** People [viewer] may see at [g], with the level each shares. */
fun StubServer.visible(g: Ground, viewer: String): Map<String, String> {
    val ga = g.gathering
    if (ga == null) return contacts(viewer).mapNotNull { o -> sharedLevel(o, viewer)?.let { o to it } }.toMap()
    val t = now()
    return ga.memberships.filter { it.endedAt == null && it.userId != viewer && switchOn(it, t) && !blocked(it.userId, viewer) }
        .associate { m -> m.userId to (sharedLevel(m.userId, viewer)?.takeIf { it == "core" } ?: "friends") }
}

fun switchOn(m: MembershipS, t: Long): Boolean = if (m.until != null && t >= m.until!!) !m.on else m.on

private fun EventS.point() = if (lat != null && lon != null) LatLon(lat, lon) else null

/** [uid]'s position from the latest event, when that is a fix; zone only for acquaintances. */
fun StubServer.positionOf(uid: String, g: Ground, level: String): JsonObject? {
    val last = trace(uid, g.id).maxByOrNull { it.at } ?: return null
    val p = last.point()?.takeIf { last.kind == "fix" } ?: return null
    val exact = rank(level) >= rank("friends")
    return j("id" to uid, "zone_id" to g.zoneAt(p), "at" to iso(last.at),
        "lat" to p.lat.takeIf { exact }, "lon" to p.lon.takeIf { exact }, "accuracy_m" to last.accuracyM?.takeIf { exact })
}

private fun eventJson(e: EventS) = j("id" to e.id, "kind" to e.kind, "at" to iso(e.at), "lat" to e.lat, "lon" to e.lon, "accuracy_m" to e.accuracyM,
    "battery" to e.battery, "charging" to e.charging, "low_power" to e.lowPower, "accuracy_mode" to e.accuracyMode,
    "location_permission" to e.locationPermission, "precise" to e.precise)

/** When someone is looking for [uid] at [g] (a look session or a recent seek), until when. */
private fun StubServer.looking(uid: String, g: Ground): JsonObject? {
    val t = now()
    val fromLooks = state.looks.values.filter { it.to == uid && it.ground == g.id && it.expiresAt > t && it.endsAt > t }.maxOfOrNull { it.expiresAt }
    val fromSeeks = state.seeks.filter { (k, at) -> k.startsWith(g.id + "|") && k.endsWith("|$uid") && at + SEEK_COOL_DOWN > t }.values.maxOfOrNull { it + SEEK_COOL_DOWN }
    val until = listOfNotNull(fromLooks, fromSeeks).maxOrNull() ?: return null
    return j("expires_at" to iso(until))
}

private fun StubServer.storeEvents(uid: String, g: Ground, events: List<JsonElement>): JsonObject {
    val list = state.traces.getOrPut(savedKey(uid, g.id)) { mutableListOf() }
    val ids = list.mapNotNull { it.id }.toHashSet()
    var stored = 0; var dropped = 0; var duplicate = 0
    for (e in events) {
        val o = e as? JsonObject
        val kind = o?.str("kind")
        val at = o?.str("at")?.let { runCatching { parseInstant(it) }.getOrNull() }
        val lat = o?.num("lat"); val lon = o?.num("lon")
        val ok = o != null && at != null && (kind == "exit" || (kind == "fix" && lat != null && lon != null && lat in -90.0..90.0 && lon in -180.0..180.0))
        if (!ok) { dropped++; continue }
        val id = o!!.str("id")
        if (id != null && !ids.add(id)) { duplicate++; continue }
        list += EventS(id, kind!!, at!!, lat, lon, o.num("accuracy_m"), o.num("battery")?.toInt(), o.bool("charging"), o.bool("low_power"),
            o.str("accuracy_mode"), o.str("location_permission"), o.bool("precise"))
        stored++
    }
    while (list.size > MAX_EVENTS) list.removeAt(0)
    return j("stored" to stored, "dropped" to dropped, "duplicate" to duplicate, "now" to iso(now()),
        "pack_rev" to g.packRev, "schedule_rev" to g.scheduleRev, "looking" to looking(uid, g))
}

/** Time spans of [uid]'s fixes: each lasts until the next event, at most FIX_SPAN. */
private fun StubServer.spans(uid: String, g: Ground): List<Triple<Long, Long, LatLon>> {
    val ev = trace(uid, g.id).sortedBy { it.at }
    return ev.mapIndexedNotNull { i, e ->
        val p = e.point()?.takeIf { e.kind == "fix" } ?: return@mapIndexedNotNull null
        val end = minOf(e.at + FIX_SPAN, ev.getOrNull(i + 1)?.at ?: (e.at + FIX_SPAN))
        Triple(e.at, end, p)
    }
}

/** Seconds [uid] spent in each set's stage zone while it played. */
private fun StubServer.watched(uid: String, g: Ground): Map<String, Long> {
    val spans = spans(uid, g).map { Triple(it.first, it.second, g.zoneAt(it.third)) }
    val out = LinkedHashMap<String, Long>()
    for (s in g.sets) {
        val zone = g.stageZone[s.stageId]?.takeIf { it.isNotEmpty() } ?: continue
        val a = s.start ?: continue; val b = s.end ?: continue
        val ms = spans.filter { it.third == zone }.sumOf { maxOf(0L, minOf(b, it.second) - maxOf(a, it.first)) }
        if (ms >= 60_000) out[s.id] = ms / 1000
    }
    return out
}

private fun StubServer.secondsTogether(a: String, b: String, g: Ground): Long {
    val sb = spans(b, g)
    var ms = 0L
    for ((s, e, p) in spans(a, g)) for ((s2, e2, p2) in sb) {
        if (e2 <= s || s2 >= e) continue
        if (distanceM(p, p2) <= 50.0) ms += minOf(e, e2) - maxOf(s, s2)
    }
    return ms / 1000
}

/** The ground days within a day of today, in the ground's time zone. */
private fun nearbyDays(g: Ground): List<String> {
    val today = localDate(now(), g.timeZone)
    return g.days.map { it.second }.filter { kotlin.math.abs(daysBetween(today, it)) <= 1 }.distinct().map { it.toString() }
}

private fun StubServer.dayKey(uid: String, day: String): String =
    state.dayKeys.getOrPut("$uid|$day") { store.dirty = true; b64(randomBytes(32)) }

fun StubServer.nearbyJson(g: Ground, uid: String): JsonObject {
    val days = nearbyDays(g)
    return j("now" to iso(now()), "own" to days.map { j("day" to it, "key" to dayKey(uid, it)) },
        "friends" to visible(g, uid).keys.map { o -> j("id" to o, "keys" to days.map { j("day" to it, "key" to dayKey(o, it)) }) })
}

/** A ground where [uid] may post and poll: an ended gathering gives 403 ended, a closed membership 403 forbidden. */
private fun StubServer.liveGround(id: String, me: User): Ground {
    val g = ground(id, me)
    g.gathering?.let { ga ->
        if (ga.endedAt != null || (ga.endsAt != null && now() >= ga.endsAt!!)) throw Fail(403, "ended", "This event has ended.")
        if (ga.latest(me.id) == null) forbidden("You're not in this event.")
        ga.open(me.id) ?: notFound("You're no longer in this event.")
    }
    return g
}

private fun StubServer.friendOf(r: Req, g: Ground): Pair<String, String> {
    val level = visible(g, r.me().id)[r["userId"]] ?: notFound("This friend isn't sharing with you here.")
    return r["userId"] to level
}

fun StubServer.positionRoutes() {
    route("POST", "/v1/festivals/{id}/events") { r -> val me = r.me(); storeEvents(me.id, festivalGround(r["id"]), r.body.arr("events")) }
    route("POST", "/v1/gatherings/{id}/events") { r ->
        val me = r.me()
        val g = gatheringGround(r["id"], me)
        val ga = g.gathering!!
        val m = ga.memberships.firstOrNull { it.id == r.body.need("membership_id") && it.userId == me.id } ?: notFound("No such membership.")
        if (ga.endedAt != null) throw Fail(403, "ended", "This event has ended.")
        if (m.endedAt != null) forbidden("This membership has ended.")
        storeEvents(me.id, g, r.body.arr("events"))
    }
    route("GET", "/v1/{g}/{id}/trace") { r -> val me = r.me(); val g = ground(r["id"], me); j("events" to trace(me.id, g.id).sortedBy { it.at }.map(::eventJson)) }

    route("GET", "/v1/{g}/{id}/friends") { r ->
        val me = r.me()
        val g = liveGround(r["id"], me)
        val mine = trace(me.id, g.id).maxByOrNull { it.at }
        j("now" to iso(now()), "pack_rev" to g.packRev, "schedule_rev" to g.scheduleRev,
            "groups_etag" to etagOf(groupsJson(me.id)), "friendships_etag" to etagOf(friendshipsJson(me.id)),
            "friends" to visible(g, me.id).mapNotNull { (o, level) -> positionOf(o, g, level) },
            "nearby_etag" to etagOf(nearbyJson(g, me.id)),
            "here" to (mine?.kind == "fix" && mine.point()?.let(g::inside) == true),
            "guests_etag" to g.gathering?.let { guestsEtag(it) },
            "looking" to looking(me.id, g),
            "friends_saved_sets_etag" to (if (g.isGathering) null else etagOf(friendsSavedJson(me.id, g))))
    }
    route("GET", "/v1/{g}/{id}/friends/{userId}") { r ->
        val g = ground(r["id"], r.me())
        val (o, level) = friendOf(r, g)
        j("friend" to positionOf(o, g, level),
            "history" to (if (level == "core") j("events" to trace(o, g.id).filter { it.kind == "fix" }.sortedBy { it.at }.takeLast(500).map(::eventJson)) else null))
    }
    route("GET", "/v1/festivals/{id}/friends/{userId}/sets") { r ->
        val me = r.me()
        val g = ground(r["id"], me)
        val (o, _) = friendOf(r, g)
        val others = visible(g, me.id).keys.filter { it != o }.associateWith { watched(it, g) }
        j("sets" to watched(o, g).map { (set, seconds) ->
            j("set_id" to set, "seconds" to seconds, "with" to others.filter { set in it.value }.keys.toList().takeIf { it.isNotEmpty() })
        })
    }
    route("GET", "/v1/{g}/{id}/companions") { r ->
        val me = r.me()
        val g = ground(r["id"], me)
        j("companions" to visible(g, me.id).keys.map { it to secondsTogether(me.id, it, g) }.filter { it.second > 0 }
            .sortedByDescending { it.second }.map { (id, s) -> j("id" to id, "seconds" to s) })
    }

    route("GET", "/v1/{g}/{id}/nearby") { r -> val me = r.me(); nearbyJson(ground(r["id"], me), me.id) }
    route("POST", "/v1/{g}/{id}/friends/{userId}/seek") { r ->
        val me = r.me()
        val g = liveGround(r["id"], me)
        val other = r["userId"]
        if (other !in contacts(me.id) && (g.gathering?.open(other) == null)) notFound("Not someone you share with.")
        val key = "${g.id}|${me.id}|$other"
        val last = state.seeks[key]
        if (last != null && now() - last < SEEK_COOL_DOWN) throw Fail(429, "too_soon", "You asked a moment ago.")
        state.seeks[key] = now()
        state.seeks.entries.removeAll { now() - it.value > 24 * 3600_000L }
        j()
    }
    route("POST", "/v1/{g}/{id}/friends/{userId}/look") { r ->
        val me = r.me()
        val g = liveGround(r["id"], me)
        val (o, level) = friendOf(r, g)
        val t = now()
        state.looks.values.removeAll { it.endsAt < t - 3600_000L }
        val session = if (r.body.bool("start") == true) {
            LookS(store.id("lk_"), g.id, me.id, o, t, t + LOOK_RENEW, t + LOOK_LENGTH).also { state.looks[it.id] = it }
        } else {
            val s = state.looks[r.body.need("session_id")]?.takeIf { it.from == me.id && it.to == o && it.ground == g.id } ?: notFound("No such look.")
            if (t >= s.endsAt) { state.looks.remove(s.id); notFound("This look has ended.") }
            s.expiresAt = minOf(s.endsAt, t + LOOK_RENEW); s
        }
        val pos = positionOf(o, g, level) ?: throw Fail(409, "no_position", "Your friend has no position here yet.")
        j("now" to iso(t), "session_id" to session.id, "expires_at" to iso(session.expiresAt), "ends_at" to iso(session.endsAt), "friend" to pos)
    }
}
