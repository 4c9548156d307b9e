/*
 * Stand-in for Mirage's backend server, for running and testing the app here: gatherings
 * ("events"). Memberships with the sharing switch, guests, invitations, links and codes, area
 * checks, owner edits, lineups with undo, placed stages, and the pack and schedule built from
 * each gathering's state; its revision goes up on every change.
 */
package com.prirator.mirage.stub

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.serialization.json.*

private val dayLabel = DateTimeFormatter.ofPattern("EEE d MMM", Locale.ENGLISH)

class AreaS(val boundary: List<LatLon>, val center: LatLon, val radiusM: Double, val interior: LatLon, val timeZone: String)

/** Works out an area from `{"circle": {center, radius_m}}` or `{"polygon": [[lon, lat], …]}`. */
fun StubServer.areaOf(input: JsonObject?): AreaS {
    input ?: bad("An area is required.")
    val circle = input.obj("circle")
    val boundary: List<LatLon>
    if (circle != null) {
        val c = readCoord(circle.obj("center")) ?: bad("The circle needs a center.")
        val r = circle.num("radius_m") ?: bad("The circle needs a radius.")
        if (r < 10 || r > 20_000) bad("The radius must be between 10 m and 20 km.")
        boundary = circlePolygon(c, r)
    } else {
        boundary = readPoly(input["polygon"] ?: bad("The area needs a circle or a polygon."))
        if (boundary.size < 3) bad("The outline needs at least three points.")
    }
    if (boundary.any { it.lat !in -90.0..90.0 || it.lon !in -180.0..180.0 }) bad("A point is off the map.")
    val center = centroid(boundary)
    val radius = boundary.maxOf { distanceM(center, it) }
    if (radius > 20_000) bad("The area is too large (over 20 km across from its middle).")
    if (radius < 5) bad("The area is too small.")
    return AreaS(boundary, center, radius, interiorPoint(boundary), timeZoneAt(center))
}

/** The IANA zone at a point: that of the nearest festival the server knows (no zone map is bundled). */
fun StubServer.timeZoneAt(p: LatLon): String =
    seed.festivals.minByOrNull { f -> readCoord(seed.content(f).first.obj("center"))?.let { distanceM(it, p) } ?: Double.MAX_VALUE }?.timeZone ?: "UTC"

fun membershipJson(m: MembershipS) = j("id" to m.id, "joined_at" to iso(m.joinedAt), "ended_at" to isoOrNull(m.endedAt), "ended_by" to m.endedBy,
    "switch" to j("on" to m.on, "until" to isoOrNull(m.until)))

private fun StubServer.guestsJson(ga: GatheringS): List<JsonObject> = ga.memberships.filter { it.endedAt == null }.mapNotNull { m ->
    val u = state.users[m.userId] ?: return@mapNotNull null
    j("id" to u.id, "name" to (u.name ?: ""), "photo_url" to photoUrl(u), "has_photo" to (u.photoFile != null),
        "is_owner" to (u.id == ga.ownerId), "joined_at" to iso(m.joinedAt), "on" to switchOn(m, now()))
}

fun StubServer.guestsEtag(ga: GatheringS): String = etagOf(JsonArray(guestsJson(ga)))

fun StubServer.gatheringJson(ga: GatheringS, viewer: String): JsonObject {
    val poly = ga.poly; val c = centroid(poly)
    return j(
        "id" to ga.id, "name" to ga.name, "description" to ga.description, "code" to ga.code, "link_url" to "$LINK_HOST/e/${ga.code}",
        "owner" to state.users[ga.ownerId]?.let { member(it) }, "owner_left" to ga.ownerLeft, "always_on" to ga.alwaysOn,
        "starts_at" to iso(ga.startsAt), "ends_at" to isoOrNull(ga.endsAt), "ended_at" to isoOrNull(ga.endedAt), "time_zone" to ga.timeZone,
        "center" to coordJson(c), "radius_m" to poly.maxOf { distanceM(c, it) }, "boundary" to polyJson(poly),
        "area_rev" to ga.areaRev, "pack_rev" to ga.rev, "schedule_rev" to ga.rev, "reference_upload_ids" to ga.referenceUploadIds,
        "me" to ga.latest(viewer)?.let(::membershipJson), "guests" to guestsJson(ga), "guests_etag" to guestsEtag(ga),
    )
}

