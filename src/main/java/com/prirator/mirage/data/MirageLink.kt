/*
 * Turns raw link text into an Invite, Friend or Event carrying a short code, and holds the host
 * and policy page addresses used elsewhere. parse narrows the text one step at a time and returns
 * null at the first failed check. It trims, rejects inner whitespace, cuts the query and fragment,
 * drops an https prefix, checks the host with isKnownHost, then splits the path into a type and a
 * code.
 */
package com.prirator.mirage.data

/**
 * A link into the app, parsed from raw link text on one of the known [HOSTS]. Path shape:
 * `/g/{code}` invite, `/u/{code}` friend, `/e/{code}` event. Query and fragment are ignored, the
 * scheme must be https or absent, the host must be known, and there must be exactly two path
 * segments: a known type and a `[A-Za-z0-9_-]+` code. Anything else parses to null.
 */
sealed interface MirageLink {
    val code: String

    data class Invite(override val code: String) : MirageLink

    data class Friend(override val code: String) : MirageLink

    data class Event(override val code: String) : MirageLink

    companion object {
        const val HOST = "legacy-links.example"

        private const val SCHEME = "https://"
        private const val NEW_HOST = "app-links.example"

        const val PRIVACY_URL = "https://$HOST/privacy"

        const val TERMS_URL = "https://$HOST/terms"

        /** Hosts accepted in links. */
        private val HOSTS = listOf(HOST, NEW_HOST)

        private val CODE = Regex("[A-Za-z0-9_-]+")

        /** Case-insensitive host match. */
        fun isKnownHost(host: String): Boolean = HOSTS.any { host.equals(it, ignoreCase = true) }

        /** Parses [input], or returns null when it is not exactly a valid deep link. */
        fun parse(input: String): MirageLink? {
            val trimmed = input.trim()
            // Outer spaces are trimmed away, but any whitespace left inside rejects the whole
            // text.
            if (trimmed.any(Char::isWhitespace)) return null
            // Ignore trailing query and fragment.
            val noSuffix = trimmed.substringBefore('#').substringBefore('?')
            // Accept https or no scheme at all.
            if (!noSuffix.startsWith(SCHEME, ignoreCase = true)) {
                // Any other scheme is not a link.
                if (noSuffix.contains("://")) return null
            }
            val noScheme = if (noSuffix.startsWith(SCHEME, ignoreCase = true)) noSuffix.substring(SCHEME.length) else noSuffix
            val slash = noScheme.indexOf('/')
            if (slash < 0) return null
            val host = noScheme.substring(0, slash)
            if (!isKnownHost(host)) return null

            // Only one trailing slash is dropped, so "g/ab/" gives [g, ab], while "/g/ab" (from a
            // double slash) gives three segments and fails.
            val segments = noScheme.substring(slash + 1).removeSuffix("/").split('/')
            if (segments.size != 2) return null
            val (type, code) = segments
            if (!CODE.matches(code)) return null
            // Unlike the scheme and host, the type letter is matched case-sensitively, so "/G/ab"
            // parses to null.
            return when (type) {
                "g" -> Invite(code)
                "u" -> Friend(code)
                "e" -> Event(code)
                else -> null
            }
        }
    }
}
