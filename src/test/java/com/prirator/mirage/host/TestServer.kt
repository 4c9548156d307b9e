package com.prirator.mirage.host

import com.prirator.mirage.stub.StubServer
import java.io.File
import java.nio.file.Files
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The stand-in server for the app's tests, started once per test JVM on a free port of 127.0.0.1;
 * the app is pointed at it through the `mirage.server` setting that data/ApiClient reads.
 */
object TestServer {
    val server: StubServer by lazy {
        val seed = File(System.getProperty("mirage.server.seed") ?: "stubs/server/seed")
        val data = Files.createTempDirectory("mirage-server").toFile()
        StubServer(0, data, seed).also {
            it.start()
            System.setProperty("mirage.server", it.baseUrl)
        }
    }

    /** Points the app at the server; call before the application is created (a @BeforeClass). */
    fun use(): StubServer = server

    private val http = OkHttpClient()

    /** An ID token as the sign-in stand-in makes it: unsigned, its claims naming the account. */
    fun idToken(sub: String, name: String, nonce: String? = null): String {
        val claims = buildJsonObject {
            put("sub", sub); put("email", "$sub@example.com"); put("name", name)
            if (nonce != null) put("nonce", nonce)
        }
        val b64 = Base64.getUrlEncoder().withoutPadding()
        return b64.encodeToString("{}".toByteArray()) + "." + b64.encodeToString(claims.toString().toByteArray()) + "."
    }

    /** Signs a second user in from outside the app; returns (user id, bearer token). */
    fun signIn(sub: String, name: String): Pair<String, String> {
        val body = buildJsonObject { put("identity_token", idToken(sub, name)); put("name", name) }
        val answer = call("POST", "/v1/auth/google", null, body)
        return answer["user"]!!.jsonObject["id"]!!.jsonPrimitive.content to answer["token"]!!.jsonPrimitive.content
    }

    /** One JSON call to the server as another user's phone would make it. */
    fun call(method: String, path: String, token: String?, body: JsonObject? = null): JsonObject {
        val request = Request.Builder().url(server.baseUrl + path)
            .method(method, body?.toString()?.toRequestBody("application/json".toMediaType()))
            .apply { if (token != null) header("Authorization", "Bearer $token") }
            .build()
        http.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            check(response.isSuccessful) { "$method $path: ${response.code} $text" }
            return if (text.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(text).jsonObject
        }
    }
}