/** The gathering's days: its lineup's days when it has some, else each date of its time span. */
private fun gatheringDays(ga: GatheringS): List<JsonObject> {
    fun day(id: String, label: String, date: LocalDate) = j("id" to id, "label" to label, "date" to date.toString(),
        "starts_at" to iso(startOfDay(date, ga.timeZone)), "ends_at" to iso(startOfDay(date.plusDays(1), ga.timeZone)))
    val lineupDays = ga.lineup?.arr("days")?.mapNotNull { d ->
        val o = d as? JsonObject ?: return@mapNotNull null
        val date = o.str("date")?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: return@mapNotNull null
        day(o.need("id"), o.str("label") ?: dayLabel.format(date), date)
    } ?: emptyList()
    if (lineupDays.isNotEmpty()) return lineupDays
    val first = localDate(ga.startsAt, ga.timeZone)
    val last = localDate(ga.endedAt ?: ga.endsAt ?: ga.startsAt, ga.timeZone)
    return generateSequence(first) { it.plusDays(1) }.takeWhile { !it.isAfter(last) }.take(14).map { day("d-$it", dayLabel.format(it), it) }.toList()
}

private fun GatheringS.lineupStages(): List<JsonObject> = lineup?.arr("stages")?.mapNotNull { it as? JsonObject } ?: emptyList()
private fun GatheringS.acts(): List<JsonObject> = lineup?.arr("acts")?.mapNotNull { it as? JsonObject } ?: emptyList()

fun StubServer.gatheringPack(ga: GatheringS): JsonObject {
    val poly = ga.poly; val c = centroid(poly)
    val names = ga.lineupStages().associate { it.need("id") to (it.str("name") ?: "Stage") }
    val placed = ga.placed.filterKeys { it in names }
    val assets = listOfNotNull(ga.map?.str("image_url"), ga.card?.str("image_url")).map { url ->
        j("url" to url, "bytes" to (gatheringFile(url)?.length()?.toInt() ?: 0))
    }
    return j(
        "id" to ga.id, "pack_rev" to ga.rev, "name" to ga.name, "tagline" to "", "about" to ga.description, "time_zone" to ga.timeZone,
        "starts_at" to iso(ga.startsAt), "ends_at" to isoOrNull(ga.endedAt ?: ga.endsAt), "days" to gatheringDays(ga),
        "boundary" to polyJson(poly), "center" to coordJson(c), "radius_m" to poly.maxOf { distanceM(c, it) },
        "theme" to j("accent" to "#FF7A45", "accent_2" to "#FFC53D", "glow" to "#FFE7BA"),
        "map" to ga.map?.let { JsonObject(it - "from_upload") },
        "zones" to placed.map { (id, p) ->
            j("id" to "z-$id", "name" to names[id], "kind" to "stage", "stage_id" to id, "center" to coordJson(LatLon(p.lat, p.lon)),
                "polygon" to polyJson(circlePolygon(LatLon(p.lat, p.lon), p.radiusM, 24)))
        },
        "stages" to placed.map { (id, p) -> j("id" to id, "name" to names[id], "lat" to p.lat, "lon" to p.lon, "zone_id" to "z-$id") },
        "pois" to emptyList<Any>(), "card" to ga.card, "assets" to assets,
        "geometry" to "approximate", "interior_point" to coordJson(interiorPoint(poly)), "lineup" to ga.lineup, "area_rev" to ga.areaRev,
    )
}

