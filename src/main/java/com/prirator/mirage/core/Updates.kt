/*
 * Picks the self-update channel for a build type, pulls that channel's entry out of a JSON body,
 * and turns it into an offer only when it is newer than the running build. A null from decode
 * passes through offer as no offer.
 */
package com.prirator.mirage.core

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

/**
 * The self-update channels. The channel is picked by build type; only
 * release builds have one.
 */
object Updates {
    /**
     * Only the exact string "release" maps to a channel; any other build type gets null, so no
     * update is looked up.
     */
    fun channel(buildType: String): String? = if (buildType == "release") "android" else null

    /** The entry for [channel]; null when it is missing or JSON null. */
    fun decode(body: String, channel: String): ChannelBuild? {
        val entry = mirageJson.decodeFromString(JsonObject.serializer(), body)[channel] ?: return null
        if (entry is JsonNull) return null
        return mirageJson.decodeFromJsonElement(ChannelBuild.serializer(), entry)
    }

    /** null unless [build] is newer than [ownBuild]; [UpdateOffer.closable] false when below the hard floor. */
    fun offer(build: ChannelBuild?, ownBuild: Long): UpdateOffer? {
        // An equal build is not offered; for own build 10, channel build 12 and minBuild 11, the
        // offer is made but cannot be closed.
        if (build == null || build.build <= ownBuild) return null
        return UpdateOffer(
            version = build.version,
            build = build.build,
            url = build.url,
            closable = build.minBuild == null || ownBuild >= build.minBuild,
        )
    }
}
