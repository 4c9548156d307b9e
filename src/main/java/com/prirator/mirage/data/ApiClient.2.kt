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

import com.prirator.mirage.core.mirageJson
import com.prirator.mirage.core.model.AuthResponse
import com.prirator.mirage.core.model.Friendships
import com.prirator.mirage.core.model.Group
import com.prirator.mirage.core.model.GroupsResponse
import com.prirator.mirage.core.model.InvitePreview
import com.prirator.mirage.core.model.Level
import com.prirator.mirage.core.model.Me
import com.prirator.mirage.core.model.Member
import kotlinx.serialization.KSerializer
import kotlinx.serialization.encodeToString
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * baseUrl is parsed once when the client is built, and toHttpUrl throws on a malformed URL, so a
 * bad value fails at construction rather than on the first call.
 */
class ApiClient(
    val baseUrl: String = "https://app.example",
    private val clientHeaders: ClientHeaders = ClientHeaders.ofThisBuild(),
) {
    /**
     * A raw HTTP response: status, body bytes, the ETag header and the response [url].
     */
    private class Raw(val status: Int, val body: ByteArray, val etag: String?, val url: HttpUrl)

    /**
     * Session token for authed calls.
     */
    @Volatile
    var token: String? = null

    /**
     * Called when an authed call is rejected as unauthorized.
     */
    @Volatile
    var onUnauthorized: ((String) -> Unit)? = null

    /**
     * Optional listener that takes three strings; null means no listener is set.
     */
    @Volatile
    var onApiError: ((String, String, String) -> Unit)? = null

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

    private companion object {
        // Both media types are parsed once and shared by every request body built above.
        val JSON = "application/json".toMediaType()
        val JPEG = "image/jpeg".toMediaType()
    }
}