fun gatheringSchedule(ga: GatheringS): JsonObject {
    val placed = ga.placed.keys
    val artists = LinkedHashMap<String, JsonObject>()
    val sets = ga.acts().mapNotNull { a ->
        val name = a.str("name") ?: return@mapNotNull null
        val ids = a.strings("artist_ids").ifEmpty { listOf("ar-" + a.need("id")) }
        // "A b2b B" with two artist ids names each artist by its part of the act's name.
        val parts = name.split(Regex("\\s+(b2b|B2B|&|x|vs\\.?|feat\\.?)\\s+")).takeIf { it.size == ids.size } ?: ids.map { name }
        ids.forEachIndexed { i, id -> artists.putIfAbsent(id, j("id" to id, "name" to parts[i], "genres" to emptyList<String>(), "links" to emptyList<String>())) }
        val stage = a.str("stage_id")?.takeIf { it in placed } ?: return@mapNotNull null
        val day = a.str("day_id") ?: return@mapNotNull null
        j("id" to a.need("id"), "stage_id" to stage, "day_id" to day, "kind" to "music", "title" to name, "artist_ids" to ids,
            "starts_at" to a["starts_at"], "ends_at" to a["ends_at"])
    }
    return j("schedule_rev" to ga.rev, "min_pack_rev" to ga.rev, "artists" to artists.values.toList(), "sets" to sets, "assets" to emptyList<Any>())
}

fun StubServer.gatheringGround(id: String, viewer: User?): Ground {
    val ga = state.gatherings[id] ?: notFound("This event is gone.")
    if (viewer != null && ga.latest(viewer.id) == null) forbidden("You're not in this event.")
    return Ground(ga.id, gatheringPack(ga), gatheringSchedule(ga), ga)
}

private fun StubServer.find(r: Req): GatheringS = state.gatherings[r["id"]] ?: notFound("This event is gone.")

/** A gathering the caller owns and that has not ended; 403 `ended` / `forbidden` otherwise. */
fun StubServer.owned(r: Req): GatheringS {
    val ga = find(r)
    if (ga.ownerId != r.me().id || ga.ownerLeft) forbidden("Only the event's creator can do that.")
    if (ga.endedAt != null) throw Fail(403, "ended", "This event has ended.")
    return ga
}

private fun GatheringS.changed() { rev++ }

private fun StubServer.invite(ga: GatheringS, by: String, body: JsonObject) {
    val ids = LinkedHashSet<String>()
    body.strings("group_ids").forEach { gid -> state.groups[gid]?.takeIf { by in it.levels }?.let { ids += it.levels.keys } }
    ids += body.strings("user_ids").filter { it in state.users }
    ids.remove(by)
    for (u in ids) if (ga.open(u) == null && ga.invitations.none { it.userId == u } && !blocked(by, u)) ga.invitations += InvitationS(u, by, now())
}

private fun StubServer.readTimes(ga: GatheringS, body: JsonObject) {
    val alwaysOn = body.bool("always_on") ?: bad("always_on is required.")
    val starts = body.str("starts_at")?.let(::parseInstant)
    val ends = body.str("ends_at")?.let(::parseInstant)
    if (!alwaysOn && ends == null) bad("A timed event needs an end.")
    if (ends != null && ends <= (starts ?: now())) bad("The end must come after the start.")
    ga.alwaysOn = alwaysOn; ga.startsAt = starts ?: ga.startsAt; ga.endsAt = ends
}

private fun StubServer.setArea(ga: GatheringS, input: JsonObject?) {
    val a = areaOf(input)
    ga.boundary = a.boundary.map { listOf(it.lon, it.lat) }
    ga.timeZone = a.timeZone
}

