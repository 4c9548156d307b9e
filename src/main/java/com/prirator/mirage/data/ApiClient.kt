/*
 * Wraps the HTTP API as suspend functions, one per endpoint, each building a request against the
 * base URL, running it through perform and decoding the body with a kotlinx serializer. Every call
 * shares one OkHttp client whose network interceptor removes client-identity headers from any
 * request leaving the API origin. The token and the two callbacks are volatile, so a value set on
 * one thread is seen by calls running on another. The groups and friendships reads pass the
 * caller's last ETag to fetch and return a Fetched result, while friend changes return
 * Fetched.Fresh.
 */
package com.prirator.mirage.data

import com.prirator.mirage.core.isGatheringId
import com.prirator.mirage.core.mirageJson
import com.prirator.mirage.core.model.ApiErrorBody
import com.prirator.mirage.core.model.Area
import com.prirator.mirage.core.model.AreaInput
import com.prirator.mirage.core.model.AuthResponse
import com.prirator.mirage.core.model.Blocked
import com.prirator.mirage.core.model.CompanionsResponse
import com.prirator.mirage.core.model.CreateGatheringBody
import com.prirator.mirage.core.model.EventsResponse
import com.prirator.mirage.core.model.EventsUploadResponse
import com.prirator.mirage.core.model.FestivalsResponse
import com.prirator.mirage.core.model.FriendDetail
import com.prirator.mirage.core.model.FriendSetsResponse
import com.prirator.mirage.core.model.FriendsGoingResponse
import com.prirator.mirage.core.model.FriendsResponse
import com.prirator.mirage.core.model.FriendsSavedSets
import com.prirator.mirage.core.model.Friendships
import com.prirator.mirage.core.model.Gathering
import com.prirator.mirage.core.model.GatheringInvite
import com.prirator.mirage.core.model.GatheringJob
import com.prirator.mirage.core.model.GatheringJobsResponse
import com.prirator.mirage.core.model.GatheringMembership
import com.prirator.mirage.core.model.GatheringPreview
import com.prirator.mirage.core.model.GatheringSwitch
import com.prirator.mirage.core.model.GatheringsResponse
import com.prirator.mirage.core.model.Group
import com.prirator.mirage.core.model.GroupsResponse
import com.prirator.mirage.core.model.InvitePreview
import com.prirator.mirage.core.model.Level
import com.prirator.mirage.core.model.LevelSerializer
import com.prirator.mirage.core.model.LineupMode
import com.prirator.mirage.core.model.LookAnswer
import com.prirator.mirage.core.model.Me
import com.prirator.mirage.core.model.Member
import com.prirator.mirage.core.model.MyFestival
import com.prirator.mirage.core.model.MyFestivalsResponse
import com.prirator.mirage.core.model.OutlineResponse
import com.prirator.mirage.core.model.Pack
import com.prirator.mirage.core.model.PeopleLevelsResponse
import com.prirator.mirage.core.model.PersonLevel
import com.prirator.mirage.core.model.ReportKind
import com.prirator.mirage.core.model.ReportReason
import com.prirator.mirage.core.model.SavedDayShare
import com.prirator.mirage.core.model.SavedSetChange
import com.prirator.mirage.core.model.SavedSets
import com.prirator.mirage.core.model.SavedSetsChanges
import com.prirator.mirage.core.model.Schedule
import com.prirator.mirage.core.model.ScheduleChanges
import com.prirator.mirage.core.model.TraceEvent
import com.prirator.mirage.core.model.UploadResponse
import com.prirator.mirage.core.nearby.NearbyResponse
import com.prirator.mirage.telemetry.sanitizeApiPath
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import okhttp3.CacheControl
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/** Normalizes an ETag by stripping a weak `W/` prefix and surrounding quotes. */
fun normalizeEtag(etag: String): String =
    etag.removePrefix("W/").trim('"')

/** The server address: the `mirage.server` system property when set, else the code's own host. */
fun configuredBaseUrl(): String = System.getProperty("mirage.server") ?: "https://app.example"

