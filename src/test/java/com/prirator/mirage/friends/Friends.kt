package com.prirator.mirage.friends

import android.Manifest
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ActivityScenario
import com.prirator.mirage.MainActivity
import com.prirator.mirage.core.model.Me
import com.prirator.mirage.host.Screen
import com.prirator.mirage.host.settle
import org.robolectric.Shadows.shadowOf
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

    val distance = Regex("\\d+ m\\b|\\d+\\.\\d km")

    fun body(b: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit): JsonObject = buildJsonObject(b)
}

/** Grants location, starts the app and stands its user at the Dune Stage once [wait] shows. */
fun ComposeTestRule.launchHere(wait: String = "Bruno", link: String? = null, block: (ActivityScenario<MainActivity>) -> Unit) {
    shadowOf(App.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    Friends.fix(App.services.api.token, 52.3015, 4.9)
    App.launch(link).use { scenario ->
        settle(1000)
        until { onAllNodes(hasText(wait, substring = true)).fetchSemanticsNodes().isNotEmpty() }
        shadowOf(App.application.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 52.3015; longitude = 4.9; accuracy = 5f; time = System.currentTimeMillis()
        })
        settle(3000)
        block(scenario)
    }
}

/** Settles until [test] holds (a pull on the list on the way), printing the screen if it never does. */
fun ComposeTestRule.until(test: ComposeTestRule.() -> Boolean) {
    repeat(40) { i ->
        if (test()) return
        // What a pull on the list does.
        if (i == 10) App.await { App.services.groups.refresh(); App.services.friendships.refresh(); App.services.friends.poll() }
        settle(500); Thread.sleep(300)
    }
    println(Screen.tree(this))
}

fun ComposeTestRule.has(text: String) = onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