fun StubServer.gatheringRoutes() {
    route("GET", "/v1/gatherings") { r ->
        val me = r.me()
        val mine = state.gatherings.values.filter { it.open(me.id) != null }
        val invited = state.gatherings.values.filter { it.open(me.id) == null && it.endedAt == null }.mapNotNull { ga ->
            val inv = ga.invitations.lastOrNull { it.userId == me.id } ?: return@mapNotNull null
            j("gathering_id" to ga.id, "name" to ga.name, "code" to ga.code, "invited_by" to memberOf(inv.by), "invited_at" to iso(inv.at),
                "always_on" to ga.alwaysOn, "starts_at" to iso(ga.startsAt), "ends_at" to isoOrNull(ga.endsAt), "time_zone" to ga.timeZone)
        }
        j("gatherings" to mine.map { gatheringJson(it, me.id) }, "invitations" to invited)
    }
    route("GET", "/v1/gatherings/{id}") { r ->
        val me = r.me(); val ga = find(r)
        if (ga.latest(me.id) == null && ga.invitations.none { it.userId == me.id }) notFound("This event is gone.")
        gatheringJson(ga, me.id)
    }
    route("POST", "/v1/gatherings/area") { r ->
        r.me()
        val a = areaOf(r.body)
        j("boundary" to polyJson(a.boundary), "center" to coordJson(a.center), "radius_m" to a.radiusM,
            "interior_point" to coordJson(a.interior), "time_zone" to a.timeZone)
    }
    route("GET", "/v1/gatherings/outline") { r ->
        r.me()
        val p = LatLon(r.query["lat"]?.toDoubleOrNull() ?: bad("lat is required."), r.query["lon"]?.toDoubleOrNull() ?: bad("lon is required."))
        // The only venue outlines known here are the seeded festivals' boundaries.
        val hit = seed.festivals.map { festivalGround(it.id) }.firstOrNull { it.boundary.size >= 3 && inPolygon(p, it.boundary) }
        if (hit == null) j() else j("outline" to j("name" to hit.pack.str("name"), "boundary" to polyJson(hit.boundary)))
    }
    route("POST", "/v1/gatherings") { r ->
        val me = r.me()
        val rid = r.body.need("request_id")
        state.gatherings.values.firstOrNull { it.ownerId == me.id && it.requestId == rid }?.let { return@route gatheringJson(it, me.id) }
        val name = r.body.need("name").trim()
        val area = areaOf(r.body.obj("area"))
        val t = now()
        val ga = GatheringS(id = "ga_" + store.id("").lowercase(), name = name, code = randomCode(8), ownerId = me.id, alwaysOn = true,
            startsAt = t, timeZone = area.timeZone, boundary = area.boundary.map { listOf(it.lon, it.lat) }, requestId = rid, createdAt = t)
        readTimes(ga, r.body)
        ga.memberships += MembershipS(store.id("gm_"), me.id, t)
        r.body.obj("invite")?.let { invite(ga, me.id, it) }
        state.gatherings[ga.id] = ga
        gatheringJson(ga, me.id)
    }
    route("GET", "/v1/gathering-links/{code}/preview") { r ->
        r.me()
        val ga = state.gatherings.values.firstOrNull { it.code == r["code"] } ?: notFound("This link is not valid any more.")
        val poly = ga.poly; val c = centroid(poly)
        j("id" to ga.id, "name" to ga.name, "owner" to memberOf(ga.ownerId), "always_on" to ga.alwaysOn, "starts_at" to iso(ga.startsAt),
            "ends_at" to isoOrNull(ga.endsAt), "ended_at" to isoOrNull(ga.endedAt), "time_zone" to ga.timeZone, "boundary" to polyJson(poly),
            "center" to coordJson(c), "radius_m" to poly.maxOf { distanceM(c, it) }, "guests" to guestsJson(ga))
    }
    route("POST", "/v1/gatherings/join") { r ->
        val me = r.me()
        val ga = state.gatherings.values.firstOrNull { it.code == r.body.need("code") } ?: notFound("This link is not valid any more.")
        if (ga.endedAt != null) throw Fail(403, "ended", "This event has ended.")
        if (blocked(ga.ownerId, me.id)) notFound("This link is not valid any more.")
        if (ga.open(me.id) == null) { ga.memberships += MembershipS(store.id("gm_"), me.id, now()); ga.changed() }
        ga.invitations.removeAll { it.userId == me.id }
        gatheringJson(ga, me.id)
    }
    route("POST", "/v1/gatherings/{id}/invites") { r ->
        val me = r.me(); val ga = find(r)
        if (ga.endedAt != null) throw Fail(403, "ended", "This event has ended.")
        ga.open(me.id) ?: forbidden("You're not in this event.")
        invite(ga, me.id, r.body)
        j()
    }
    route("DELETE", "/v1/gatherings/{id}/membership") { r ->
        val me = r.me(); val ga = find(r)
        val m = ga.open(me.id) ?: notFound("You're not in this event.")
        m.endedAt = now(); m.endedBy = "left"
        if (me.id == ga.ownerId) ga.ownerLeft = true
        ga.changed()
        j()
    }
    route("DELETE", "/v1/gatherings/{id}/guests/{userId}") { r ->
        val ga = owned(r)
        if (r["userId"] == ga.ownerId) bad("You can't remove yourself; leave instead.")
        val m = ga.open(r["userId"]) ?: notFound("Not a guest.")
        m.endedAt = now(); m.endedBy = "removed"
        ga.changed()
        j()
    }
    route("PUT", "/v1/gatherings/{id}/switch") { r ->
        val me = r.me(); val ga = find(r)
        if (ga.endedAt != null) throw Fail(403, "ended", "This event has ended.")
        val m = ga.open(me.id) ?: forbidden("You're not in this event.")
        val on = r.body.bool("on") ?: bad("on is required.")
        val until = r.body.str("until")?.let(::parseInstant)
        if (until != null && until <= now()) bad("That time has passed.")
        m.on = on; m.until = until
        membershipJson(m)
    }
    route("PATCH", "/v1/gatherings/{id}") { r ->
        val ga = owned(r); val b = r.body
        b.str("name")?.let { ga.name = it.trim().ifEmpty { bad("The name can't be empty.") } }
        b.str("description")?.let { ga.description = it.trim() }
        if (b.containsKey("area")) { setArea(ga, b.obj("area")); ga.areaRev++ }
        if (b.containsKey("always_on")) readTimes(ga, b)
        if (b.containsKey("reference_upload_ids")) {
            val ids = b.strings("reference_upload_ids")
            if (ids.any { state.uploads[it]?.groundId != ga.id }) bad("Unknown upload.")
            ga.referenceUploadIds = ids
        }
        ga.changed()
        gatheringJson(ga, r.me().id)
    }
    route("POST", "/v1/gatherings/{id}/link") { r -> val ga = owned(r); ga.code = randomCode(8); gatheringJson(ga, r.me().id) }
    route("POST", "/v1/gatherings/{id}/end") { r ->
        val ga = owned(r)
        ga.endedAt = now(); ga.changed()
        gatheringJson(ga, r.me().id)
    }
    route("DELETE", "/v1/gatherings/{id}") { r ->
        val ga = find(r)
        if (ga.ownerId != r.me().id) forbidden("Only the event's creator can do that.")
        if (ga.memberships.any { m -> m.userId != ga.ownerId && trace(m.userId, ga.id).any { it.kind == "fix" } }) throw Fail(409, "has_visits", "Guests have been here; end the event instead.")
        state.gatherings.remove(ga.id)
        state.saved.keys.removeAll { it.endsWith("|" + ga.id) }
        state.traces.keys.removeAll { it.endsWith("|" + ga.id) }
        state.uploads.values.removeAll { it.groundId == ga.id }
        state.jobs.removeAll { it.groundId == ga.id }
        java.io.File(store.media, "ga/${ga.id}").deleteRecursively()
        j()
    }

    route("PUT", "/v1/gatherings/{id}/lineup") { r ->
        val ga = owned(r)
        applyLineup(ga, r.body.obj("lineup") ?: bad("lineup is required."), r.body.str("mode") ?: "replace")
        gatheringJson(ga, r.me().id)
    }
    route("POST", "/v1/gatherings/{id}/lineup/undo") { r ->
        val ga = owned(r)
        if (ga.lineupUndo.isEmpty()) bad("Nothing to undo.")
        ga.lineup = ga.lineupUndo.removeAt(ga.lineupUndo.size - 1)
        ga.changed()
        gatheringJson(ga, r.me().id)
    }
    route("PUT", "/v1/gatherings/{id}/stages/{stageId}/place") { r ->
        val ga = owned(r)
        if (ga.lineupStages().none { it.str("id") == r["stageId"] }) notFound("No stage ${r["stageId"]} in the lineup.")
        val p = LatLon(r.body.num("lat") ?: bad("lat is required."), r.body.num("lon") ?: bad("lon is required."))
        val radius = r.body.num("radius_m") ?: 30.0
        if (radius <= 0 || radius > 2000) bad("The stage radius must be between 0 and 2 km.")
        if (!inPolygon(p, ga.poly)) bad("The stage must be inside the event's area.")
        ga.placed[r["stageId"]] = PlacedStage(p.lat, p.lon, radius)
        ga.changed()
        gatheringJson(ga, r.me().id)
    }
}

