/*
 * Drives MainActivity through gathering flows under Robolectric, with native graphics on a tall
 * screen, against TestServer. Other users are signed in on the server and act through its HTTP
 * calls, while the app's user acts through Compose semantics and map touches. Results are checked
 * both on screen and in the server state, read back mostly after the scenario closes. The job
 * delay property is set once before any test.
 */
package com.prirator.mirage.events

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.prirator.mirage.onboarding.Onboarding
import android.os.Bundle
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.click as touchClick
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performTouchInput
import com.google.firebase.messaging.RemoteMessage
import com.prirator.mirage.push.MirageMessagingService
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.maps.MapView
import org.robolectric.Robolectric
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.prirator.mirage.core.model.AreaInput
import com.prirator.mirage.core.model.Coordinate
import com.prirator.mirage.core.model.CreateGatheringBody
import com.prirator.mirage.core.model.Gathering
import com.prirator.mirage.core.model.GatheringInvite
import com.prirator.mirage.core.model.LineupMode
import com.prirator.mirage.events.Events.longPress
import com.prirator.mirage.events.Events.mapView
import com.prirator.mirage.events.Events.str
import androidx.test.core.app.ActivityScenario
import com.prirator.mirage.MainActivity
import com.prirator.mirage.host.App
import com.prirator.mirage.host.MirageTestRunner
import com.prirator.mirage.host.Screen
import com.prirator.mirage.host.TestServer
import com.prirator.mirage.host.settle
import java.util.UUID
import kotlinx.serialization.json.buildJsonObject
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

