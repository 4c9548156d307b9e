/*
 * Turns a fetched JSON document into a Requirement when it demands a newer build than the
 * installed one on the installed channel. read walks from body to the update object, then to the
 * android_ section for the channel. It then checks the floor with integer, the message, and the
 * destination, which is playListing for Play or httpsUrl for sideload. Any malformed piece makes
 * the whole demand null rather than partly applied.
 */
package com.prirator.mirage.core

import java.net.URI
import java.net.URISyntaxException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * A remote floor on the installed version, read per update channel from a fetched document.
 * Only the `play` and `sideload` channels can carry one: a Play floor sits at or above
 * [PLAY_FLOOR], a sideload floor below it. A document that does not speak the installed channel
 * imposes nothing.
 */
object RequiredUpdates {

    /** Shown when the document gives no usable message. */
    const val FALLBACK_MESSAGE = "This version of Mirage is out of date. Update to keep finding your people."

    /** The highest floor accepted. */
    const val MAX_BUILD = 2_100_000_000L

    /** Play builds are numbered from here up; sideload builds stay below it. */
    const val PLAY_FLOOR = 1_000_000L

    /**
     * The building channel. Only `release` reports its flavor; every other build type reports
     * as `dev`.
     */
    fun channel(buildType: String, flavor: String) =
        if (buildType == "release") flavor else "dev"

    /** The Play Store listing of [packageName]. */
    fun playListing(packageName: String) = "https://play.google.com/store/apps/details?id=$packageName"

    /**
     * The document's demand of this [channel], or null when there is none: the channel is neither
     * `play` nor `sideload`, the document has no section for it, no readable floor, or an
     * impossible one. A floor this build clears imposes nothing either.
     */
    fun read(body: String, channel: String, ownBuild: Long, packageName: String): Requirement? {
        // Any other channel, such as the dev value that channel returns for non-release builds,
        // stops here before the body is parsed.
        if (channel != "play" && channel != "sideload") return null
        val section = try {
            // Text that is not JSON throws, since kotlinx serialization errors extend
            // IllegalArgumentException. A top level that is not an object becomes null. Neither
            // imposes anything.
            mirageJson.parseToJsonElement(body) as? JsonObject
        } catch (_: IllegalArgumentException) {
            return null
        }
        val obj = section?.get("update") as? JsonObject ?: return null
        val demand = obj["android_$channel"] as? JsonObject ?: return null
        val floor = integer(demand["required_build"]) ?: return null
        // A floor must be positive and no higher than MAX_BUILD; Play floors start at PLAY_FLOOR,
        // sideload floors stay below it.
        if (floor !in 1..MAX_BUILD || (channel == "play") != (floor >= PLAY_FLOOR)) return null

        // A missing or null message falls back to FALLBACK_MESSAGE later, but a number, boolean,
        // object or array rejects the whole demand.
        val message = when (val v = demand["message"]) {
            null, JsonNull -> null
            is JsonPrimitive -> if (v.isString) v.content else return null
            else -> return null
        }
        // Play always points at the store listing; sideload needs an https URL from the document.
        val destination = if (channel == "play") playListing(packageName) else httpsUrl(demand["url"]) ?: return null
        // This runs only after every check has passed, and an equal floor imposes nothing: with
        // ownBuild 1_000_500, a floor of 1_000_500 returns null while 1_000_501 gates.
        if (floor <= ownBuild) return null
        // A blank string message is treated like a missing one and becomes FALLBACK_MESSAGE.
        return Requirement(floor, message?.takeIf { it.isNotBlank() } ?: FALLBACK_MESSAGE, destination)
    }

    /** An integer, or null. `true`, `2.0`, `0x27`, `"70"` are not numbers to a machine reading a document. */
    private fun integer(v: JsonElement?): Long? {
        val p = v as? JsonPrimitive ?: return null
        // Strings are refused outright, and the regex then refuses booleans, decimals, exponents
        // and hex.
        if (p.isString || !INTEGER.matches(p.content)) return null
        // A literal that matches the regex but overflows Long gives null. A negative one passes
        // here and is rejected by read's range check.
        return p.content.toLongOrNull()
    }

    /** The string as given, if it parses as a URI with an https scheme and a host. */
    private fun httpsUrl(v: JsonElement?): String? {
        val p = v as? JsonPrimitive ?: return null
        if (!p.isString) return null
        // Unparsable text gives null. The scheme comparison ignores case, and a null scheme
        // compares unequal, so relative URIs fail.
        val uri = try { URI(p.content) } catch (_: URISyntaxException) { return null }
        return p.content.takeIf { uri.scheme.equals("https", true) && !uri.host.isNullOrEmpty() }
    }

    /**
     * matches needs the whole content to fit: an optional minus, then decimal digits only.
     */
    private val INTEGER = Regex("-?[0-9]+")
}
