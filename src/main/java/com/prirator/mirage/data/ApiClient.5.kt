/*
 * Wraps the API's gathering, lineup, map, job, build and telemetry endpoints in suspend functions
 * that build OkHttp requests and decode replies with kotlinx serializers. Most calls use request()
 * for the shared headers, then send, post or perform to run the request and decode to parse the
 * body. builds() builds its own request so the token is left off. The only mutable state is the
 * volatile token, read each time a request is built, so a change only affects later requests.
 */
package com.prirator.mirage.data

import com.prirator.mirage.core.isGatheringId
import com.prirator.mirage.core.mirageJson
import com.prirator.mirage.core.model.Gathering
import com.prirator.mirage.core.model.GatheringJob
import com.prirator.mirage.core.model.GatheringJobsResponse
import com.prirator.mirage.core.model.LineupMode
import com.prirator.mirage.core.model.UploadResponse
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import okhttp3.CacheControl
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Media types for the two body kinds sent: JSON text for telemetry and raw JPEG bytes for uploads.
 */
private val JSON = "application/json".toMediaType()
private val JPEG = "image/jpeg".toMediaType()

/**
 * HTTP client for the API - a thin HTTP layer with no app logic. Every path is resolved against
 * [base]. The optional auth token is attached as `Authorization: Bearer` only when present, and
 * every request carries the shared [ClientHeaders].
 */
class ApiClient(
    private val clientHeaders: ClientHeaders,
    /** Base URL that every endpoint path is appended to. */
    private val base: HttpUrl,
) {
    // Volatile so a token written on one thread is seen by requests built on another; null means
    // no Authorization header.
    @Volatile
    private var token: String? = null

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

    // What execute hands back: status code, body bytes, etag and URL.
    private class Raw(
        val status: Int,
        val body: ByteArray,
        val etag: String?,
        val url: HttpUrl,
    )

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
}
