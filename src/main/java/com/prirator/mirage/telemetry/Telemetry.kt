/*
 * Turns a request path into a stable label by replacing id segments with ":id". The HttpUrl
 * overload drops empty segments and hands off to the list overload. That overload first collapses
 * media paths, then decides each segment from the raw segment before it and the two shared word
 * sets.
 */
package com.prirator.mirage.telemetry

import okhttp3.HttpUrl

/**
 * Rewrite concrete URL path segments into parameter placeholders (`:id`). Static API
 * words stay readable; ids collapse to one label. An unknown segment becomes `:id`
 * rather than leaking a raw id.
 */

/** Static path words that stay readable. */
private val STATIC_PATH_SEGMENTS =
    setOf(
        "v1", "auth", "google", "logout",
        "me", "photo", "festivals", "going", "devices", "groups", "join", "level",
        "membership", "invites", "friendships", "friend-codes", "friend-requests",
        "people", "levels", "blocks", "reports", "pack", "schedule", "changes", "events",
        "saved-sets", "friends", "days", "shares", "trace", "sets", "seek", "look",
        "companions", "nearby", "gatherings", "area", "outline", "guests", "switch",
        "link", "end", "uploads", "lineup", "parse", "undo", "stages", "place", "card",
        "map", "jobs", "approve", "gathering-links", "preview", "builds", "telemetry",
        "media", "f", "ga",
    )

/**
 * Container segments whose next segment is always an id — not `festivals` (`going`) nor
 * `gatherings` (`area`/`outline`/`join`), where the static child words must stay readable.
 */
private val ALWAYS_ID_AFTER =
    setOf(
        "friendships", "friend-requests", "blocks", "invites", "friend-codes",
        "gathering-links", "guests", "stages", "jobs", "days", "shares", "friends",
    )

/** Parameterize a raw request path; empty segments are dropped. */
fun sanitizeApiPath(url: HttpUrl): String = sanitizeApiPath(url.pathSegments.filter { it.isNotEmpty() })

/** Parameterize a list of request path segments (empties already dropped). */
fun sanitizeApiPath(segments: List<String>): String {
    // With no segments left, for example a root URL, the label is "/".
    if (segments.isEmpty()) return "/"

    // /media/{f|ga|id} and /media/{f|ga|id}/{id} collapse to one stable label, keeping
    // the f/ga bucket.
    if (segments[0] == "media" && segments.size >= 2) {
        // The media rule applies only when "media" is the first segment. Any extra segments
        // collapse too: ["media","f","x","y"] gives "/media/f/:id" and ["media","abc"] gives
        // "/media/:id".
        val bucket = segments[1].takeIf { it == "f" || it == "ga" } ?: ":id"
        return when (segments.size) {
            2 -> "/media/$bucket"
            else -> "/media/$bucket/:id"
        }
    }

    val out =
        segments.mapIndexed { index, segment ->
            val previous = segments.getOrNull(index - 1)
            // The first matching branch wins. "previous" is the raw neighbour, not its sanitized
            // form. For ["v1","festivals","123","going"], "123" follows festivals and becomes an
            // id. "going" follows "123", so it reaches the static check and stays, giving
            // "/v1/festivals/:id/going".
            val isId =
                when {
                    // Container id for its children, except the relative `going` child.
                    previous == "festivals" -> segment != "going"
                    // Same, but `area`/`outline`/`join` are relative children to keep.
                    previous == "gatherings" -> segment !in setOf("area", "outline", "join")
                    // Keep the relative `join` child.
                    previous == "groups" -> segment != "join"
                    // Keep the relative `levels` child.
                    previous == "people" -> segment != "levels"
                    // Always-id containers: the next segment is an id.
                    previous in ALWAYS_ID_AFTER -> true
                    // Otherwise only known static words stay readable; any unknown word is
                    // an id.
                    else -> segment !in STATIC_PATH_SEGMENTS
                }
            // Segments kept as they are have passed the static-word check or a container's child
            // exception.
            if (isId) ":id" else segment
        }
    // The leading slash is always added, so ["v1","me"] yields "/v1/me".
    return "/" + out.joinToString("/")
}
