/*
 * Turns schedule data (sets, stages, packs, links and artist names) into short display strings and
 * icon kinds. Times are rendered in the pack's zone, which is resolved from its identifier text
 * and falls back to the device zone if that text cannot be parsed. Set times come from the set
 * itself first and from ScheduleIndex spans second. The object holds no changing state, only a
 * fixed time pattern and a fixed link-name table.
 */
package com.prirator.mirage.core.logic

import com.prirator.mirage.core.model.FestivalSet
import com.prirator.mirage.core.model.Pack
import com.prirator.mirage.core.model.SetKind
import com.prirator.mirage.core.model.Stage
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.max
import kotlin.math.roundToInt

object ScheduleFormatters {
    private val timeFormatter = DateTimeFormatter.ofPattern("HH:mm", Locale.US)
    /**
     * Any parse failure, such as an unknown region name, yields the system default zone, so
     * callers never see an exception.
     */
    fun zoneId(identifier: String): ZoneId = try {
        ZoneId.of(identifier)
    } catch (_: Exception) {
        ZoneId.systemDefault()
    }

    fun timeString(instant: Instant, timeZoneID: String): String =
        timeFormatter.format(instant.atZone(zoneId(timeZoneID)))

    /**
     * Uses the set's own end, then the index span's end, and shows only the start if neither
     * exists, e.g. "21:00 - 22:30" or "21:00".
     */
    fun timeRange(set: FestivalSet, index: ScheduleIndex): String {
        val start = set.startsAt ?: return "Time to be announced"
        val startText = timeString(start, index.pack.timeZone)
        val end = set.endsAt ?: index.span(set.id)?.end
        return if (end != null) "$startText - ${timeString(end, index.pack.timeZone)}" else startText
    }

    fun compactStart(set: FestivalSet, pack: Pack): String =
        set.startsAt?.let { timeString(it, pack.timeZone) } ?: "TBA"

    /**
     * Rounds to whole minutes with a floor of 1, so 20 s gives "1 min", 3600 s gives "1 h" and
     * 5400 s gives "1 h 30 min".
     */
    fun durationText(seconds: Double): String {
        val minutes = max(1, (seconds / 60).roundToInt())
        if (minutes < 60) return "$minutes min"
        val hours = minutes / 60
        val remainder = minutes % 60
        return if (remainder == 0) "$hours h" else "$hours h $remainder min"
    }

    /**
     * 1500 m gives "1.5 km" and 12400 m gives "12 km"; below 1000 m the meters are rounded to a
     * whole number.
     */
    fun compactDistance(meters: Double): String =
        if (meters >= 1000) {
            val km = meters / 1000
            if (km >= 10) "${km.roundToInt()} km" else String.format(Locale.US, "%.1f km", km)
        } else {
            "${meters.roundToInt()} m"
        }

    fun kindLabel(kind: SetKind?): String = when (kind) {
        null -> "All"
        SetKind.music -> "Music"
        SetKind.talk -> "Talks"
        SetKind.wellness -> "Wellness"
        SetKind.workshop -> "Workshops"
        SetKind.experience -> "Experiences"
        SetKind.art -> "Art"
        SetKind.other -> "Other"
    }

    /**
     * Known kinds are matched case-insensitively through linkNames. Other kinds keep their case,
     * with underscores turned into spaces and the first letter capitalised, so "band_page" becomes
     * "Band page".
     */
    fun linkLabel(kind: String): String {
        val trimmed = kind.trim()
        if (trimmed.isEmpty()) return "Website"
        return linkNames[trimmed.lowercase(Locale.US)] ?: trimmed.replace('_', ' ')
            .replaceFirstChar { it.uppercaseChar() }
    }

    fun linkIcon(kind: String): LinkIconKind = when (kind.lowercase(Locale.US)) {
        "spotify", "apple_music", "bandcamp", "soundcloud", "music" -> LinkIconKind.MUSIC
        "youtube" -> LinkIconKind.VIDEO
        "instagram" -> LinkIconKind.CAMERA
        "ra", "resident_advisor" -> LinkIconKind.WAVEFORM
        else -> LinkIconKind.EXTERNAL
    }

    /**
     * Checks run in order and the first match wins, so "Sun Dome" maps to SUN.
     */
    fun stageIcon(stage: Stage): StageIconKind {
        val name = stage.name.lowercase(Locale.US)
        return when {
            "solar" in name || "sun" in name -> StageIconKind.SUN
            "forest" in name || "garden" in name || "tree" in name -> StageIconKind.LEAF
            "polygon" in name || "dome" in name -> StageIconKind.HEXAGON
            "quarry" in name || "bowl" in name -> StageIconKind.SPARKLES
            else -> StageIconKind.WAVEFORM
        }
    }

    /**
     * Takes the capitalised first letters of the first two words, so "daft punk live" gives "DP".
     * Blank input gives "A".
     */
    fun artistInitials(name: String): String =
        name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.take(2)
            .map { it.first().uppercaseChar().toString() }
            .ifEmpty { listOf("A") }
            .joinToString("")

    /**
     * Keys are lowercase because linkLabel looks them up with the lowercased kind.
     */
    private val linkNames = mapOf(
        "spotify" to "Spotify",
        "youtube" to "YouTube",
        "apple_music" to "Apple Music",
        "soundcloud" to "SoundCloud",
        "instagram" to "Instagram",
        "tiktok" to "TikTok",
        "website" to "Website",
        "facebook" to "Facebook",
        "twitter" to "X",
        "bandcamp" to "Bandcamp",
        "resident_advisor" to "Resident Advisor",
    )
}
