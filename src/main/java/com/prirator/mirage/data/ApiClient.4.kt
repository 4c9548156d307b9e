/*
 * Typed client for the app's JSON HTTP API. Each method builds a URL from path segments with url,
 * then hands it to one of a few shared helpers. fetch reads with an optional etag and returns a
 * Fetched wrapper. get reads and decodes a body. send encodes a request body and decodes the
 * reply. request and perform serve calls that decode nothing. Bodies are encoded with mirageJson
 * and the serializers passed in, so every request and reply type must be serializable.
 * Festival-scoped paths put grounds(id) in the second segment, while some festival paths use the
 * literal "festivals" segment instead.
 */
package com.prirator.mirage.data

import com.prirator.mirage.core.mirageJson
import com.prirator.mirage.core.model.Area
import com.prirator.mirage.core.model.AreaInput
import com.prirator.mirage.core.model.CompanionsResponse
import com.prirator.mirage.core.model.CreateGatheringBody
import com.prirator.mirage.core.model.EventsResponse
import com.prirator.mirage.core.model.EventsUploadResponse
import com.prirator.mirage.core.model.FriendDetail
import com.prirator.mirage.core.model.FriendSetsResponse
import com.prirator.mirage.core.model.FriendsResponse
import com.prirator.mirage.core.model.FriendsSavedSets
import com.prirator.mirage.core.model.Gathering
import com.prirator.mirage.core.model.GatheringInvite
import com.prirator.mirage.core.model.GatheringMembership
import com.prirator.mirage.core.model.GatheringPreview
import com.prirator.mirage.core.model.GatheringSwitch
import com.prirator.mirage.core.model.GatheringsResponse
import com.prirator.mirage.core.model.LookAnswer
import com.prirator.mirage.core.model.OutlineResponse
import com.prirator.mirage.core.model.SavedDayShare
import com.prirator.mirage.core.model.SavedSetChange
import com.prirator.mirage.core.model.SavedSets
import com.prirator.mirage.core.model.SavedSetsChanges
import com.prirator.mirage.core.model.TraceEvent
import com.prirator.mirage.core.nearby.NearbyResponse
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The base URL is given as a function rather than a fixed string; every endpoint path goes through
 * url, and requests go through http.
 */
