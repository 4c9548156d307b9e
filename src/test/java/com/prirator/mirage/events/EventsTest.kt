package com.prirator.mirage.events

import android.Manifest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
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

/** Issue 12: gatherings ("events"), each job from MainActivity against the stand-in server. */
@RunWith(MirageTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1600dp")
class EventsTest {
    companion object {
        @BeforeClass @JvmStatic fun server() { TestServer.use() }
    }

    @get:Rule val rule = createEmptyComposeRule()

    private fun located() = shadowOf(App.application).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_BACKGROUND_LOCATION,
    )

    private fun open(link: String? = null, block: (ActivityScenario<MainActivity>) -> Unit) = App.launch(link).use {
        rule.settle(4000)
        try { block(it) } catch (e: Throwable) {
            println(Screen.tree(rule)); it.onActivity { a -> Screen.png(a, "events-fail") }; throw e
        }
    }

    private fun click(text: String) { rule.onAllNodesWithText(text).onFirst().performSemanticsAction(SemanticsActions.OnClick); rule.settle(1500) }

    @Test fun anEventIsMadeWithAPinACircleAPresetTimeAndACrew() {
        located()
        val me = App.signIn("Maker Mo")
        val (otherId, token) = Events.other("Crewmate Cy")
        val crew = App.await { App.services.api.createGroup("Dune Crew", UUID.randomUUID().toString()) }
        TestServer.call("POST", "/v1/groups/join", token, buildJsonObject { put("code", crew.code) })
        App.await { App.services.groups.refresh() }
        open { scenario ->
            click("Me")
            click("Add your own event")
            rule.onNodeWithText("Next").assertIsNotEnabled()
            scenario.onActivity { longPress(mapView(it)) }
            rule.settle()
            scenario.onActivity { Screen.png(it, "event-where") }
            click("Next")
            click("A few blocks")
            rule.settle(2000)
            scenario.onActivity { Screen.png(it, "event-area") }
            rule.onNodeWithText("Next").assertIsEnabled()
            click("Next")
            click("Tonight")
            click("Next")
            rule.onNode(hasSetTextAction()).performTextInput("Dune Night")
            rule.settle(500)
            rule.onNodeWithText("Dune Crew · 2").assertExists()
            rule.onAllNodesWithText("Invite").onLast().performClick(); rule.settle(500)
            click("Create")
            rule.settle(2000)
            scenario.onActivity { Screen.png(it, "event-made") }
            rule.onNodeWithText("Your event is ready").assertExists()
        }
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
        assertTrue(!m.on && m.until != null)
    }

    @Test fun theMakerRenamesResetsTheLinkAndRemovesAGuest() {
        located()
        App.signIn("Owner Olga")
        val (guestId, token) = Events.other("Guest Gil")
        val g = myEvent("Beach Day", token)
        openPage(g.code) { scenario ->
            click("Edit")
            rule.onAllNodes(hasSetTextAction()).onLast().performTextReplacement("Beach Night")
            rule.settle(500)
            click("Save name"); rule.settle(2000)
            assertEquals("Beach Night", gathering(g.id)!!.name)
            click("Reset link"); rule.settle(2000)
            assertTrue(gathering(g.id)!!.code != g.code)
            click("Remove guest")
            click("Remove"); rule.settle(2000)
            scenario.onActivity { Screen.png(it, "event-owner") }
        }
        assertEquals("removed", gathering(g.id)!!.memberships.single { it.userId == guestId }.endedBy)
    }

    @Test fun theMakerEndsAndDeletesTheEvent() {
        located()
        App.signIn("Owner Otto")
        val g = myEvent("Forest Walk")
        openPage(g.code) {
            click("End the event for good"); rule.settle(2000)
            assertTrue(gathering(g.id)!!.endedAt != null)
            click("Delete"); rule.settle(2000)
        }
        assertTrue(gathering(g.id) == null)
    }
}
