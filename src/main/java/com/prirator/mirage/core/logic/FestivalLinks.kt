/*
 * Builds festival share links and reads them back. The builders escape each path segment with
 * `segment`, and setLine and dayText make the text that goes with a link. Reading starts at `uri`,
 * which checks the scheme, host, user info and port. `parse` then splits the escaped path under
 * /f/ and decodes each segment with `decode`. Both hosts are accepted when reading, and the
 * builders use whatever host they are given.
 */
package com.prirator.mirage.core.logic

import com.prirator.mirage.core.model.FestivalSet
import java.io.ByteArrayOutputStream
import java.net.URI
import java.net.URISyntaxException
import java.net.URLEncoder
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * The festival links a friend passes on, and reads back. A legacy host is still accepted.
 */
object FestivalLinks {
    /** The host links are shared under. */
    const val HOST = "share.example"

    /** The older host, kept so old links still open. */
    private const val OLD_HOST = "legacy-share.example"

    /**
     * Order does not matter; any case-insensitive match counts.
     */
    private val HOSTS = listOf(HOST, OLD_HOST)

    /** The item kinds a link may carry. */
    private val itemKinds = setOf("set", "artist", "stage", "place")

    /** "Fri 07:35": weekday and start time. */
    private val startFormatter = DateTimeFormatter.ofPattern("EEE HH:mm", Locale.ENGLISH)

    /** Whether [host] is one of [HOSTS], ignoring case. */
    private fun isKnownHost(host: String?): Boolean =
        host != null && HOSTS.any { it.equals(host, ignoreCase = true) }

    fun setUrl(host: String, festivalId: String, setId: String) =
        "https://$host/f/${segment(festivalId)}/set/${segment(setId)}"

    fun dayUrl(host: String, festivalId: String, dayId: String, token: String) =
        "https://$host/f/${segment(festivalId)}/day/${segment(dayId)}/${segment(token)}"

    /** "My <day> at <festival>". */
    fun dayLine(dayLabel: String, festivalName: String) = "My $dayLabel at $festivalName"

    /**
     * The URL goes on its own line under the day line.
     */
    fun dayText(dayLabel: String, festivalName: String, url: String) =
        "${dayLine(dayLabel, festivalName)}\n$url"

    /**
     * A set line: title, stage and day, skipping empty parts. The day reads as its weekday and
     * time; with no start time there is only the label.
     */
    fun setLine(
        title: String,
        stageName: String?,
        startsAt: Instant?,
        timeZone: String,
        dayLabel: String?,
    ): String {
        // When both are given, the start time wins over the label. The zone comes from
        // ScheduleFormatters.zoneId.
        val day = if (startsAt != null) {
            startFormatter.format(startsAt.atZone(ScheduleFormatters.zoneId(timeZone)))
        } else {
            dayLabel
        }
        // Null or empty parts are dropped. For example, "Opening" with no stage and a Friday 07:35
        // start gives "Opening, Fri 07:35".
        return listOf(title, stageName, day)
            .filter { !it.isNullOrEmpty() }
            .joinToString(", ")
    }

    /** A set line from a set and the schedule it belongs to. */
    fun setLine(set: FestivalSet, index: ScheduleIndex) = setLine(
        title = set.title,
        stageName = index.stageName(set),
        startsAt = set.startsAt,
        timeZone = index.pack.timeZone,
        dayLabel = index.dayLabel(set),
    )

    /**
     * Whether [url] is a link on a known host under the festivals path.
     */
    fun isUnderFestivals(url: String): Boolean {
        val u = uri(url) ?: return false
        // Only the prefix is checked, so "/f" with no trailing slash is false and no segment is
        // read.
        return u.rawPath?.startsWith("/f/") == true
    }

    /**
     * Read a festival link: the festival alone, an item of a known kind, or a day with its token.
     * Null for anything else.
     */
    fun parse(url: String): ParsedFestivalLink? {
        val u = uri(url) ?: return null
        // The escaped path, so that a %2F inside a segment does not split it in two.
        val path = u.rawPath ?: return null
        if (!path.startsWith("/f/")) return null
        // Because `map` is inline, the `return null` inside it leaves `parse` itself. An empty
        // segment (from "//", a trailing slash or a bare "/f/") or an undecodable one rejects the
        // whole link.
        val segments = path.removePrefix("/f/").split("/").map {
            if (it.isEmpty()) return null
            decode(it) ?: return null
        }
        return when {
            // "/f/abc" gives the festival alone.
            segments.size == 1 -> ParsedFestivalLink(segments[0])
            // "day" is not in itemKinds, so a day link only matches with four segments.
            segments.size == 3 && segments[1] in itemKinds ->
                ParsedFestivalLink(segments[0], segments[1], segments[2])
            segments.size == 4 && segments[1] == "day" ->
                ParsedFestivalLink(segments[0], "day", segments[2], segments[3])
            else -> null
        }
    }

    /**
     * The shape every link must take: https on a known host, with no user info and no port.
     */
    private fun uri(url: String): URI? {
        // A malformed URL gives null instead of an exception.
        val u = try { URI(url) } catch (e: URISyntaxException) { return null }
        // A port of -1 means none was written, so even an explicit :443 is rejected.
        return if (u.scheme == "https" &&
            u.rawUserInfo == null &&
            u.port == -1 &&
            isKnownHost(u.host) &&
            u.rawPath != null
        ) u else null
    }

    /**
     * Undo the percent escaping of one path segment as UTF-8. A `%` not followed by two hex
     * digits does not decode to anything.
     */
    private fun decode(segment: String): String? {
        val out = ByteArrayOutputStream()
        var i = 0
        while (i < segment.length) {
            val c = segment[i]
            if (c == '%') {
                // Two characters must follow the `%`, so a trailing "%4" gives null.
                if (i + 3 > segment.length) return null
                // Two hex digits make one byte in 0..255. A non-hex pair rejects the segment.
                out.write(segment.substring(i + 1, i + 3).toIntOrNull(16) ?: return null)
                i += 3
            } else {
                // Literal characters go in as UTF-8 bytes, so they decode together with escaped
                // ones. For example, "caf%C3%A9" gives "café".
                out.write(c.toString().toByteArray(Charsets.UTF_8))
                i++
            }
        }
        // Byte sequences that are not valid UTF-8 come out as replacement characters rather than
        // null.
        return out.toString(Charsets.UTF_8)
    }

    /**
     * Matches the JS `encodeURIComponent` spelling: URLEncoder otherwise leaves behind "+" and
     * "*", and escapes "~".
     */
    private fun segment(s: String) =
        URLEncoder.encode(s, Charsets.UTF_8)
            .replace("+", "%20")
            .replace("*", "%2A")
            .replace("%7E", "~")
}