/**
 * baseUrl is parsed once when the client is built, and toHttpUrl throws on a malformed URL, so a
 * bad value fails at construction rather than on the first call.
 */
class ApiClient(
    val baseUrl: String = configuredBaseUrl(),
    private val clientHeaders: ClientHeaders = ClientHeaders.ofThisBuild(),
) {
    /**
     * A raw HTTP response: status, body bytes, the ETag header and the response [url].
     */
    internal class Raw(val status: Int, val body: ByteArray, val etag: String?, val url: HttpUrl)

    /**
     * postJson resolves its paths against this parsed base instead of parsing baseUrl again on
     * each call.
     */
    private val base = baseUrl.toHttpUrl()

    /**
     * A network interceptor is used rather than an application one because only it sees each
     * redirected request, which may point at a different host.
     */
    private val http = OkHttpClient.Builder()
        // Strip the client-identity headers from any request that isn't to our API origin, on every hop.
        .addNetworkInterceptor { chain ->
            var req = chain.request()
            // Requests to the API origin pass through unchanged, while for any other origin the
            // request is rebuilt without each header listed in ClientHeaders.NAMES.
            if (!isApiOrigin(req.url)) {
                req = req.newBuilder().apply { ClientHeaders.NAMES.forEach { removeHeader(it) } }.build()
            }
            chain.proceed(req)
        }
        .build()

    // MARK: - Auth

    suspend fun signInWithGoogle(idToken: String, nonce: String, name: String?): AuthResponse =
        postJson("/v1/auth/google", mirageJson.encodeToString(GoogleBody(idToken, nonce, name)), AuthResponse.serializer())

    internal suspend fun <T> postJson(path: String, body: String, response: KSerializer<T>): T =
        decode(response, perform(request("POST", base.resolve(path)!!, body.toRequestBody(JSON))))

    suspend fun logout() { perform(request("POST", url("v1", "auth", "logout"))) }
    suspend fun deleteAccount() { perform(request("DELETE", url("v1", "me"))) }

    // MARK: - Me & photo

    suspend fun me(): Me = get(url("v1", "me"), Me.serializer())

    suspend fun setName(name: String): Me =
        send("PATCH", url("v1", "me"), NameBody(name), NameBody.serializer(), Me.serializer())

    /**
     * The JPEG bytes go out as the raw body labelled image/jpeg, with no JSON wrapping, and the
     * reply is decoded as Me.
     */
    suspend fun uploadPhoto(jpeg: ByteArray): Me =
        decode(Me.serializer(), perform(request("PUT", url("v1", "me", "photo"), jpeg.toRequestBody(JPEG))))

    suspend fun registerDevice(fcmToken: String) {
        // The platform is fixed to "android", and the third field is always sent as true.
        val body = mirageJson.encodeToString(DeviceBody("android", fcmToken, true))
        perform(request("PUT", url("v1", "devices"), body.toRequestBody(JSON)))
    }

    // MARK: - Circles

    suspend fun groups(etag: String?): Fetched<GroupsResponse> =
        fetch(url("v1", "groups"), etag, GroupsResponse.serializer())

    suspend fun createGroup(name: String, requestId: String): Group =
        send("POST", url("v1", "groups"), CreateGroupBody(name, requestId), CreateGroupBody.serializer(), Group.serializer())

    suspend fun invitePreview(code: String): InvitePreview =
        get(url("v1", "invites", code), InvitePreview.serializer())

    suspend fun joinGroup(code: String): Group =
        send("POST", url("v1", "groups", "join"), CodeBody(code), CodeBody.serializer(), Group.serializer())

    suspend fun renameGroup(id: String, name: String): Group =
        send("PATCH", url("v1", "groups", id), NameBody(name), NameBody.serializer(), Group.serializer())

    suspend fun setLevel(id: String, level: Level): Group =
        send("PUT", url("v1", "groups", id, "level"), LevelBody(level), LevelBody.serializer(), Group.serializer())

    suspend fun leaveGroup(id: String) {
        perform(request("DELETE", url("v1", "groups", id, "membership")))
    }

    // MARK: - Friends

    suspend fun friendships(etag: String?): Fetched<Friendships> =
        fetch(url("v1", "friendships"), etag, Friendships.serializer())

    suspend fun friendCode(code: String): Member = get(url("v1", "friend-codes", code), Member.serializer())

    /**
     * Friend changes encode their body here and hand sendFresh a finished JSON string;
     * endFriendRequest passes null because it sends no body.
     */
    suspend fun addFriendByCode(code: String): Fetched.Fresh<Friendships> =
        sendFresh("POST", url("v1", "friendships"), mirageJson.encodeToString(CodeBody.serializer(), CodeBody(code)))

    suspend fun friendRequest(userId: String): Fetched.Fresh<Friendships> =
        sendFresh("POST", url("v1", "friend-requests"), mirageJson.encodeToString(UserBody.serializer(), UserBody(userId)))

    suspend fun endFriendRequest(userId: String): Fetched.Fresh<Friendships> =
        sendFresh("DELETE", url("v1", "friend-requests", userId), null)

    suspend fun setFriendLevel(userId: String, level: Level): Fetched.Fresh<Friendships> =
        sendFresh("PUT", url("v1", "friendships", userId, "level"), mirageJson.encodeToString(LevelBody.serializer(), LevelBody(level)))

    // MARK: - Private


    /** Bearer token; null before pairing. */
    @Volatile var token: String? = null

    /**
     * Optional error-telemetry hook: invoked with a subsystem (`http` or `decode`), a
     * category (the status code or the exception's class name — never the message) and a
     * sanitized API path. The telemetry-events and devices endpoints are never reported.
     * Left null it no-ops.
     */
    @Volatile var onApiError: ((subsystem: String, category: String, detail: String) -> Unit)? = null

    /**
     * Optional 401 hook: invoked with the bearer token the server just rejected, when a
     * request carrying that token comes back 401. A 401 for a request whose bearer no
     * longer matches the current [token] is ignored. Left unset, 401s are plain errors.
     */
    @Volatile var onUnauthorized: ((token: String) -> Unit)? = null

    /** JSON-encodes [body], performs the request and decodes the response with [response]. */
    private suspend fun <B, T> send(
        method: String,
        url: HttpUrl,
        body: B,
        bodySerializer: KSerializer<B>,
        response: KSerializer<T>,
    ): T {
        // Encoding happens before any network call, so a serializer failure throws without sending
        // anything; perform throws on non-2xx before decode runs.
        val req = request(method, url, mirageJson.encodeToString(bodySerializer, body).toRequestBody(JSON))
        return decode(response, perform(req))
    }

    private suspend fun sendFresh(method: String, url: HttpUrl, body: String?): Fetched.Fresh<Friendships> {
        // A null body sends no request body; the response ETag is kept so a later conditional
        // fetch can reuse it.
        val raw = perform(request(method, url, body?.toRequestBody(JSON)))
        return Fetched.Fresh(decode(Friendships.serializer(), raw), raw.etag)
    }

    /** Conditional GET: sends `If-None-Match` when [etag] is known; a 304 yields [Fetched.NotModified]. */
    private suspend fun <T> fetch(url: HttpUrl, etag: String?, response: KSerializer<T>): Fetched<T> {
        val builder = request("GET", url).newBuilder()
        if (etag != null) {
            builder.header("If-None-Match", etag)
        }
        val req = builder.build()
        val raw = execute(req)
        // The 304 check must precede check, which accepts only 200–299 and would otherwise throw
        // an ApiError for an unchanged resource.
        if (raw.status == 304) {
            return Fetched.NotModified
        }
        // The 401 hook runs before check throws, so the hook fires and the caller still receives
        // the ApiError.
        checkAuthorized(req, raw)
        check(raw)
        return Fetched.Fresh(decode(response, raw), raw.etag)
    }

    private suspend fun perform(req: Request): Raw {
        val raw = execute(req)
        checkAuthorized(req, raw)
        check(raw)
        return raw
    }

    private fun checkAuthorized(req: Request, raw: Raw) {
        if (raw.status == 401) {
            val token = this.token
            // Comparing the sent header with the current token drops stale 401s: a request sent
            // with "Bearer a" after the token became "b" triggers nothing.
            if (token != null && req.header("Authorization") == "Bearer $token") {
                onUnauthorized?.invoke(token)
            }
        }
    }

    private fun <T> decode(s: KSerializer<T>, raw: Raw): T {
        try {
            return mirageJson.decodeFromString(s, raw.body.decodeToString())
        } catch (e: SerializationException) {
            // Only the exception's class name and a sanitized path are reported, and the exception
            // is rethrown so the caller still fails.
            if (shouldReportApiError(raw.url)) {
                onApiError?.invoke("decode", e.javaClass.simpleName, sanitizeApiPath(raw.url))
            }
            throw e
        } catch (e: IllegalArgumentException) {
            if (shouldReportApiError(raw.url)) {
                onApiError?.invoke("decode", e.javaClass.simpleName, sanitizeApiPath(raw.url))
            }
            throw e
        }
    }

    /** Adapts OkHttp's async `enqueue` to `suspend`; cancelling the coroutine cancels the call. */
    private suspend fun execute(req: Request): Raw = suspendCancellableCoroutine { cont ->
        val call = http.newCall(req)
        // Cancelling the coroutine cancels the OkHttp call, which then reaches onFailure; resuming
        // an already-cancelled continuation is ignored.
        cont.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                cont.resumeWithException(e)
            }

            override fun onResponse(call: Call, response: Response) {
                val raw = try {
                    // use closes the response even when reading the body throws.
                    response.use {
                        // A response without a body becomes an empty byte array rather than null.
                        Raw(it.code, it.body?.bytes() ?: ByteArray(0), it.header("ETag"), req.url)
                    }
                } catch (e: IOException) {
                    cont.resumeWithException(e)
                    // Returning here keeps the continuation from being resumed a second time.
                    return
                }
                cont.resume(raw)
            }
        })
    }

    private fun check(raw: Raw) {
        // The range is 200 through 299; any other status, including 3xx, is an error here.
        if (raw.status in 200 until 300) return
        if (shouldReportApiError(raw.url)) {
            onApiError?.invoke("http", raw.status.toString(), sanitizeApiPath(raw.url))
        }
        val s = raw.body.decodeToString()
        // If the error body is not the expected JSON shape, the raw text becomes the message and
        // the code is null.
        val body = runCatching { mirageJson.decodeFromString(ApiErrorBody.serializer(), s) }.getOrNull()
        throw if (body != null) {
            ApiError(raw.status, body.error.code, body.error.message)
        } else {
            ApiError(raw.status, null, s)
        }
    }

    /** Failures on the telemetry-events and devices endpoints are not reported. */
    private fun shouldReportApiError(url: HttpUrl): Boolean {
        // Dropping empty segments lets "/v1/devices/" match like "/v1/devices"; matching is exact,
        // so "/v1/devices/abc" is still reported.
        val segments = url.pathSegments.filter { it.isNotEmpty() }
        if (segments == listOf("v1", "telemetry", "events")) {
            return false
        }
        return segments != listOf("v1", "devices")
    }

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

    /** Status and undecoded body of `GET /v1/builds`; the caller owns interpreting them. */
    class Builds(val status: Int, val body: String)

    // The edit becomes a JsonObject first and goes out with the JsonObject serializer, so only the
    // fields toJson emits are sent.
    suspend fun editGathering(id: String, edit: GatheringEdit): Gathering =
        send("PATCH", url("v1", "gatherings", id), edit.toJson(), JsonObject.serializer(), Gathering.serializer())

    suspend fun resetGatheringLink(id: String): Gathering =
        post(url("v1", "gatherings", id, "link"), Gathering.serializer())

    suspend fun endGathering(id: String): Gathering =
        post(url("v1", "gatherings", id, "end"), Gathering.serializer())

    /** Deletes the gathering; the response body is ignored. */
    suspend fun deleteGathering(id: String) {
        /**
         * No decode step follows, so the result of perform is dropped.
         */
        perform(request("DELETE", url("v1", "gatherings", id)))
    }

    suspend fun uploadGatheringImage(id: String, jpeg: ByteArray): UploadResponse {
        // The JPEG bytes are the PUT body as they are, not wrapped in JSON.
        val req = request("PUT", url("v1", "gatherings", id, "uploads"), jpeg.toRequestBody(JPEG))
        return decode(UploadResponse.serializer(), perform(req))
    }

    // Starts a parse and returns a job record rather than a gathering; text, upload ids and mode
    // travel together in one LineupParseBody.
    suspend fun parseLineup(
        id: String,
        text: String,
        uploadIds: List<String>,
        mode: LineupMode,
    ): GatheringJob =
        send(
            "POST",
            url("v1", "gatherings", id, "lineup", "parse"),
            LineupParseBody(text, uploadIds, mode),
            LineupParseBody.serializer(),
            GatheringJob.serializer(),
        )

    suspend fun saveLineup(id: String, lineup: JsonObject, mode: LineupMode): Gathering =
        send(
            "PUT",
            url("v1", "gatherings", id, "lineup"),
            LineupBody(lineup, mode),
            LineupBody.serializer(),
            Gathering.serializer(),
        )

    suspend fun undoLineup(id: String): Gathering =
        post(url("v1", "gatherings", id, "lineup", "undo"), Gathering.serializer())

    // The path carries both the gathering id and stageId; position and radius go in the PlaceBody.
    suspend fun placeStage(
        id: String,
        stageId: String,
        lat: Double,
        lon: Double,
        radiusM: Double,
    ): Gathering =
        send(
            "PUT",
            url("v1", "gatherings", id, "stages", stageId, "place"),
            PlaceBody(lat, lon, radiusM),
            PlaceBody.serializer(),
            Gathering.serializer(),
        )

    suspend fun startCard(id: String): GatheringJob =
        post(url("v1", "gatherings", id, "card"), GatheringJob.serializer())

    /** Starts a map job; `upload_id` is sent as JSON null when [uploadId] is absent. */
    suspend fun startMap(id: String, uploadId: String?, controlPoints: List<ControlPoint>): GatheringJob {
        val body =
            buildJsonObject {
                // A null uploadId becomes an explicit JSON null, so the key is always present,
                // e.g. {"upload_id":null,"control_points":[...]}.
                put("upload_id", uploadId?.let { JsonPrimitive(it) } ?: JsonNull)
                // Control points are encoded with mirageJson into a JSON array; an empty list
                // gives [].
                put(
                    "control_points",
                    mirageJson.encodeToJsonElement(ListSerializer(ControlPoint.serializer()), controlPoints),
                )
            }
        return send("POST", url("v1", "gatherings", id, "map"), body, JsonObject.serializer(), GatheringJob.serializer())
    }

    // The optional etag is handed to fetch, and the result comes back wrapped in Fetched rather
    // than as a bare response.
    suspend fun jobs(id: String, etag: String?): Fetched<GatheringJobsResponse> =
        fetch(url("v1", "gatherings", id, "jobs"), etag, GatheringJobsResponse.serializer())

    suspend fun approveJob(id: String, jobId: String): Gathering =
        post(url("v1", "gatherings", id, "jobs", jobId, "approve"), Gathering.serializer())

    /**
     * `GET /v1/builds`, forced past any cache. No auth header is attached; only [clientHeaders]
     * ride along.
     */
    suspend fun builds(): Builds {
        // Built by hand instead of through request() so no bearer token is attached.
        val req =
            Request
                .Builder()
                .url(url("v1", "builds"))
                .header("Accept", "application/json")
                .cacheControl(CacheControl.FORCE_NETWORK)
                .apply { clientHeaders.applyTo(this) }
                .build()
        val raw = execute(req)
        // decodeToString reads the raw bytes as UTF-8 text.
        return Builds(raw.status, raw.body.decodeToString())
    }

    /**
     * Posts already-serialized telemetry events as one JSON body.
     * Returns true only for the service's `204 No Content`.
     */
    suspend fun sendTelemetryEvents(bodyJson: String): Boolean {
        // The caller's string is the body as it is, tagged application/json.
        val request = request("POST", url("v1", "telemetry", "events"), bodyJson.toRequestBody(JSON))
        val raw = execute(request)
        // The auth check runs on the raw result before the status test.
        checkAuthorized(request, raw)
        // Any other status, 200 included, gives false.
        return raw.status == 204
    }

    // Each segment goes through addPathSegment, which percent-encodes it, so an id containing "/"
    // stays one segment; url("v1", "gatherings", "g1") appends /v1/gatherings/g1 to base.
    private fun url(vararg segments: String): HttpUrl =
        base.newBuilder().apply { segments.forEach { addPathSegment(it) } }.build()

    /** Path segment for a read: `gatherings` for a gathering id, `festivals` otherwise. */
    private fun grounds(id: String): String = if (isGatheringId(id)) "gatherings" else "festivals"

    // Same shape as post, but request leaves a GET without a body.
    private suspend fun <T> get(url: HttpUrl, ser: KSerializer<T>): T {
        val req = request("GET", url)
        return decode(ser, perform(req))
    }

    /** POST with an empty body; [request] supplies an empty-but-present byte body for it. */
    private suspend fun <T> post(url: HttpUrl, ser: KSerializer<T>): T {
        // Because the method is POST, request supplies an empty byte body; OkHttp's builder
        // rejects a POST with a null body.
        val req = request("POST", url)
        return decode(ser, perform(req))
    }

    /**
     * Builds a request with the shared decoration: JSON `Accept`, the bearer token when present, and
     * [clientHeaders]. A non-GET request without a body gets an empty one.
     */
    private fun request(
        method: String,
        url: HttpUrl,
        body: RequestBody? = null,
    ): Request =
        Request
            .Builder()
            .url(url)
            .method(method, body ?: if (method == "GET") null else ByteArray(0).toRequestBody())
            .header("Accept", "application/json")
            .apply { token?.let { header("Authorization", "Bearer $it") } }
            .apply { clientHeaders.applyTo(this) }
            .build()

    @Serializable private data class CodeBody(val code: String)

    @Serializable
    private data class CreateGroupBody(val name: String, val requestId: String)

    @Serializable
    private data class DeviceBody(val platform: String, val fcmToken: String, val schedulePushes: Boolean)

    // Compiles only because TraceEvent is itself serializable.
    @Serializable
    private data class GatheringEventsBody(val membershipId: String, val events: List<TraceEvent>)

    // ----- request bodies serialized to JSON -----

    @Serializable
    private data class GoogleBody(
        val identityToken: String,
        val nonce: String,
        val name: String?,
    )

    /**
     * The level field is encoded through LevelSerializer, named on the property, rather than a
     * generated serializer.
     */
    @Serializable
    private data class LevelBody(@Serializable(with = LevelSerializer::class) val level: Level)

    /**
     * The lineup is an already-built JsonObject, so it is embedded as-is beside its mode.
     */
    @Serializable
    private data class LineupBody(val lineup: JsonObject, val mode: LineupMode)

    @Serializable
    private data class NameBody(val name: String)

    @Serializable
    private data class LineupParseBody(val text: String, val uploadIds: List<String>, val mode: LineupMode)

    /**
     * Both fields default to null, so either, both or neither may be given.
     */
    @Serializable
    private data class LookBody(val start: Boolean? = null, val sessionId: String? = null)
    /**
     * kotlinx.serialization uses property names as field names, so renaming lat, lon or radiusM
     * changes the encoded body.
     */
    @Serializable private data class PlaceBody(val lat: Double, val lon: Double, val radiusM: Double)
    /**
     * Wraps one id so it encodes as an object with a userId field rather than a bare string.
     */
    @Serializable private data class UserBody(val userId: String)
    /**
     * Because note defaults to null, kotlinx.serialization omits it from output unless the format
     * enables encodeDefaults.
     */
    @Serializable private data class ReportBody(val kind: ReportKind, val id: String, val reason: ReportReason, val note: String? = null)

    private companion object {
        /**
         * Media type attached to every JSON-encoded request body built in this class.
         */
        val JSON = "application/json".toMediaType()
        val JPEG = "image/jpeg".toMediaType()
    }
}
