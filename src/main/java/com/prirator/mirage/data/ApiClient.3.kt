/*
 * Wraps the server's v1 HTTP endpoints as suspend functions that return decoded model objects.
 * Each call joins path segments onto the parsed base URL, then either fetches with a caller-held
 * entity tag, sends a JSON body, or performs a bare request whose body is decoded with the given
 * serializer. The only shared mutable state is the bearer token, which asset downloads read before
 * deciding whether to attach it.
 */
package com.prirator.mirage.data

import com.prirator.mirage.core.mirageJson
import com.prirator.mirage.core.model.Blocked
import com.prirator.mirage.core.model.FestivalsResponse
import com.prirator.mirage.core.model.FriendsGoingResponse
import com.prirator.mirage.core.model.Friendships
import com.prirator.mirage.core.model.Level
import com.prirator.mirage.core.model.MyFestival
import com.prirator.mirage.core.model.MyFestivalsResponse
import com.prirator.mirage.core.model.Pack
import com.prirator.mirage.core.model.PeopleLevelsResponse
import com.prirator.mirage.core.model.PersonLevel
import com.prirator.mirage.core.model.ReportKind
import com.prirator.mirage.core.model.ReportReason
import com.prirator.mirage.core.model.Schedule
import com.prirator.mirage.core.model.ScheduleChanges
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class ApiClient(private val okHttp: OkHttpClient, baseUrl: String) {

    /**
     * Parsed once at construction, so a malformed base URL throws here rather than on the first
     * request.
     */
    private val base = baseUrl.toHttpUrl()

    /**
     * Volatile so that a token written on one thread is seen by requests running on another; while
     * it is null, no Authorization header is added.
     */
    @Volatile private var token: String? = null

    /**
     * Carries one response's status code, body bytes, entity tag and URL.
     */
    internal class Raw(val status: Int, val body: ByteArray, val etag: String?, val url: HttpUrl)

    /* ---- Social ---- */

    suspend fun removeFriend(userId: String): Fetched.Fresh<Friendships> =
        sendFresh("DELETE", url("v1", "friendships", userId), null)

    /**
     * Takes the entity tag from an earlier load, or null on a first load, and passes it to fetch
     * along with the serializer.
     */
    suspend fun peopleLevels(etag: String?): Fetched<PeopleLevelsResponse> =
        fetch(url("v1", "people", "levels"), etag, PeopleLevelsResponse.serializer())

    /** Set my level for a person. `null` clears. */
    suspend fun setPersonLevel(userId: String, level: Level?): PersonLevel = send(
        "PUT", url("v1", "people", userId, "level"),
        buildJsonObject { put("level", level?.let { mirageJson.encodeToJsonElement(Level.serializer(), it) } ?: JsonNull) },
        JsonObject.serializer(), PersonLevel.serializer(),
    )

    /** People I've blocked. */
    suspend fun blocks(): Blocked = get(url("v1", "blocks"), Blocked.serializer())

    /** Block a user. */
    suspend fun block(userId: String): Blocked =
        decode(Blocked.serializer(), perform(request("PUT", url("v1", "blocks", userId))))

    /** Undo a block. */
    suspend fun unblock(userId: String): Blocked =
        decode(Blocked.serializer(), perform(request("DELETE", url("v1", "blocks", userId))))

    /** File a report about [id]; an empty note is sent as null. */
    suspend fun report(
        kind: ReportKind,
        id: String,
        reason: ReportReason,
        note: String? = null,
    ) {
        // ifEmpty turns a blank note into null, so "" and null both go out as null, while "spam"
        // is sent unchanged.
        val body = ReportBody(kind, id, reason, note?.ifEmpty { null })
        // Encodes with the shared mirageJson settings and tags the body with the application/json
        // media type from the companion.
        val json = mirageJson.encodeToString(ReportBody.serializer(), body).toRequestBody(JSON)
        // The response is not decoded, so the function returns Unit once perform returns.
        perform(request("POST", url("v1", "reports"), json))
    }

    /* ---- Festivals / schedule ---- */

    suspend fun festivals(etag: String?): Fetched<FestivalsResponse> =
        fetch(url("v1", "festivals"), etag, FestivalsResponse.serializer())

    /**
     * The second path segment comes from grounds(id), so the same id can map to different path
     * prefixes.
     */
    suspend fun pack(id: String, etag: String?): Fetched<Pack> =
        fetch(url("v1", grounds(id), id, "pack"), etag, Pack.serializer())

    /**
     * Uses the same grounds(id) prefix as pack, so a pack and its schedule always resolve under
     * matching paths.
     */
    suspend fun schedule(id: String, etag: String?): Fetched<Schedule> =
        fetch(url("v1", grounds(id), id, "schedule"), etag, Schedule.serializer())

    /* ---- Going to ---- */

    /** My going-to list. */
    suspend fun myFestivals(): List<MyFestival> =
        get(url("v1", "me", "festivals"), MyFestivalsResponse.serializer()).festivals

    /** Add a festival to my going-to list. Returns the visit. */
    suspend fun markGoing(id: String): MyFestival =
        decode(MyFestival.serializer(), perform(request("PUT", url("v1", "me", "festivals", id))))

    /** Remove a festival from my going-to list. Returns the visit. */
    suspend fun unmarkGoing(id: String): MyFestival =
        decode(MyFestival.serializer(), perform(request("DELETE", url("v1", "me", "festivals", id))))

    /** Friends going, per festival id. */
    suspend fun friendsGoing(): Map<String, List<String>> =
        get(url("v1", "festivals", "going"), FriendsGoingResponse.serializer()).festivals

    /** Slot changes for a festival since a version. */
    suspend fun scheduleChanges(id: String, since: Int): ScheduleChanges = get(
        url("v1", "festivals", id, "schedule", "changes").newBuilder()
            .addQueryParameter("since", since.toString()).build(),
        ScheduleChanges.serializer(),
    )

    /** Fetch an asset's bytes. */
    suspend fun downloadAsset(url: String): ByteArray {
        // toHttpUrl throws IllegalArgumentException for a string that is not a valid http or https
        // URL.
        val u = url.toHttpUrl()
        // No method is set, so OkHttp sends a GET.
        val builder = Request.Builder().url(u)
        // The token is only sent along with gathering assets.
        if (isGatheringAsset(u)) token?.let { builder.header("Authorization", "Bearer $it") }
        // Only the body bytes are returned to the caller.
        return perform(builder.build()).body
    }

    /** Same scheme and port as the API, and the same host or both hosts known. */
    private fun isApiOrigin(u: HttpUrl): Boolean {
        // Scheme and port must both match first; for example, with an https base on port 443, an
        // http URL on port 80 fails here whatever its host.
        if (u.scheme == base.scheme && u.port == base.port) {
            // An exact host match is enough; otherwise both hosts must pass
            // MirageLink.isKnownHost.
            return u.host == base.host ||
                MirageLink.isKnownHost(base.host) && MirageLink.isKnownHost(u.host)
        }
        return false
    }

    private companion object {
        /**
         * Built once and reused by every request that carries a JSON body.
         */
        val JSON = "application/json".toMediaType()
    }
}
