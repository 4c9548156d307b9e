/*
 * Exercises the festivals list and the Schedule tab end to end. Each test signs in a user and may
 * first change the server's seed festival, or add friends and saved sets through direct API calls.
 * It then launches MainActivity and drives the screens by their text. open is the common entry: it
 * waits for startup, closes any dialog and, on failure, prints the semantics tree and a
 * screenshot. Server work takes real time, so checks after an action go through until. seedEdited
 * edits the server's festival list in place and returns an undo, which tests call in finally so
 * later tests see the original seed.
 */
package com.prirator.mirage.schedule

import android.Manifest
import android.app.NotificationManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.lifecycle.Lifecycle
import java.time.Duration
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.prirator.mirage.MainActivity
import com.prirator.mirage.core.logic.FestivalLinks
import com.prirator.mirage.core.model.Me
import android.content.Intent
import com.prirator.mirage.host.App
import com.prirator.mirage.host.MirageTestRunner
import com.prirator.mirage.host.Screen
import com.prirator.mirage.host.TestServer
import com.prirator.mirage.host.settle
import com.prirator.mirage.push.AlertChannel
import com.prirator.mirage.push.MirageMessagingService
import com.prirator.mirage.push.PushService
import com.google.firebase.messaging.RemoteMessage
import org.robolectric.Robolectric
import kotlinx.serialization.json.jsonArray
import com.prirator.mirage.push.postAlert
import com.prirator.mirage.stub.SeedFestival
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The festivals list and the Schedule tab, driven through MainActivity against the stand-in server. */
@RunWith(MirageTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h2400dp") // tall enough that the lists compose every row
class ScheduleJobsTest {
    companion object {
        @BeforeClass @JvmStatic fun server() { TestServer.use() }
        /**
         * Id of the seed festival. The server keys saved sets by "userId|FEST".
         */
        const val FEST = "mirage-fields"
    }

    @get:Rule val rule = createEmptyComposeRule()

    private fun signIn(): Me {
        // All three location permissions are granted before sign-in, so no location step stands in
        // the way of the schedule.
        shadowOf(App.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        return App.signIn("Ada")
    }

    private fun open(link: String? = null, block: (ActivityScenario<MainActivity>) -> Unit) = App.launch(link).use {
        // The 6000 ms settle covers startup work. The catch dumps the screen and rethrows, so the
        // test still fails.
        rule.settle(6000)
        if (shows("Close")) click("Close")
        try { block(it) } catch (e: Throwable) {
            println(Screen.tree(rule)); it.onActivity { a -> Screen.png(a, "schedule-fail") }; throw e
        }
    }

    /**
     * Taps the first match and settles 1500 ms after it.
     */
    private fun click(text: String) { rule.onAllNodesWithText(text).onFirst().performClick(); rule.settle(1500) }
    /** Lets the app run until [done] holds (a call to the server takes real time). */
    private fun until(done: () -> Boolean): Boolean { repeat(40) { if (done()) return true; rule.settle(500) }; return done() }
    /**
     * Substring match, so shows("1 going") also matches longer text containing it.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** A friend of [me] signed in from their own phone: (id, token). */
    private fun friendOf(me: Me, name: String): Pair<String, String> {
        // A fresh random account signs in, then posts me's friend code to become a friend. The
        // (id, token) pair from TestServer.signIn is returned.
        val friend = TestServer.signIn("g-" + UUID.randomUUID(), name)
        TestServer.call("POST", "/v1/friendships", friend.second, buildJsonObject { put("code", me.friendCode) })
        return friend
    }

    /**
     * Posts one change per set id, each marked saved, for the user owning token. The response is
     * returned so callers can read its share_token.
     */
    private fun saveOnServer(token: String, vararg setIds: String) = TestServer.call("POST", "/v1/festivals/$FEST/saved-sets", token,
        buildJsonObject { put("changes", JsonArray(setIds.map { buildJsonObject { put("set_id", it); put("saved", true) } })) })

    /**
     * Reads the server's store directly under "uid|FEST". A user with no entry gives an empty
     * list, not null.
     */
    private fun savedOnServer(uid: String): List<String> = TestServer.server.read { it.saved["$uid|$FEST"]?.setIds?.toList() ?: emptyList() }

    /**
     * Opens the Schedule tab, then one of its parts by label.
     */
    private fun schedulePart(part: String) { click("Schedule"); click(part) }

    /**
     * Puts the seed festival, with [edit] applied to its JSON text, on the server as [id] (beside
     * the seed festival, or in its place when [id] is its own); the returned call undoes it.
     */
    private fun seedEdited(id: String, edit: (String) -> String): () -> Unit {
        // The cast lets the server's seed list be edited in place.
        val festivals = TestServer.server.seed.festivals as MutableList<SeedFestival>
        val original = festivals.first { it.id == FEST }
        // The edit works on the original's JSON text, so plain replacements can rename ids, shift
        // days or drop objects. The result must still parse as a JSON object.
        val edited = SeedFestival(id, Json.parseToJsonElement(edit(original.raw.toString())).jsonObject)
        // For FEST the original is replaced; for any other id the copy is added beside it.
        TestServer.server.read { if (id == FEST) festivals.remove(original); festivals.add(edited) }
        // Undo removes the copy, and puts the original back at index 0 only when that removal
        // succeeded and id is FEST. A second call finds nothing to remove and changes nothing.
        return { TestServer.server.read { if (festivals.remove(edited) && id == FEST) festivals.add(0, original); Unit } }
    }

    @Test fun festivalsListShowsTheSeedFestivalAndGoingReachesTheServer() {
        // An upcoming copy of the seed festival, three days on, to mark going.
        val undo = seedEdited("mirage-later") { it.replace("\"$FEST\"", "\"mirage-later\"").replace("Mirage Fields", "Mirage Later")
            .replace(Regex("@(\\d)d")) { m -> "@${m.groupValues[1].toInt() + 3}d" } }
        try {
            val me = signIn()
            val friend = friendOf(me, "Bo")
            // The friend marks going to the later festival, so its row can show "1 going" once the
            // counts arrive.
            TestServer.call("PUT", "/v1/me/festivals/mirage-later", friend.second, buildJsonObject {})
            open {
                schedulePart("Lineup")
                click("Mirage Fields")
                assertTrue(shows("LIVE NOW")); assertTrue(shows("UPCOMING")); assertTrue(shows("Mirage Later"))
                assertTrue(until { shows("1 going") })
                click("I'm going")
                // Going is stored per user and festival; a non-null goingAt means the app's call
                // landed.
                assertTrue(until { TestServer.server.read { it.going[me.id]?.get("mirage-later")?.goingAt != null } })
                assertTrue(shows("Going ✓"))
            }
        } finally { undo() }
    }

    @Test fun aFailedPackAssetOffersRetryAndThePackOpens() {
        // The server's festival names an image it doesn't have, until the test puts it back.
        val undo = seedEdited(FEST) { it.replace("media:artist-4.png", "media:gone.png") }
        // The swapped image name makes the pack download fail. undo() mid-test restores it, so the
        // undo() in finally finds nothing left to do.
        try {
            signIn()
            open {
                click("Schedule")
                click("Browse festivals")
                assertTrue(shows("Couldn't download")); assertTrue(shows("Try again"))
                // The server puts the image back in a new revision; the retry downloads the pack and it opens.
                undo()
                click("Try again")
                // packs.pairs gains FEST once the retried download finishes.
                assertTrue(until { App.services.packs.pairs.value.containsKey(FEST) })
                click("Mirage Fields")
                // Each poll clicks Lineup while the set is not yet shown, then looks again.
                assertTrue(until { if (!shows("The Saltflats")) click("Lineup"); shows("The Saltflats") })
            }
        } finally { undo() }
    }

    @Test fun nowShowsEachStage() {
        signIn()
        open {
            schedulePart("Now")
            assertTrue(shows("Now and next")); assertTrue(shows("STAGES"))
            assertTrue(listOf("Sun Stage", "Dune Stage", "Moon Tent").any(::shows)) // which stages have a set now or next goes by the hour
        }
    }

    /**
     * The Saltflats must vanish under the Talks filter and be absent on Day 2, while Vesper Lane
     * shows on Day 2.
     */
    @Test fun lineupByDayTimeAndStageWithAKindFilter() {
        signIn()
        open {
            schedulePart("Lineup")
            assertTrue(shows("The Saltflats")); assertTrue(shows("Sun Stage"))
            click("By time")
            assertTrue(shows("Stories from the desert"))
            click("Talks")
            assertTrue(shows("Stories from the desert")); assertTrue(!shows("The Saltflats"))
            click("Talks")
            click("Day 2")
            assertTrue(shows("Vesper Lane")); assertTrue(!shows("The Saltflats"))
        }
    }

    @Test fun savingASetReachesTheServerShowsInMySetsAndNudgesNotifications() {
        val me = signIn()
        // Notifications are turned off on the NotificationManager's shadow, so saving a set leads
        // to the notifications-off notice.
        shadowOf(App.application.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        open { scenario ->
            schedulePart("Lineup")
            rule.onAllNodesWithContentDescription("Save").onFirst().performClick()
            assertTrue(until { savedOnServer(me.id) == listOf("s-101") })
            assertTrue(until { shows("Notifications are off") })
            click("My sets")
            assertTrue(shows("The Saltflats"))
            // Sharing the day sends its link with the server's share token.
            click("Share Day 1")
            // The share token is read from the server's saved entry, which exists once the save
            // has landed.
            val token = TestServer.server.read { it.saved["${me.id}|$FEST"]!!.shareToken }
            // Sharing starts a chooser. The send intent is its EXTRA_INTENT, and that intent's
            // text must hold the day-1 link with this token.
            scenario.onActivity { a ->
                val send = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
                assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("https://${FestivalLinks.HOST}/f/$FEST/day/day-1/$token"))
            }
        }
    }

    /**
     * The friend's save goes straight to the server. The Friends part must show that set and a
     * node described with the friend's name.
     */
    @Test fun aFriendsSavedSetShowsInFriendsSets() {
        val me = signIn()
        val friend = friendOf(me, "Cleo")
        saveOnServer(friend.second, "s-103")
        open {
            schedulePart("Friends")
            assertTrue(shows("Sable Echo"))
            assertTrue(rule.onAllNodesWithContentDescription("Cleo", substring = true).fetchSemanticsNodes().isNotEmpty())
        }
    }

    /**
     * Before any input, an empty search must not show "No matches". Each replacement swaps the
     * whole query: sable finds an artist, yoga a set, moon a stage, and zzzq nothing.
     */
    @Test fun searchFindsAnArtistASetAndAStage() {
        signIn()
        open {
            schedulePart("Lineup")
            rule.onNodeWithContentDescription("Search").performClick(); rule.settle(1500)
            assertTrue(!shows("No matches"))
            val field = rule.onNode(androidx.compose.ui.test.hasSetTextAction())
            field.performTextInput("sable"); rule.settle(1500)
            assertTrue(shows("Sable Echo"))
            field.performTextReplacement("yoga"); rule.settle(1500)
            assertTrue(shows("Sunset yoga"))
            field.performTextReplacement("moon"); rule.settle(1500)
            assertTrue(shows("Moon Tent"))
            field.performTextReplacement("zzzq"); rule.settle(1500)
            assertTrue(shows("No matches"))
        }
    }

    /**
     * Sunset yoga opens a set page with its "Friends there now" section. Sable Echo's set opens
     * the artist page instead, listing that artist's sets.
     */
    @Test fun aSetPageAndAnArtistPageOpen() {
        signIn()
        open {
            schedulePart("Lineup")
            click("Sunset yoga")
            assertTrue(shows("Friends there now"))
            click("Schedule")
            // A set of one artist opens as that artist's page, with their sets.
            click("Sable Echo")
            assertTrue(shows("Slow-building desert rock.")); assertTrue(shows("Sets at Mirage Fields"))
        }
    }

    @Test fun aSharedDayLinkOpensAndSaveAllSaves() {
        val me = signIn()
        val friend = friendOf(me, "Dara")
        // The friend's save response carries the share token that the day-1 link needs.
        val token = saveOnServer(friend.second, "s-101", "s-103")["share_token"]!!.jsonPrimitive.content
        open("https://${FestivalLinks.HOST}/f/$FEST/day/day-1/$token") {
            assertTrue(shows("Dara"))
            click("Save all")
            // The result of until is not asserted; the assertEquals after it fails if the two sets
            // never arrive.
            until { savedOnServer(me.id).size == 2 }
            assertEquals(setOf("s-101", "s-103"), savedOnServer(me.id).toSet())
            assertTrue(shows("All saved"))
        }
    }

    @Test fun aSetLinkOpensItsSet() {
        signIn()
        // A set link opens that set's page directly after startup.
        open("https://${FestivalLinks.HOST}/f/$FEST/set/s-106") {
            assertTrue(shows("Sunset yoga")); assertTrue(shows("Friends there now"))
        }
    }

    /** Posts an alert as the app does and opens the app by tapping it. */
    private fun tapAlert(data: Map<String, String>, block: () -> Unit) {
        // Adds a title and an empty body to the payload and posts it on the Sets channel. The
        // latest notification's PendingIntent yields the intent a tap would send.
        postAlert(App.application, data + mapOf("title" to "Mirage", "body" to ""), AlertChannel.Sets)
        val nm = App.application.getSystemService(NotificationManager::class.java)
        val tap = shadowOf(shadowOf(nm).allNotifications.last().contentIntent).savedIntent
        // MainActivity is launched with the tap's intent, outside open, so no startup dialog is
        // closed first.
        ActivityScenario.launch<MainActivity>(tap).use { scenario ->
            rule.settle(6000)
            try { block() } catch (e: Throwable) {
                println(Screen.tree(rule)); scenario.onActivity { a -> Screen.png(a, "schedule-fail") }; throw e
            }
        }
    }

    @Test fun aReminderTapOpensItsSetsStage() {
        signIn()
        // A set on a placed stage opens that stage on the map (ReminderTap.Stage).
        tapAlert(PushService.reminderData(FEST, "s-107", "Hollow Palms starts in 15 min", "~3 min walk")) {
            assertTrue(shows("Moon Tent"))
        }
    }

    @Test fun aSavedSetChangedTapOpensTheSet() {
        signIn()
        // A saved_set_changed payload with a festival and a set id must open that set's page.
        tapAlert(mapOf("type" to "saved_set_changed", "festival_id" to FEST, "set_id" to "s-106")) {
            assertTrue(shows("Sunset yoga")); assertTrue(shows("Friends there now"))
        }
    }

    private fun foreground(scenario: ActivityScenario<MainActivity>) {
        // Going to CREATED and back to RESUMED, idling the main looper 2 s each way, takes the app
        // out of and back into the foreground. The final settle gives the refresh that follows
        // time to finish.
        scenario.moveToState(Lifecycle.State.CREATED); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        scenario.moveToState(Lifecycle.State.RESUMED); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        rule.settle(3000)
    }

    /**
     * Every "52.N" in the coordinates becomes "53.N", a degree north. Media references point at
     * FEST's folder, so the copy reuses the seed festival's images.
     */
    @Test fun onTheGroundsOfAnotherLiveFestivalTheScheduleOffersItAndShowsIt() {
        // A second live festival a degree further north, its images those of the seed festival.
        val undo = seedEdited("mirage-north") { it.replace("\"$FEST\"", "\"mirage-north\"").replace("Mirage Fields", "Mirage North")
            .replace(Regex("52\\.(\\d)"), "53.$1").replace("\"media:", "\"media:../$FEST/") }
        try {
            signIn()
            // Going there keeps its pack, whose grounds the app then tracks.
            TestServer.call("PUT", "/v1/me/festivals/mirage-north", App.services.api.token, buildJsonObject {})
            open {
                assertTrue(until { App.services.packs.pairs.value.containsKey("mirage-north") })
                // The fix at 53.3, 4.9 is stamped with the current wall clock and elapsed
                // realtime. The app must then recognise that it is on the grounds of Mirage North.
                shadowOf(App.application.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                    latitude = 53.3; longitude = 4.9; accuracy = 5f; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                })
                click("Schedule")
                assertTrue(until { shows("You're at Mirage North") })
                click("Show")
                // packs.shown switching to mirage-north shows that "Show" changed the festival the
                // schedule displays.
                assertTrue(until { App.services.packs.shown.value.pair?.pack?.id == "mirage-north" })
                schedulePart("Lineup")
                assertTrue(shows("Mirage North")); assertTrue(shows("The Saltflats"))
            }
        } finally { undo() }
    }

    /**
     * The edit comes after the lineup has loaded, so only the foreground refresh can bring in the
     * new title. The old title must then be gone.
     */
    @Test fun aSetChangedOnTheServerShowsAfterTheForegroundRefresh() {
        signIn()
        open { scenario ->
            schedulePart("Lineup")
            assertTrue(shows("Sunset yoga"))
            val undo = seedEdited(FEST) { it.replace("Sunset yoga", "Sunrise yoga") }
            try {
                foreground(scenario)
                assertTrue(until { shows("Sunrise yoga") }); assertTrue(!shows("Sunset yoga"))
            } finally { undo() }
        }
    }

    @Test fun aScheduleChangedPushBringsTheChangedSet() {
        signIn()
        open {
            schedulePart("Lineup")
            val undo = seedEdited(FEST) { it.replace("Sunset yoga", "Sunset stretch") }
            try {
                // After the edit, the festival's current pack_rev and schedule_rev are read from
                // the server and sent in a schedule_changed push.
                val row = TestServer.call("GET", "/v1/festivals", App.services.api.token)["festivals"]!!.jsonArray
                    .map { it.jsonObject }.first { it["id"]!!.jsonPrimitive.content == FEST }
                val push = RemoteMessage.Builder("mirage").setData(mapOf("type" to "schedule_changed", "festival_id" to FEST,
                    "pack_rev" to row["pack_rev"]!!.jsonPrimitive.content, "schedule_rev" to row["schedule_rev"]!!.jsonPrimitive.content)).build()
                // Robolectric builds the messaging service; the push is handed to it directly, not
                // delivered through Firebase.
                val service = Robolectric.setupService(MirageMessagingService::class.java)
                App.await { service.onMessageReceived(push) } // on a worker thread, as Firebase calls it
                assertTrue(until { shows("Sunset stretch") })
            } finally { undo() }
        }
    }

    /**
     * Tapping the first Save twice saves s-101 and then s-102, and My sets shows a one-hour gap
     * between them.
     */
    @Test fun mySetsShowTheGapBetweenSetsAndASavedSetTheServerRemoved() {
        val me = signIn()
        open { scenario ->
            schedulePart("Lineup")
            repeat(2) { rule.onAllNodesWithContentDescription("Save").onFirst().performClick(); rule.settle(1500) }
            assertTrue(until { savedOnServer(me.id).toSet() == setOf("s-101", "s-102") })
            click("My sets")
            assertTrue(shows("Next set in 1 h"))
            // The regex deletes the flat JSON object whose id is s-101, together with its trailing
            // comma. The server's schedule drops the set while the user's saved entry keeps it, so
            // after the refresh My sets reports it as off the schedule.
            val undo = seedEdited(FEST) { it.replace(Regex("\\{[^{}]*\"id\":\"s-101\"[^{}]*\\},"), "") }
            try {
                foreground(scenario)
                assertTrue(until { shows("The Saltflats is off the schedule.") })
            } finally { undo() }
        }
    }
}