/** Gatherings ("events"), each job from MainActivity against the stand-in server. */
@RunWith(MirageTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1600dp")
class EventsTest {
    companion object {
        /**
         * The property is set ahead of TestServer.use; the paste, card and map tests still wait 17
         * s each, as the app polls jobs every 15 s.
         */
        @BeforeClass @JvmStatic fun server() { System.setProperty("mirage.server.job_ms", "300"); TestServer.use() }
    }

    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Grants fine, coarse and background location to the application, so no permission request
     * interrupts the flows.
     */
    private fun located() = shadowOf(App.application).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_BACKGROUND_LOCATION,
    )

    /**
     * On any failure it prints the whole semantics tree and saves a screenshot before rethrowing;
     * use closes the scenario either way.
     */
    private fun open(link: String? = null, block: (ActivityScenario<MainActivity>) -> Unit) = App.launch(link).use {
        rule.settle(4000)
        try { block(it) } catch (e: Throwable) {
            println(rule.onAllNodes(isRoot()).printToString(Int.MAX_VALUE)); it.onActivity { a -> Screen.png(a, "events-fail") }; throw e
        }
    }

    /**
     * Goes through the semantics OnClick action rather than a touch, so the first matching node
     * acts even when something is drawn over it, unlike touch below.
     */
    private fun click(text: String) { rule.onAllNodesWithText(text).onFirst().performSemanticsAction(SemanticsActions.OnClick); rule.settle(1500) }
    /** A finger on the centre of [text]: whatever is drawn over it there (a tab bar) takes the tap. */
    private fun touch(text: String) { rule.onAllNodesWithText(text).onFirst().performTouchInput { touchClick() }; rule.settle(1500) }

    @Test fun anEventIsMadeWithAPinACircleAPresetTimeAndACrew() {
        located()
        val me = App.signIn("Maker Mo")
        val (otherId, token) = Events.other("Crewmate Cy")
        // The other user joins the app user's new group by its code, and the refresh lets the app
        // see two members, shown later as "Dune Crew · 2".
        val crew = App.await { App.services.api.createGroup("Dune Crew", UUID.randomUUID().toString()) }
        TestServer.call("POST", "/v1/groups/join", token, buildJsonObject { put("code", crew.code) })
        App.await { App.services.groups.refresh() }
        open { scenario ->
            click("Me")
            click("Add your own event")
            // Next stays disabled until a pin is set; the long press holds the finger 800 ms on
            // the main looper before lifting.
            rule.onNodeWithText("Next").assertIsNotEnabled()
            scenario.onActivity { longPress(mapView(it)) }
            rule.settle()
            touch("Next")
            click("A few blocks")
            rule.settle(2000)
            // After a circle size is picked and the map settles, the area step allows going on.
            rule.onNodeWithText("Next").assertIsEnabled()
            touch("Next")
            click("Tonight")
            touch("Next")
            // The name step has a single text field, so the first node with a text action is the
            // name.
            rule.onNode(hasSetTextAction()).performTextInput("Dune Night")
            rule.settle(500)
            rule.onNodeWithText("Dune Crew · 2").assertExists()
            rule.onAllNodesWithText("Invite").onLast().performClick(); rule.settle(500)
            touch("Create")
            rule.settle(2000)
            scenario.onActivity { Screen.png(it, "event-made") }
            rule.onNodeWithText("Your event is ready").assertExists()
            touch("Done")
            rule.onAllNodesWithText("Your event is ready").assertCountEquals(0)
            rule.onAllNodesWithText("Dune Night").onFirst().assertExists()
        }
        // Read after the scenario closes: the app user owns exactly one gathering, with an end
        // time from the Tonight preset and the crewmate as its only invitee.
        val made = TestServer.server.read { s -> s.gatherings.values.single { it.ownerId == me.id } }
        assertEquals("Dune Night", made.name)
        assertTrue(!made.alwaysOn && made.endsAt != null)
        assertEquals(listOf(otherId), made.invitations.map { it.userId })
    }

    /** An always-on event of the app's user at the seed grounds, with [guest] (a token) joined by its link. */
    private fun myEvent(name: String, guest: String? = null): Gathering {
        val g = App.await { App.services.gatherings.create(CreateGatheringBody(UUID.randomUUID().toString(), name,
            AreaInput.Circle(Coordinate(52.37, 4.89), 300.0), true, invite = GatheringInvite(emptyList(), emptyList()))) }
        if (guest != null) TestServer.call("POST", "/v1/gatherings/join", guest, buildJsonObject { put("code", g.code) })
        return g
    }

    /** Opens the event's link, joins (the maker too: the page sits in the Event tab, the Schedule tab's place) and shows it. */
    private fun openPage(code: String, block: (ActivityScenario<MainActivity>) -> Unit) = open("https://app-links.example/e/$code") {
        click("Join"); rule.settle(2000)
        click("Event"); rule.settle(2000)
        block(it)
    }

    /**
     * The server's current record for the id, or null once the gathering is deleted.
     */
    private fun gathering(id: String) = TestServer.server.read { it.gatherings[id] }

    @Test fun aLinkJoinsTheEventAndTheUserShowsAsAGuest() {
        located()
        val me = App.signIn("Guest Gus")
        val (_, token) = Events.other("Host Hana")
        val event = Events.make(token, "Canal Picnic")
        openPage(event.str("code")) { scenario ->
            scenario.onActivity { Screen.png(it, "event-joined") }
            rule.onNodeWithText("Guests").assertExists()
            rule.onNodeWithText("Guest Gus").assertExists()
            rule.onNodeWithText("Made it").assertExists()
        }
        // The server must hold an open entry for the app user, so the join reached it.
        assertTrue(gathering(event.str("id"))!!.open(me.id) != null)
    }

    @Test fun theSwitchTurnsOffUntilATime() {
        located()
        val me = App.signIn("Switch Sven")
        val (_, token) = Events.other("Host Ines")
        val event = Events.make(token, "Roof Garden")
        openPage(event.str("code")) {
            click("Change")
            click("Off for tonight")
            rule.settle(2000)
            rule.onNodeWithText("You're off until", substring = true).assertExists()
        }
        val m = gathering(event.str("id"))!!.open(me.id)!!
        // Off for tonight is stored as not on, with an until time.
        assertTrue(!m.on && m.until != null)
    }

    @Test fun theMakerRenamesResetsTheLinkAndRemovesAGuest() {
        located()
        App.signIn("Owner Olga")
        val (guestId, token) = Events.other("Guest Gil")
        val g = myEvent("Beach Day", token)
        openPage(g.code) {
            click("Edit")
            // The name editor is taken as the last node with a text action on the page.
            rule.onAllNodes(hasSetTextAction()).onLast().performTextReplacement("Beach Night")
            rule.settle(500)
            click("Save name"); rule.settle(2000)
            assertEquals("Beach Night", gathering(g.id)!!.name)
            click("Reset link"); rule.settle(2000)
            // Resetting must change the code the guest joined with.
            assertTrue(gathering(g.id)!!.code != g.code)
            click("Remove guest")
            click("Remove"); rule.settle(2000)
        }
        // The guest's membership stays on record, ended with "removed".
        assertEquals("removed", gathering(g.id)!!.memberships.single { it.userId == guestId }.endedBy)
    }

    @Test fun theMakerEndsAndDeletesTheEvent() {
        located()
        App.signIn("Owner Otto")
        val g = myEvent("Forest Walk")
        openPage(g.code) {
            click("End the event for good"); rule.settle(2000)
            // Ending sets endedAt but keeps the record; Delete then removes it, so gathering
            // returns null.
            assertTrue(gathering(g.id)!!.endedAt != null)
            click("Delete"); rule.settle(2000)
        }
        assertTrue(gathering(g.id) == null)
    }

    @Test fun aDrawnAreaUncheckedOrTooSmallCantGoOn() {
        located()
        App.signIn("Drawer Dee")
        open { scenario ->
            click("Me"); click("Add your own event")
            scenario.onActivity { longPress(mapView(it)) }
            rule.settle(); click("Next")
            click("Draw it")
            rule.onNodeWithText("Next").assertIsNotEnabled()
            // Pinched right in, a loop a finger draws spans a few metres.
            lateinit var map: MapView
            scenario.onActivity { a -> map = mapView(a); map.getMapAsync { it.animateCamera(CameraUpdateFactory.newLatLngZoom(it.cameraPosition.target!!, 24.0)) } }
            rule.settle(500)
            // The map's window position plus half its size gives its centre in root coordinates
            // for the touch input.
            val at = IntArray(2).also { map.getLocationInWindow(it) }
            val c = Offset(at[0] + map.width / 2f, at[1] + map.height / 2f)
            rule.onAllNodes(isRoot()).onFirst().performTouchInput {
                down(c)
                // k runs 0 to 24 in steps of 15 degrees, 25 points with the last equal to the
                // first, so the finger traces a closed circle of radius 40 px.
                for (k in 0..24) moveTo(c + Offset(40f * cos(k * PI / 12).toFloat(), 40f * sin(k * PI / 12).toFloat()))
                up()
            }
            rule.settle(2000)
            // The closed loop is checked and rejected as too small, so Next stays disabled.
            rule.onNodeWithText("The area is too small.", substring = true).assertExists()
            rule.onNodeWithText("Next").assertIsNotEnabled()
        }
    }

    @Test fun anEventChangedPushRefreshesThePage() {
        located()
        App.signIn("Pushed Pia")
        val (_, token) = Events.other("Host Hal")
        val event = Events.make(token, "Harbor Jam")
        openPage(event.str("code")) {
            // The host renames the event on the server, but without a push the page keeps the old
            // name, checked by the zero count.
            TestServer.call("PATCH", "/v1/gatherings/" + event.str("id"), token, buildJsonObject { put("name", "Harbor Rave") })
            rule.settle(2000)
            rule.onAllNodesWithText("Harbor Rave", substring = true).assertCountEquals(0)
            // Delivers a gathering_changed data message straight to the messaging service, after
            // which the new name is expected on screen.
            Robolectric.setupService(MirageMessagingService::class.java).onMessageReceived(RemoteMessage(Bundle().apply {
                putString("type", "gathering_changed"); putString("gathering_id", event.str("id"))
            }))
            rule.settle(3000)
            rule.onAllNodesWithText("Harbor Rave", substring = true).onFirst().assertExists()
        }
    }

    /**
     * Replaces the lineup with one day dated today in the gathering's own time zone, one stage
     * st1, and one act starting an hour from now and ending an hour later.
     */
    private fun lineup(id: String, token: String) = TestServer.call("PUT", "/v1/gatherings/$id/lineup", token, Json.parseToJsonElement("""
        {"mode": "replace", "lineup": {"days": [{"id": "d1", "label": "Today", "date": "${LocalDate.now(ZoneId.of(gathering(id)!!.timeZone))}"}],
         "stages": [{"id": "st1", "name": "Dune Stage", "order": 0}],
         "acts": [{"id": "a1", "name": "Sunset Trio", "stage_id": "st1", "day_id": "d1",
                   "starts_at": "${Instant.now().plusSeconds(3600)}", "ends_at": "${Instant.now().plusSeconds(7200)}"}]}}
    """).jsonObject)

    @Test fun theEventsLineupShowsInItsScheduleTab() {
        located()
        App.signIn("Lineup Lou")
        val (_, token) = Events.other("Host Hugo")
        val event = Events.make(token, "Dune Fest")
        lineup(event.str("id"), token)
        // Places st1 at the same point as the centre of the event's circle.
        TestServer.call("PUT", "/v1/gatherings/${event.str("id")}/stages/st1/place", token, buildJsonObject { put("lat", 52.37); put("lon", 4.89) })
        openPage(event.str("code")) { scenario ->
            scenario.onActivity { Screen.png(it, "event-schedule") }
            rule.onAllNodesWithText("Sunset Trio", substring = true).onFirst().assertExists()
        }
    }

    @Test fun aFirstPastedLineupIsReadIntoADraftSavedThenUndone() {
        located()
        App.signIn("Owner Pam")
        val g = myEvent("Garden Party")
        openPage(g.code) {
            click("Paste the lineup")
            // Three lines: a stage heading, then two acts with time ranges.
            rule.onAllNodes(hasSetTextAction()).onLast().performTextInput("Garden Stage\n20:00-21:00 Sunset Trio\n21:00-22:30 Night Owls")
            rule.settle(500)
            click("Read the lineup"); rule.settle(17_000) // the job is polled every 15 s
            click("See the draft")
            rule.onAllNodesWithText("Night Owls", substring = true).onFirst().assertExists()
            click("Save the lineup"); rule.settle(2000)
            // Both pasted acts reached the server on save.
            assertEquals(2, gathering(g.id)!!.lineup!!["acts"]!!.jsonArray.size)
            // The page has moved into its lineup list; the editor stays open on its confirmation.
            rule.onNodeWithText("Saved to the event.").assertExists()
            click("Undo"); rule.settle(2000)
            rule.onNodeWithText("The lineup is back as it was.").assertExists()
        }
        // Undo restores the lineup from before the save, which had no acts.
        assertTrue(gathering(g.id)!!.lineup?.get("acts")?.jsonArray.isNullOrEmpty())
    }

    @Test fun aPasteAddedToASavedLineupKeepsItsDayAndStage() {
        located()
        App.signIn("Owner Pia")
        val g = myEvent("Pier Night")
        // The seeded day is dated with the event start's local date in the gathering's time zone.
        val date = gathering(g.id)!!.let { Instant.ofEpochMilli(it.startsAt).atZone(ZoneId.of(it.timeZone)).toLocalDate() }
        // Saved directly through the app's services, so the page opens on an existing lineup.
        App.await { App.services.gatherings.saveLineup(g.id, Json.parseToJsonElement("""
            {"days": [{"id": "d1", "label": "Thursday", "date": "$date"}], "stages": [{"id": "st1", "name": "Pier Stage", "order": 0}],
             "acts": [{"id": "a1", "name": "Velvet Harbour", "stage_id": "st1", "day_id": "d1"}]}""").jsonObject, LineupMode.replace) }
        openPage(g.code) {
            click("Paste the lineup")
            click("Add to it")
            rule.onAllNodes(hasSetTextAction()).onLast().performTextInput("Pier Stage\n22:15-23:30 Moss Parade")
            rule.settle(500)
            click("Read the lineup"); rule.settle(17_000) // the job is polled every 15 s
            click("See the draft")
            click("Save the lineup"); rule.settle(2000)
            rule.onNodeWithText("Saved to the event.").assertExists()
        }
        // The pasted act must reuse the saved day d1 and stage st1, with no new day or stage
        // added.
        val lineup = gathering(g.id)!!.lineup!!
        assertEquals(listOf("d1"), lineup["days"]!!.jsonArray.map { it.jsonObject.str("id") })
        assertEquals(listOf("st1"), lineup["stages"]!!.jsonArray.map { it.jsonObject.str("id") })
        assertEquals(listOf("d1", "st1"), lineup["acts"]!!.jsonArray.map { it.jsonObject }.single { it.str("name") == "Moss Parade" }
            .let { listOf(it.str("day_id"), it.str("stage_id")) })
    }

    @Test fun aStageIsPlacedOnTheMap() {
        located()
        val me = App.signIn("Owner Stan")
        val g = myEvent("Stage Night")
        // The app user's own token, found by its user id in the server's token map, lets lineup
        // act as the owner.
        val token = TestServer.server.read { s -> s.tokens.entries.first { it.value == me.id }.key }
        lineup(g.id, token)
        openPage(g.code) { scenario ->
            click("Place the stages")
            click("Place Dune Stage")
            // A tap at the map's centre sets the stage's place; the check below allows 0.003
            // degrees around the grounds.
            scenario.onActivity { a -> val m = mapView(a); Events.tap(m, m.width / 2f, m.height / 2f) }
            rule.settle(500)
            click("Save"); rule.settle(2000)
        }
        val placed = gathering(g.id)!!.placed["st1"]!!
        assertEquals(52.37, placed.lat, 0.003); assertEquals(4.89, placed.lon, 0.003)
    }

    @Test fun aDescriptionYieldsCardArt() {
        located()
        App.signIn("Owner Cara")
        val g = myEvent("Lantern Walk")
        openPage(g.code) {
            click("Describe it and add pictures")
            rule.onAllNodes(hasSetTextAction()).onLast().performTextInput("Paper lanterns along the canal at dusk.")
            rule.settle(500)
            click("Make the card"); rule.settle(17_000)
            click("Use this card"); rule.settle(2000)
            rule.onNodeWithText("Added to the event.").assertExists()
        }
        val made = gathering(g.id)!!
        // The description is kept verbatim, and the card's title comes from the event's name.
        assertEquals("Paper lanterns along the canal at dusk.", made.description)
        assertEquals("Lantern Walk", made.card!!["title"]!!.jsonPrimitive.content)
    }

    @Test fun aMapPictureIsAlignedWithThreeSpotsAndApproved() {
        located()
        App.signIn("Owner Mads")
        val g = myEvent("Mapped Fair")
        openPage(g.code) { scenario ->
            click("Add a map")
            click("Pick your map")
            scenario.onActivity {
                val picker = shadowOf(it).nextStartedActivityForResult
                // Answers the picker the app started with a PNG file from Onboarding.png(null) as
                // the chosen image.
                shadowOf(it).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(Onboarding.png(null))))
            }
            rule.settle(4000)
            lateinit var map: MapView
            scenario.onActivity { map = mapView(it) }
            val at = IntArray(2).also { map.getLocationInWindow(it) }
            // The picture (300 × 200, shown whole in its 200 dp box) sits just above the real map.
            val picture = Offset(at[0] + map.width / 2f, at[1] - 116f)
            // Three spots, two above centre and one below; each is tapped on the picture, then at
            // half that offset from the map's centre, pairing each picture point with a map point.
            for ((dx, dy) in listOf(-80f to -60f, 80f to -60f, 0f to 60f)) {
                rule.onAllNodes(isRoot()).onLast().performTouchInput { touchClick(picture + Offset(dx, dy)) }
                rule.settle(500)
                scenario.onActivity { Events.tap(map, map.width / 2f + dx / 2, map.height / 2f + dy / 2) }
                rule.settle(500)
            }
            click("Make the map"); rule.settle(17_000)
            click("Use this map"); rule.settle(2000)
        }
        // Approval leaves an affine transform on the gathering's map.
        assertTrue(gathering(g.id)!!.map!!["affine"] != null)
    }
}
