/*
 * Stand-in for Mirage's backend server, for running and testing the app here: gathering image
 * uploads and jobs. A lineup job runs a plain line parser over the pasted text, a card job draws
 * a plain placeholder image, a map job takes an upload and fits a least-squares affine to the
 * control points. Jobs read "running" for a moment (mirage.server.job_ms, default 2000 ms) and
 * then "ready", so the app polls them; the list is newest first.
 */
package com.prirator.mirage.stub

import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import javax.imageio.ImageIO
import kotlinx.serialization.json.*

private val jobDelayMs: Long get() = System.getProperty("mirage.server.job_ms")?.toLongOrNull() ?: 2000L

private fun StubServer.jobJson(job: JobS): JsonObject {
    val done = job.finishedAt?.let { now() >= it } ?: false
    return j("id" to job.id, "kind" to job.kind, "state" to (if (done) job.state else "running"), "created_at" to iso(job.createdAt),
        "finished_at" to isoOrNull(job.finishedAt?.takeIf { done }), "error" to job.error?.takeIf { done }, "result" to job.result?.takeIf { done })
}

/** Records a job whose work is already done; it reads "running" until its finish time. */
private fun StubServer.finishJob(ga: GatheringS, kind: String, work: () -> JsonObject): JsonObject {
    val t = now()
    val job = JobS(store.id("jb_"), ga.id, kind, "ready", t, t + jobDelayMs)
    try { job.result = work() } catch (f: Fail) { job.state = "failed"; job.error = f.message }
    state.jobs += job
    return jobJson(job)
}

/** The local file behind a /media/ga/ URL of this server, if any. */
fun StubServer.gatheringFile(url: String): File? {
    val rest = url.substringAfter("/media/ga/", "").takeIf { it.isNotEmpty() && ".." !in it } ?: return null
    return File(store.media, "ga/$rest").takeIf { it.isFile }
}

private fun StubServer.saveGatheringFile(ga: GatheringS, name: String, bytes: ByteArray): String {
    File(store.media, "ga/${ga.id}").apply { mkdirs() }.resolve(name).writeBytes(bytes)
    return "$origin/media/ga/${ga.id}/$name"
}

// ---- lineup text parser ----
private val TIME = "(\\d{1,2})[:.h](\\d{2})"
private val TIMED = Regex("^$TIME(?:\\s*[-–—to]+\\s*$TIME)?\\s*[-–—|:·]?\\s*(.+)$", RegexOption.IGNORE_CASE)
private val TIMED_AFTER = Regex("^(.+?)\\s*[-–—|:·]?\\s*$TIME(?:\\s*[-–—to]+\\s*$TIME)?$", RegexOption.IGNORE_CASE)
private val DAY = Regex("^(day\\s*\\d+|(mon|tue|wed|thu|fri|sat|sun)[a-z]*\\.?)(\\b.*)?$", RegexOption.IGNORE_CASE)
private val STAGE = Regex("^(.*\\b(stage|tent|arena|room|floor|hall|garden|area)\\b.*|.+:)$", RegexOption.IGNORE_CASE)

