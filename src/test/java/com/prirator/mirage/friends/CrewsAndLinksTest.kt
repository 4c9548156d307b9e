/*
 * Drives the crew and link flows end to end against the test server. Each test seeds users through
 * Friends.users with befriend = false, so only a link or a crew connects the two. It then starts
 * the app through launchHere and checks the outcome in the server's stored state with
 * TestServer.server.read. When a test passes a link, launchHere starts MainActivity with a VIEW
 * intent, and the wait text is the sheet's button, so the block runs only once the link has been
 * handled. Each click is followed by settle, which advances the Compose clock in 100 ms steps
 * while background calls post back.
 */
package com.prirator.mirage.friends

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.prirator.mirage.friends.Friends.body
import com.prirator.mirage.host.App
import com.prirator.mirage.host.MirageTestRunner
import com.prirator.mirage.host.TestServer
import com.prirator.mirage.host.settle
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Adding a friend by link, and crews: create and share, join by link, rename and leave. */
@RunWith(MirageTestRunner::class)
@Config(qualifiers = "w360dp-h2400dp")
class CrewsAndLinksTest {
    /**
     * TestServer.use() runs once before all of the class's tests, so every test talks to the same
     * server. Friends.users signs in new accounts with random subjects each time, so earlier rows
     * stay but belong to other users.
     */
    companion object { @BeforeClass @JvmStatic fun server() { TestServer.use() } }

    /**
     * The empty rule launches nothing itself: launchHere starts MainActivity through
     * ActivityScenario, and the rule finds that activity's Compose hierarchy.
     */
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun aFriendLinkOpensTheAddFriendSheetAndAdds() {
        val bruno = Friends.users("Ada", "Bruno", befriend = false)
        // Reads Bruno's friend code straight from server state; the !! fails the test if his user
        // row is missing.
        val code = TestServer.server.read { s -> s.users[bruno.otherId]!!.friendCode }
        rule.launchHere(wait = "Add Bruno", link = "https://legacy-links.example/u/$code") {
            rule.onNodeWithText("Add Bruno").performClick()
            rule.settle(2000)
            // A friendship's two ids may sit in either order, so both sides are compared as sets.
            assertTrue(TestServer.server.read { s -> s.friendships.any { setOf(it.a, it.b) == setOf(bruno.me.id, bruno.otherId) } })
        }
    }

    @Test fun aCrewIsCreatedWithItsLinkAndQrAndJoinedFromTheLink() {
        val bruno = Friends.users("Ada", "Bruno", befriend = false)
        rule.launchHere(wait = "New crew") {
            // Invokes the node's click action directly rather than a touch gesture at its bounds.
            rule.onNodeWithText("New crew").performSemanticsAction(SemanticsActions.OnClick)
            rule.settle(1000)
            // hasSetTextAction must match exactly one node, the crew name field, or the text input
            // fails.
            rule.onNode(hasSetTextAction()).performTextInput("Dunes")
            rule.onNodeWithText("Create crew").performClick()
            rule.settle(2000)
            rule.onNodeWithContentDescription("QR code").assertExists()
            // The share link is read from the first Text entry of the single node whose text
            // contains "/g/".
            val link = rule.onNodeWithText("/g/", substring = true).fetchSemanticsNode().config[SemanticsProperties.Text].first().text
            // Bruno joins through the API with the part after the last slash, e.g. a link ending
            // "/g/abc" sends code "abc".
            TestServer.call("POST", "/v1/groups/join", bruno.otherToken, body { put("code", link.substringAfterLast("/")) })
            rule.onNodeWithText("Done").performClick()
            // Bruno has uploaded no fix in this test, so the test expects him to count as "1
            // person not here". until never fails by itself, so the next click is what fails if
            // the count never shows.
            rule.until { onAllNodesWithContentDescription("1 person not here").fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithContentDescription("1 person not here").performClick()
            rule.settle(1000)
            rule.onNodeWithText("Bruno", substring = true).assertExists()
        }
    }

    @Test fun aCrewLinkJoinsTheCrew() {
        val bruno = Friends.users("Ada", "Bruno", befriend = false)
        val crew = TestServer.call("POST", "/v1/groups", bruno.otherToken, body { put("name", "Oasis") })
        rule.launchHere(wait = "Join crew", link = "https://legacy-links.example/g/${crew["code"]!!.jsonPrimitive.content}") {
            rule.onNodeWithText("Join crew").performClick()
            rule.settle(2000)
            // Pair2.me is the app's own user, so this checks that the app user is now a key of the
            // crew's levels.
            assertTrue(TestServer.server.read { s -> s.groups.values.any { it.name == "Oasis" && bruno.me.id in it.levels } })
        }
    }

    @Test fun theCrewScreenRenamesAndLeaves() {
        val bruno = Friends.users("Ada", "Bruno", befriend = false)
        val crew = TestServer.call("POST", "/v1/groups", bruno.otherToken, body { put("name", "Camp") })
        // The app's own session token joins Bruno's crew, so the crew is already there when the
        // app starts.
        TestServer.call("POST", "/v1/groups/join", App.services.api.token, body { put("code", crew["code"]!!.jsonPrimitive.content) })
        // launchHere's default wait is "Bruno", so the block starts once his row shows; this fix
        // gives him a position.
        Friends.fix(bruno, 52.3015, 4.8975)
        rule.launchHere {
            rule.onNodeWithText("Bruno", substring = true).performClick()
            rule.settle(3000)
            rule.onNodeWithText("Camp").performSemanticsAction(SemanticsActions.OnClick)
            rule.settle(2000)
            rule.onNodeWithContentDescription("More").performClick()
            rule.settle(1000)
            rule.onNodeWithText("Rename").performClick()
            rule.settle(500)
            // Clearing first leaves only "Dunes" in the field, whatever it was filled with.
            rule.onNode(hasSetTextAction()).performTextClearance()
            rule.onNode(hasSetTextAction()).performTextInput("Dunes")
            rule.onNodeWithText("Save").performClick()
            rule.settle(2000)
            val id = crew["id"]!!.jsonPrimitive.content
            assertEquals("Dunes", TestServer.server.read { s -> s.groups[id]!!.name })
            rule.onNodeWithContentDescription("More").performClick()
            rule.settle(1000)
            rule.onNodeWithText("Leave Crew").performClick()
            rule.settle(500)
            // onNodeWithText matches whole text by default, so "Leave" hits the confirm button and
            // not "Leave Crew".
            rule.onNodeWithText("Leave").performClick()
            rule.settle(2000)
            // The !! requires the crew to still exist after the app user leaves, with Bruno still
            // in it.
            assertTrue(TestServer.server.read { s -> bruno.me.id !in s.groups[id]!!.levels })
        }
    }
}
