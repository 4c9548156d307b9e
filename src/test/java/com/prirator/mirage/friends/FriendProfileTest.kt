/*
 * Opens Bruno's profile from the friends list and checks what it shows and sends: distance text,
 * friend requests and levels, and the report and block dialogs. openBruno launches through
 * launchHere, clicks the single node containing "Bruno" and settles three seconds, so every test
 * block starts on the profile. Results are checked both on screen and in the server's stored
 * state.
 */
package com.prirator.mirage.friends

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import com.prirator.mirage.friends.Friends.body
import com.prirator.mirage.host.App
import com.prirator.mirage.host.MirageTestRunner
import com.prirator.mirage.host.Screen
import com.prirator.mirage.host.TestServer
import com.prirator.mirage.host.settle
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** A friend's profile: live direction, sharing, report and block. */
@RunWith(MirageTestRunner::class)
@Config(qualifiers = "w360dp-h2400dp")
class FriendProfileTest {
    companion object { @BeforeClass @JvmStatic fun server() { TestServer.use() } }

    @get:Rule val rule = createEmptyComposeRule()

    private fun openBruno(block: () -> Unit) = rule.launchHere {
        rule.onNodeWithText("Bruno", substring = true).performClick()
        rule.settle(3000)
        block()
    }

    @Test fun aFriendsProfileShowsDistanceAndBearing() {
        val bruno = Friends.users("Ada", "Bruno")
        // The fix is dated one minute back; Friends.distance matches texts such as "120 m" or "1.5
        // km".
        Friends.fix(bruno, 52.3015, 4.8975, agoMs = 60_000)
        openBruno {
            // Screen.tree renders the semantics tree as text, so the distance regex can search the
            // whole screen.
            rule.until { has("Bruno") && Friends.distance.containsMatchIn(Screen.tree(this)) }
            // After launchHere's simulated GPS fix, the app's location service must judge its user
            // to be on the grounds.
            assertTrue(App.services.location.isOnGrounds.value)
            // The screen tree is the assertion message, so a failure prints what was shown.
            assertTrue(Screen.tree(rule), Friends.distance.containsMatchIn(Screen.tree(rule)))
            assertFalse(rule.has("off the festival grounds") || rule.has("location is off"))
        }
    }

    @Test fun aRequestIsSentAcceptedAndALevelSet() {
        val bruno = Friends.users("Ada", "Bruno", befriend = false)
        val crew = TestServer.call("POST", "/v1/groups", bruno.otherToken, body { put("name", "Camp") })
        // With befriend = false, this shared crew is the only link between the two users.
        TestServer.call("POST", "/v1/groups/join", App.services.api.token, body { put("code", crew["code"]!!.jsonPrimitive.content) })
        Friends.fix(bruno, 52.3015, 4.8975)
        openBruno {
            rule.onNodeWithText("Add friend").performSemanticsAction(SemanticsActions.OnClick)
            rule.settle(2000)
            // The request runs from the app user (bruno.me) to Bruno.
            assertTrue(TestServer.server.read { s -> s.requests.any { it.from == bruno.me.id && it.to == bruno.otherId } })
            // Bruno sends a request back to the app user. The test expects this to make them
            // friends, shown by "Remove friend".
            TestServer.call("POST", "/v1/friend-requests", bruno.otherToken, body { put("user_id", bruno.me.id) })
            // A refresh off the main thread lets the app pick up the new friendship without
            // waiting for its own polling.
            App.await { App.services.friendships.refresh() }
            rule.settle(2000)
            rule.onNodeWithText("Remove friend").assertExists()
            rule.onNodeWithText("Core").performSemanticsAction(SemanticsActions.OnClick)
            rule.settle(2000)
            // personLevels maps the owner's id to a map of person id to level; the "Core" chip
            // must store "core".
            assertEquals("core", TestServer.server.read { s -> s.personLevels[bruno.me.id]?.get(bruno.otherId) })
        }
    }

    @Test fun reportNeedsAReasonAndReachesTheServerAndBlockHidesThePerson() {
        val bruno = Friends.users("Ada", "Bruno")
        Friends.fix(bruno, 52.3015, 4.8975)
        openBruno {
            rule.onNodeWithText("Report Bruno").performSemanticsAction(SemanticsActions.OnClick)
            rule.settle(1000)
            // Send stays disabled until a reason is picked.
            rule.onNodeWithText("Send").assertIsNotEnabled()
            rule.onNodeWithText("Spam or fake").performClick()
            rule.onNodeWithText("Send").performClick()
            rule.settle(2000)
            // The "Spam or fake" choice is stored as reason "spam", with the report's id set to
            // the reported user.
            assertTrue(TestServer.server.read { s -> s.reports.any { it.by == bruno.me.id && it.id == bruno.otherId && it.reason == "spam" } })
            rule.onNodeWithText("Block Bruno").performSemanticsAction(SemanticsActions.OnClick)
            rule.settle(1000)
            // The exact text "Block" is the dialog's confirm button, not the "Block Bruno" entry.
            rule.onNodeWithText("Block").performClick()
            rule.settle(3000)
            assertTrue(TestServer.server.read { s -> s.blocks[bruno.me.id]?.contains(bruno.otherId) == true })
            // No node anywhere may still contain "Bruno", neither on the profile nor in a list
            // row.
            rule.onNodeWithText("Bruno", substring = true).assertDoesNotExist()
        }
    }
}