/** Checks a lineup's shape and applies it: replace, or add (upsert days, stages and acts by id, known dates and stage names kept). */
fun applyLineup(ga: GatheringS, lineup: JsonObject, mode: String) {
    if (mode != "replace" && mode != "add") bad("mode must be replace or add.")
    for (k in listOf("days", "stages", "acts")) for (x in lineup.arr(k)) {
        val o = x as? JsonObject ?: bad("Each of $k must be an object.")
        o.str("id")?.takeIf { it.isNotBlank() } ?: bad("Each of $k needs an id.")
        if (k != "days") o.str("name") ?: bad("Each of $k needs a name.")
        if (k == "days") o.str("date")?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: bad("Each day needs a date (yyyy-MM-dd).")
        if (k == "acts") listOf("starts_at", "ends_at").forEach { t -> o.str(t)?.let(::parseInstant) }
    }
    // In add mode, a pasted day whose date the event has, or a stage whose trimmed lower-case name it has, is that day or stage.
    fun known(k: String, key: (JsonObject) -> String?): Map<String, String> = lineup.arr(k).map { it.jsonObject }.mapNotNull { o ->
        val old = ga.lineup?.arr(k)?.map { it.jsonObject }?.firstOrNull { key(it) == key(o) }?.need("id")
        if (old == null || old == o.need("id")) null else o.need("id") to old
    }.toMap()
    val days = known("days") { it.str("date") }
    val stages = known("stages") { it.str("name")?.trim()?.lowercase() }
    fun pasted(k: String): List<JsonElement> = when (k) {
        "days" -> lineup.arr(k).filter { it.jsonObject.need("id") !in days }
        "stages" -> lineup.arr(k).filter { it.jsonObject.need("id") !in stages }
        else -> lineup.arr(k).map { a -> val o = a.jsonObject
            JsonObject(o + listOfNotNull(days[o.str("day_id")]?.let { "day_id" to JsonPrimitive(it) }, stages[o.str("stage_id")]?.let { "stage_id" to JsonPrimitive(it) })) }
    }
    val next = if (mode == "replace" || ga.lineup == null) lineup else JsonObject(listOf("days", "stages", "acts").associateWith { k ->
        val merged = LinkedHashMap<String, JsonElement>()
        (ga.lineup!!.arr(k) + pasted(k)).forEach { merged[it.jsonObject.need("id")] = it }
        JsonArray(merged.values.toList())
    })
    ga.lineupUndo += ga.lineup
    while (ga.lineupUndo.size > 20) ga.lineupUndo.removeAt(0)
    ga.lineup = next
    ga.rev++
}
