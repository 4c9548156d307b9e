package com.prirator.mirage.friends

import com.prirator.mirage.core.model.Me
import com.prirator.mirage.host.App
import com.prirator.mirage.host.TestServer
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The app's user and a second user outside the app, who share with each other at the seed festival. */
class Pair2(val me: Me, val otherId: String, val otherToken: String, val otherName: String)

object Friends {
    const val FEST = "mirage-fields"

    fun users(myName: String, otherName: String, befriend: Boolean = true): Pair2 {
        val me = App.signIn(myName)
        val (id, token) = TestServer.signIn("g-" + UUID.randomUUID(), otherName)
        if (befriend) TestServer.call("POST", "/v1/friendships", token, body { put("code", me.friendCode) })
        return Pair2(me, id, token, otherName)
    }

    /** One more user outside the app, a friend of [me]. */
    fun other(name: String, me: Me): Pair2 {
        val (id, token) = TestServer.signIn("g-" + UUID.randomUUID(), name)
        TestServer.call("POST", "/v1/friendships", token, body { put("code", me.friendCode) })
        return Pair2(me, id, token, name)
    }

    /** The other user's phone uploads one fix taken [agoMs] ago. */
    fun fix(p: Pair2, lat: Double, lon: Double, agoMs: Long = 0) = fix(p.otherToken, lat, lon, agoMs)

    fun fix(token: String?, lat: Double, lon: Double, agoMs: Long = 0) {
        val event = buildJsonObject {
            put("id", UUID.randomUUID().toString()); put("kind", "fix"); put("at", Instant.now().minusMillis(agoMs).toString())
            put("lat", lat); put("lon", lon); put("accuracy_m", 5.0)
        }
        TestServer.call("POST", "/v1/festivals/$FEST/events", token, buildJsonObject { put("events", buildJsonArray { add(event) }) })
    }

    fun body(b: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit): JsonObject = buildJsonObject(b)
}
