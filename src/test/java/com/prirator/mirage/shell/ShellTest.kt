/*
 * Drives the app's main shell under Robolectric against the shared TestServer. Each test signs a
 * user in through App and, all but one, grants location. It may then create other users,
 * friendships, groups, events or saved sets through TestServer.call with those users' tokens. Next
 * it launches the activity, sometimes with a link URL, and checks on-screen text, a started intent
 * or App.services state. withBuilds rewrites the seed's builds document for the length of one
 * block.
 */
package com.prirator.mirage.shell

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import com.prirator.mirage.host.App
import com.prirator.mirage.host.MirageTestRunner
import com.prirator.mirage.host.Screen
import com.prirator.mirage.host.TestServer
import com.prirator.mirage.host.settle
import java.io.File
import java.time.Duration
import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(MirageTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShellTest {
    companion object {
        /**
         * Readies the shared server once for the whole class.
         */
        @BeforeClass @JvmStatic fun server() { TestServer.use() }
        /**
         * The festival id used in the server paths and share links below.
         */
        const val FESTIVAL = "mirage-fields"
    }

    @get:Rule val rule = createEmptyComposeRule()


    /**
     * Grants the fine, coarse and background location permissions. Only the no-location test
     * leaves this out.
     */
    private fun located() = shadowOf(App.application).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_BACKGROUND_LOCATION,
    )

    private fun tab(name: String) = rule.onNode(hasText(name) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))

    /**
     * Signs a further user in on the server. The random o- id makes each call a different user,
     * and callers destructure the returned pair into id and token.
     */
    private fun other(name: String) = TestServer.signIn("o-" + UUID.randomUUID(), name)

    /** Runs [block] with the server's builds document set to [json], then puts the seed's back. */
    private fun withBuilds(json: String, block: () -> Unit) {
        // Edits the seed folder's file in place. The old text is read first so it can be written
        // back.
        val file = File(TestServer.server.seedDir, "builds.json")
        val seed = file.readText()
        file.writeText(json)
        // The finally restores the seed text even if the block throws, so later tests see the
        // original builds document.
        try { block() } finally { file.writeText(seed) }
    }

    @Test fun switchingTabsShowsEachView() {
        located()
        val me = App.signIn("Tabitha")
        // Each tab is recognised by something only its view shows: Now and next, the user's name,
        // the Center on me button, and the crew-link hint.
        App.launch().use { scenario ->
            rule.settle(5000)
            tab("Schedule").performClick(); rule.settle()
            rule.onNodeWithText("Now and next").assertExists()
            tab("Me").performClick(); rule.settle()
            rule.onNodeWithText(me.name!!).assertExists()
            tab("Map").performClick(); rule.settle()
            rule.onNode(hasContentDescription("Center on me")).assertExists()
            tab("Friends").performClick(); rule.settle()
            rule.onNodeWithText("Ask a friend for the crew link, or scan their QR code.").assertExists()
        }
    }

    @Test fun aFacePileOpensThePeopleGoing() {
        located()
        val me = App.signIn("Pia")
        val (_, token) = other("Goer Gus")
        // Gus uses Pia's friend code to become her friend, then marks himself going to the
        // festival, so Pia's schedule counts one friend going.
        TestServer.call("POST", "/v1/friendships", token, buildJsonObject { put("code", me.friendCode) })
        TestServer.call("PUT", "/v1/me/festivals/$FESTIVAL", token, buildJsonObject {})
        App.launch().use {
            rule.settle(5000)
            tab("Schedule").performClick(); rule.settle()
            rule.onAllNodes(hasContentDescription("Choose festival")).onFirst().performClick(); rule.settle()
            // The face pile reads 1 going, and tapping it lists the people, Gus among them.
            rule.onNodeWithText("1 going").performClick(); rule.settle()
            rule.onAllNodesWithText("Goer Gus").onFirst().assertExists()
        }
    }

    /** An always-on event that [host] makes in a 300 m circle around the point. */
    private fun alwaysOnEvent(host: String, name: String, lat: Double, lon: Double): JsonObject {
        val (_, token) = other(host)
        // The area is a circle given by a center and radius_m.
        val area = buildJsonObject {
            put("circle", buildJsonObject {
                put("center", buildJsonObject { put("lat", lat); put("lon", lon) }); put("radius_m", 300)
            })
        }
        // Callers read code and id from the server's reply returned here.
        return TestServer.call("POST", "/v1/gatherings", token, buildJsonObject {
            put("request_id", UUID.randomUUID().toString()); put("name", name); put("always_on", true); put("area", area)
        })
    }

    /** An always-on event on the festival's grounds that the app's user has joined. */
    private fun picnic(): JsonObject {
        val event = alwaysOnEvent("Host Hal", "Dune Picnic", 52.3, 4.9)
        // Joins with the event's code through the app's own services, waiting in App.await for the
        // join to finish.
        App.await { App.services.gatherings.join(event.str("code")) }
        return event
    }

    @Test fun atAnotherRunningGroundTheBarSwitchesToIt() {
        located()
        App.signIn("Elsa")
        val event = picnic()
        App.launch().use {
            rule.settle()
            // Robolectric's shadow LocationManager lets the test push location fixes to the app.
            val locations = shadowOf(App.application.getSystemService(LocationManager::class.java))
            // Each fix is about 11 m north and 14 m east of the picnic center at 52.3, 4.9, some
            // 18 m off, well inside its 300 m circle. Two fixes are sent, each after 6 s of
            // main-looper time and 1 s of real time.
            for (step in 0..1) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
                Thread.sleep(1000)
                locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                    latitude = 52.3001; longitude = 4.9002; accuracy = 10f
                    // The fix is stamped with the current wall and elapsed clocks, so it reads as
                    // fresh when sent.
                    time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                })
                rule.settle(500)
            }
            tab("Schedule").performClick(); rule.settle()
            // The prompt names the event the user is standing in, and tapping it switches the
            // shown pack.
            rule.onNodeWithText("You're at Dune Picnic").performClick(); rule.settle()
            // The shown pack's festival id then equals the event's id, because events are shown
            // through packs just as festivals are.
            assertEquals(event.str("id"), App.services.packs.shown.value.festival?.id)
        }
    }

    @Test fun anOpenStageCardHoldsTheFestivalOnScreen() {
        located()
        App.signIn("Holger")
        val event = picnic()
        App.launch().use {
            rule.settle(5000)
            tab("Map").performClick(); rule.settle()
            // Writes a SetReminder target for set s-102 straight into the opened-push state, which
            // brings up that set's stage card.
            App.services.push.opened.value = com.prirator.mirage.push.PushTarget.SetReminder(FESTIVAL, "s-102")
            rule.settle()
            rule.onNodeWithText("The big open-air stage.").assertExists()
            // Switching the shown pack to the event keeps the card and the festival's Schedule
            // tab. Only closing the card lets the event's tab appear.
            App.services.packs.choose(event.str("id")); rule.settle()
            rule.onNodeWithText("The big open-air stage.").assertExists()
            tab("Schedule").assertExists()
            rule.onNode(hasContentDescription("Close")).performClick(); rule.settle()
            tab("Event").assertExists()
        }
    }

    @Test fun aNewerBuildShowsTheBannerUntilClosed() {
        located()
        App.signIn("Bernard")
        // The whole builds document is replaced, so this one has only the android entry. Version
        // 1.0.2 and build 480 make the banner line Mirage 1.0.2 (480).
        withBuilds("""{"android": {"build": 480, "version": "1.0.2", "url": "https://app-links.example/mirage.apk"}}""") {
            App.launch().use { scenario ->
                rule.settle(5000)
                rule.onNodeWithText("Update available").assertExists()
                rule.onNodeWithText("Mirage 1.0.2 (480)").assertExists()
                rule.onNode(hasContentDescription("Close")).performClick(); rule.settle(1000)
                rule.onNodeWithText("Update available").assertDoesNotExist()
            }
        }
    }

    @Test fun aHigherRequiredBuildShowsTheGate() {
        located()
        App.signIn("Gaia")
        val url = "https://app-links.example/mirage-480.apk"
        // This document has only the required-update entry. Its message is shown on the gate, and
        // its url is what Update opens.
        withBuilds("""{"update": {"android_sideload": {"required_build": 480, "url": "$url", "message": "Mirage 480 is out."}}}""") {
            App.launch().use { scenario ->
                rule.settle(5000)
                scenario.onActivity { Screen.png(it, "required-update") }
                rule.onNodeWithText("Update Mirage").assertExists()
                rule.onNodeWithText("Mirage 480 is out.").assertExists()
                rule.onNodeWithText("Update").performClick(); rule.settle(500)
                // Robolectric records the intent the Update tap started, and its data must be the
                // sideload url.
                val opened = shadowOf(App.application).nextStartedActivity
                assertEquals(url, opened?.dataString)
            }
        }
    }

    @Test fun withoutLocationTheFixOpensOnceAndTheBandReopensIt() {
        // There is no located() call here, so no location permission is granted.
        App.signIn("Lorenzo")
        App.launch().use { scenario ->
            rule.settle(5000)
            assertTrue(App.services.locationFixShown.value)
            // Closing the fix screen leaves the Friends can't see you band, whose Fix button opens
            // the screen again.
            rule.onNodeWithText("Close").performClick(); rule.settle()
            rule.onNodeWithText("Friends can't see you").assertExists()
            rule.onNodeWithText("Fix").performClick(); rule.settle()
            rule.onNodeWithText("Close").assertExists()
        }
    }

    @Test fun aCrewLinkOpensItsInvite() {
        located()
        App.signIn("Cressida")
        val (_, token) = other("Crew Owner")
        // Another user makes the crew, so the app's user reaches it only through the link's code.
        val group = TestServer.call("POST", "/v1/groups", token, buildJsonObject { put("name", "Dune Crew") })
        App.launch("https://app-links.example/g/" + group.str("code")).use {
            rule.settle(5000)
            // A substring match is used because the crew name may sit inside a longer text.
            rule.onAllNodesWithText("Dune Crew", substring = true).onFirst().assertExists()
        }
    }

    @Test fun aFriendLinkOpensAddFriend() {
        located()
        App.signIn("Felix")
        val (id, _) = other("Frieda")
        // The friend code is read straight from the server's user record, since no reply carries
        // it.
        val code = TestServer.server.read { it.users[id]!!.friendCode }
        // A /u/ link on the second link host also leads to Add friend.
        App.launch("https://legacy-links.example/u/$code").use {
            rule.settle(5000)
            rule.onNodeWithText("Add Frieda").assertExists()
        }
    }

    @Test fun anEventLinkOpensTheEvent() {
        located()
        App.signIn("Evander")
        // Hana makes this event at 52.37, 4.89, and the app's user has not joined it. The /e/ link
        // opens it by its code.
        val event = alwaysOnEvent("Host Hana", "Canal Picnic", 52.37, 4.89)
        App.launch("https://app-links.example/e/" + event.str("code")).use {
            rule.settle(5000)
            rule.onAllNodesWithText("Canal Picnic", substring = true).onFirst().assertExists()
            rule.onNodeWithText("Made by Host Hana").assertExists()
        }
    }

    @Test fun aSetLinkOpensTheSet() {
        located()
        App.signIn("Selma")
        // A set link holds the festival id and then the set id. s-102 is the seed's set by Kiri &
        // the Dunes.
        App.launch("https://share.example/f/$FESTIVAL/set/s-102").use { scenario ->
            rule.settle(6000)
            scenario.onActivity { Screen.png(it, "set-link") }
            rule.onAllNodesWithText("Kiri & the Dunes").onFirst().assertExists()
        }
    }

    @Test fun aDayLinkOpensTheSharedDay() {
        located()
        App.signIn("Dagny")
        val (_, token) = other("Sharer Sam")
        // Sam saves set s-103. The reply's share_token goes into the day link after the festival
        // and day ids.
        val saved = TestServer.call("POST", "/v1/festivals/$FESTIVAL/saved-sets", token, buildJsonObject {
            put("changes", buildJsonArray { add(buildJsonObject { put("set_id", "s-103"); put("saved", true) }) })
        })
        App.launch("https://share.example/f/$FESTIVAL/day/day-1/" + saved.str("share_token")).use { scenario ->
            rule.settle(6000)
            scenario.onActivity { Screen.png(it, "day-link") }
            rule.onAllNodesWithText("Sharer Sam", substring = true).onFirst().assertExists()
            // The shared day shows the sharer's name and the saved set, Sable Echo.
            rule.onAllNodesWithText("Sable Echo").onFirst().assertExists()
        }
    }

    @Test fun goingToTheBackgroundAndBack() {
        located()
        App.signIn("Bastian")
        App.launch().use { scenario ->
            rule.settle(3000)
            assertTrue(App.services.isActive.value)
            // CREATED puts the activity in the background. After 2 s of looper time isActive must
            // be false, and it must be true again 2 s after RESUMED.
            scenario.moveToState(Lifecycle.State.CREATED)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            assertFalse(App.services.isActive.value)
            scenario.moveToState(Lifecycle.State.RESUMED)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            assertTrue(App.services.isActive.value)
        }
    }

    /**
     * Gives the text of the JSON primitive under key. getValue throws NoSuchElementException when
     * the key is missing, so a reply without it fails the test right there.
     */
    private fun JsonObject.str(key: String) = getValue(key).jsonPrimitive.content
}