class ApiClient(
    private val http: OkHttpClient,
    private val baseUrl: () -> String,
) {
    /**
     * Holds the one media type shared by the bodies this class builds itself.
     */
    private companion object {
        /**
         * Used directly only where the request body is built by hand: the empty seek body and the
         * encoded invite.
         */
        val JSON: MediaType = "application/json".toMediaType()
    }

    /** Whether [u] points at a gathering asset served under the API's `media/ga` path. */
    internal fun isGatheringAsset(u: HttpUrl): Boolean {
        // A URL on another origin is rejected before any path comparison, so a matching path on a
        // foreign host never counts.
        if (!isApiOrigin(u)) return false
        // The prefix comes from url itself rather than a literal pair, so it holds exactly the
        // segments that url yields for media/ga.
        val prefix = url("media", "ga").pathSegments
        // The path must be strictly longer than the prefix and start with it. If the prefix is
        // [media, ga], then [media, ga, a.png] matches, but [media, ga] alone and [media, gb,
        // a.png] do not.
        return u.pathSegments.size > prefix.size && u.pathSegments.subList(0, prefix.size) == prefix
    }

    /** Upload a trace for a festival. */
    suspend fun uploadEvents(festivalId: String, body: EventsResponse): EventsUploadResponse =
        send(
            "POST",
            url("v1", "festivals", festivalId, "events"),
            body,
            EventsResponse.serializer(),
            EventsUploadResponse.serializer(),
        )

    /** The saved sets for a festival. */
    suspend fun savedSets(festivalId: String, etag: String?): Fetched<SavedSets> =
        fetch(url("v1", grounds(festivalId), festivalId, "saved-sets"), etag, SavedSets.serializer())

    /**
     * Posts to the same path that savedSets reads, with the list wrapped in SavedSetsChanges. It
     * returns the server's SavedSets after the changes rather than an etag-wrapped Fetched; an
     * empty list is still sent as a request.
     */
    suspend fun sendSavedSets(festivalId: String, changes: List<SavedSetChange>): SavedSets =
        send(
            "POST",
            url("v1", grounds(festivalId), festivalId, "saved-sets"),
            SavedSetsChanges(changes),
            SavedSetsChanges.serializer(),
            SavedSets.serializer(),
        )

    /** The saved sets of friends at a festival. */
    suspend fun friendsSavedSets(festivalId: String, etag: String?): Fetched<FriendsSavedSets> =
        fetch(
            url("v1", "festivals", festivalId, "saved-sets", "friends"),
            etag,
            FriendsSavedSets.serializer(),
        )

    /** One shared day of saved sets, fetched with its share token. */
    suspend fun savedDayShare(festivalId: String, dayId: String, shareToken: String): SavedDayShare =
        get(
            url("v1", "festivals", festivalId, "saved-sets", "days", dayId, "shares", shareToken),
            SavedDayShare.serializer(),
        )

    /** Upload trace events into a gathering this device belongs to. */
    suspend fun uploadGatheringEvents(
        gatheringId: String,
        membershipId: String,
        events: List<TraceEvent>,
    ): EventsUploadResponse =
        send(
            "POST",
            url("v1", "gatherings", gatheringId, "events"),
            GatheringEventsBody(membershipId, events),
            GatheringEventsBody.serializer(),
            EventsUploadResponse.serializer(),
        )

    /** Download the trace for a festival. */
    suspend fun trace(id: String): EventsResponse = get(url("v1", grounds(id), id, "trace"), EventsResponse.serializer())

    // MARK: - Friends

    /** The people this device is friends with at a festival. */
    suspend fun friends(id: String, etag: String?): Fetched<FriendsResponse> =
        fetch(url("v1", grounds(id), id, "friends"), etag, FriendsResponse.serializer())

    /** The shared picture of one friend. */
    suspend fun friend(id: String, userId: String, etag: String?): Fetched<FriendDetail> =
        fetch(url("v1", grounds(id), id, "friends", userId), etag, FriendDetail.serializer())

    /** What is planned for a friend at a festival. */
    suspend fun friendSets(festivalId: String, userId: String, etag: String?): Fetched<FriendSetsResponse> =
        fetch(
            url("v1", "festivals", festivalId, "friends", userId, "sets"),
            etag,
            FriendSetsResponse.serializer(),
        )

    /** The companions for [id]. */
    suspend fun companions(id: String): CompanionsResponse =
        get(url("v1", grounds(id), id, "companions"), CompanionsResponse.serializer())

    /** Friends nearby for [id]. */
    suspend fun nearby(id: String, etag: String?): Fetched<NearbyResponse> =
        fetch(url("v1", grounds(id), id, "nearby"), etag, NearbyResponse.serializer())

    /** Ask for a sighting of a friend. Nothing comes back. */
    suspend fun seek(id: String, userId: String) {
        // Built with request and perform instead of send, because no reply body is decoded.
        val req = request(
            "POST",
            url("v1", grounds(id), id, "friends", userId, "seek"),
            // An empty body, sent with the JSON content type.
            ByteArray(0).toRequestBody(JSON),
        )
        // The response is not read, so the function returns Unit on whatever perform accepts.
        perform(req)
    }

    /** Open a look at a friend. */
    suspend fun lookStart(id: String, userId: String): LookAnswer =
        send(
            "POST",
            url("v1", grounds(id), id, "friends", userId, "look"),
            LookBody(start = true),
            LookBody.serializer(),
            LookAnswer.serializer(),
        )

    /** Renew a look with the session id it was opened with. */
    suspend fun lookRenew(id: String, userId: String, sessionId: String): LookAnswer =
        send(
            "POST",
            url("v1", grounds(id), id, "friends", userId, "look"),
            LookBody(sessionId = sessionId),
            LookBody.serializer(),
            LookAnswer.serializer(),
        )

    // MARK: - Gatherings

    /** Every gathering this device belongs to. */
    suspend fun gatherings(etag: String?): Fetched<GatheringsResponse> =
        fetch(url("v1", "gatherings"), etag, GatheringsResponse.serializer())

    /** One gathering. */
    suspend fun gathering(id: String, etag: String?): Fetched<Gathering> =
        fetch(url("v1", "gatherings", id), etag, Gathering.serializer())

    /** Check an area with the server. */
    suspend fun checkArea(area: AreaInput): Area =
        send("POST", url("v1", "gatherings", "area"), area, AreaInput.serializer(), Area.serializer())

    /** The outline implied by a point on the map. */
    suspend fun outline(lat: Double, lon: Double): OutlineResponse =
        get(
            url("v1", "gatherings", "outline")
                .newBuilder()
                .addQueryParameter("lat", lat.toString())
                .addQueryParameter("lon", lon.toString())
                .build(),
            OutlineResponse.serializer(),
        )

    /** Create a gathering. */
    suspend fun createGathering(body: CreateGatheringBody): Gathering =
        send("POST", url("v1", "gatherings"), body, CreateGatheringBody.serializer(), Gathering.serializer())

    /** What a gathering link reveals, without joining. */
    suspend fun gatheringPreview(code: String): GatheringPreview =
        get(url("v1", "gathering-links", code, "preview"), GatheringPreview.serializer())

    /** Join a gathering with a code. */
    suspend fun joinGathering(code: String): Gathering =
        send(
            "POST",
            url("v1", "gatherings", "join"),
            CodeBody(code),
            CodeBody.serializer(),
            Gathering.serializer(),
        )

    /** Invite somebody to a gathering. */
    suspend fun inviteToGathering(id: String, invite: GatheringInvite) {
        // The invite is encoded here rather than through send, since the call expects nothing back
        // to decode.
        val encoded = mirageJson.encodeToString(GatheringInvite.serializer(), invite)
        // A POST to the gathering's invites path carrying the encoded invite as JSON.
        val req = request(
            "POST",
            url("v1", "gatherings", id, "invites"),
            encoded.toRequestBody(JSON),
        )
        // As with seek, the response body is discarded.
        perform(req)
    }

    /** Leave a gathering. */
    suspend fun leaveGathering(id: String) {
        // request is called without a body, so the DELETE carries none; the membership path names
        // no user, only the gathering.
        perform(request("DELETE", url("v1", "gatherings", id, "membership")))
    }

    /** Remove a guest from a gathering. */
    suspend fun removeGuest(id: String, userId: String) {
        // Unlike leaveGathering, this names the guest to remove by userId under the gathering's
        // guests path.
        perform(request("DELETE", url("v1", "gatherings", id, "guests", userId)))
    }

    /** Set this member's switch in a gathering. */
    suspend fun setSwitch(id: String, gs: GatheringSwitch): GatheringMembership {
        // The switch is first encoded to a JSON tree rather than to a string, so its keys can be
        // edited before sending. The cast relies on GatheringSwitch encoding as a JSON object.
        val encoded = mirageJson.encodeToJsonElement(GatheringSwitch.serializer(), gs) as JsonObject
        // `until` is always sent: an absent value travels as an explicit null.
        val body = JsonObject(encoded + ("until" to (encoded["until"] ?: JsonNull)))
        // The edited object is sent with JsonObject.serializer so the added key reaches the wire
        // unchanged. An encoding lacking until gains an explicit until set to null. One that
        // already has it keeps its value, because the pair re-adds that same element. This is the
        // only PUT here.
        return send("PUT", url("v1", "gatherings", id, "switch"), body, JsonObject.serializer(), GatheringMembership.serializer())
    }

}