/** Reads "day" lines, "stage" lines and "HH:MM[-HH:MM] Name" (or "Name HH:MM") lines into a lineup. */
fun parseLineupText(text: String, ga: GatheringS, tag: String): JsonObject {
    val first = localDate(ga.startsAt, ga.timeZone)
    val days = mutableListOf<Pair<String, LocalDate>>(); val dayJson = mutableListOf<JsonObject>()
    val stages = mutableListOf<JsonObject>(); val acts = mutableListOf<JsonObject>()
    var day: Pair<String, LocalDate>? = null; var stage: String? = null
    fun newDay(label: String) {
        val d = "$tag-d${days.size + 1}" to first.plusDays(days.size.toLong())
        days += d; day = d
        dayJson += j("id" to d.first, "label" to label, "date" to d.second.toString())
    }
    fun at(date: LocalDate, h: String, m: String): Long? {
        val hour = h.toInt(); val min = m.toInt()
        if (hour > 23 || min > 59) return null
        val d = if (hour < 6) date.plusDays(1) else date
        return d.atTime(LocalTime.of(hour, min)).atZone(zoneOf(ga.timeZone)).toInstant().toEpochMilli()
    }
    for (raw in text.lines()) {
        val line = raw.trim().trim('*', '#', '•', '-', ' ').trim()
        if (line.isEmpty()) continue
        val timed = TIMED.matchEntire(line)?.let { m -> Triple(m.groupValues[5], m.groupValues.subList(1, 3), m.groupValues.subList(3, 5)) }
            ?: TIMED_AFTER.matchEntire(line)?.let { m -> Triple(m.groupValues[1], m.groupValues.subList(2, 4), m.groupValues.subList(4, 6)) }
        if (timed == null && DAY.matches(line) && line.length <= 40) { newDay(line.trimEnd(':')); stage = null; continue }
        if (timed == null && STAGE.matches(line) && line.length <= 40) {
            val name = line.trimEnd(':').trim()
            stage = stages.firstOrNull { it.str("name").equals(name, true) }?.str("id") ?: "$tag-s${stages.size + 1}".also {
                stages += j("id" to it, "name" to name, "order" to stages.size)
            }
            continue
        }
        if (day == null) newDay(first.format(DateTimeFormatter.ofPattern("EEEE", Locale.ENGLISH)))
        val d = day!!
        val name = (timed?.first ?: line).trim().trim('-', '|', ':', '·').trim()
        if (name.isEmpty()) continue
        var start = timed?.second?.let { at(d.second, it[0], it[1]) }
        var end = timed?.third?.takeIf { it[0].isNotEmpty() }?.let { at(d.second, it[0], it[1]) }
        if (start != null && end != null && end <= start) end += 86_400_000
        if (start == null) end = null
        val artists = name.split(Regex("\\s+(b2b|B2B|&|x|vs\\.?|feat\\.?)\\s+")).map { "ar-" + it.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-') }
        acts += j("id" to "$tag-a${acts.size + 1}", "artist_ids" to artists, "name" to name, "day_id" to d.first, "stage_id" to stage,
            "starts_at" to isoOrNull(start), "ends_at" to isoOrNull(end))
    }
    if (acts.isEmpty()) throw Fail(400, "invalid", "No acts found in the text.")
    return j("days" to dayJson, "stages" to stages, "acts" to acts)
}

/** A plain placeholder card: a solid background with a sun disc and a ground band, in colours from the name. */
private fun cardPng(name: String): ByteArray {
    val hue = (name.hashCode() and 0xffff) / 65535f
    val img = BufferedImage(1200, 630, BufferedImage.TYPE_INT_RGB)
    val g = img.createGraphics()
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    g.color = Color.getHSBColor(hue, 0.55f, 0.35f); g.fillRect(0, 0, 1200, 630)
    g.color = Color.getHSBColor((hue + 0.1f) % 1f, 0.7f, 0.95f); g.fillOval(450, 140, 300, 300)
    g.color = Color.getHSBColor((hue + 0.5f) % 1f, 0.45f, 0.25f); g.fillRect(0, 470, 1200, 160)
    g.dispose()
    return java.io.ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
}

private fun subtitle(ga: GatheringS): String {
    if (ga.alwaysOn && ga.endsAt == null) return "Always on"
    val f = DateTimeFormatter.ofPattern("EEE d MMM", Locale.ENGLISH)
    val a = localDate(ga.startsAt, ga.timeZone); val b = ga.endsAt?.let { localDate(it, ga.timeZone) }
    return if (b == null || b == a) f.format(a) else "${f.format(a)} – ${f.format(b)}"
}

fun StubServer.jobRoutes() {
    route("PUT", "/v1/gatherings/{id}/uploads") { r ->
        val ga = owned(r)
        val (w, h) = imageSize(r.bytes)
        val id = store.id("up_")
        val ext = if (r.bytes.size > 3 && r.bytes[1] == 'P'.code.toByte()) "png" else "jpg"
        saveGatheringFile(ga, "$id.$ext", r.bytes)
        state.uploads[id] = UploadS(id, ga.id, r.me().id, "$id.$ext", w, h, now())
        j("upload_id" to id, "width" to w, "height" to h)
    }
    route("POST", "/v1/gatherings/{id}/lineup/parse") { r ->
        val ga = owned(r)
        val mode = r.body.str("mode") ?: "replace"
        if (mode != "replace" && mode != "add") bad("mode must be replace or add.")
        val text = r.body.str("text") ?: ""
        if (r.body.strings("upload_ids").any { state.uploads[it]?.groundId != ga.id }) bad("Unknown upload.")
        finishJob(ga, "lineup") {
            if (text.isBlank()) throw Fail(400, "invalid", "Only pasted text can be read here; images are not read.")
            j("lineup" to parseLineupText(text, ga, randomCode(4).lowercase()), "mode" to mode)
        }
    }
    route("POST", "/v1/gatherings/{id}/card") { r ->
        val ga = owned(r)
        finishJob(ga, "card") {
            val url = saveGatheringFile(ga, "card-${randomCode(6)}.png", cardPng(ga.name))
            j("image_url" to url, "title" to ga.name, "subtitle" to subtitle(ga))
        }
    }
    route("POST", "/v1/gatherings/{id}/map") { r ->
        val ga = owned(r)
        val upload = (r.body.str("upload_id")?.let { state.uploads[it] ?: bad("Unknown upload.") }
            ?: ga.referenceUploadIds.lastOrNull()?.let { state.uploads[it] }
            ?: state.uploads.values.lastOrNull { it.groundId == ga.id }) ?: bad("Upload a map image first.")
        if (upload.groundId != ga.id) bad("Unknown upload.")
        val points = r.body.arr("control_points").map { p ->
            val o = p as? JsonObject ?: bad("Each control point is an object.")
            LatLon(o.num("lat") ?: bad("A control point needs lat."), o.num("lon") ?: bad("A control point needs lon.")) to
                ((o.num("x") ?: bad("A control point needs x.")) to (o.num("y") ?: bad("A control point needs y.")))
        }
        if (points.size < 3) bad("Place at least three points on the map.")
        val affine = fitAffine(points) ?: bad("The points are in a line; spread them out.")
        finishJob(ga, "map") {
            j("image_url" to "$origin/media/ga/${ga.id}/${upload.file}", "width" to upload.width, "height" to upload.height,
                "affine" to affine, "from_upload" to true)
        }
    }
    route("GET", "/v1/gatherings/{id}/jobs") { r ->
        val me = r.me()
        val ga = state.gatherings[r["id"]] ?: notFound("This event is gone.")
        if (ga.ownerId != me.id) forbidden("Only the event's creator can do that.")
        j("jobs" to state.jobs.filter { it.groundId == ga.id }.sortedByDescending { it.createdAt }.map { jobJson(it) })
    }
    route("POST", "/v1/gatherings/{id}/jobs/{jobId}/approve") { r ->
        val ga = owned(r)
        val job = state.jobs.firstOrNull { it.id == r["jobId"] && it.groundId == ga.id } ?: notFound("No such job.")
        if (now() < (job.finishedAt ?: Long.MAX_VALUE) || job.state != "ready") bad("This job isn't ready.")
        val result = job.result ?: bad("This job has no result.")
        when (job.kind) {
            "lineup" -> applyLineup(ga, result.obj("lineup") ?: bad("No lineup."), result.str("mode") ?: "replace")
            "card" -> ga.card = result
            "map" -> ga.map = result
        }
        ga.rev++
        gatheringJson(ga, r.me().id)
    }
}
