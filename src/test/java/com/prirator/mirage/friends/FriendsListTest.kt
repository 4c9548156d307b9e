/*
 * Checks the friends list: what a row says for a friend sharing a position and for one sharing
 * only a zone, how a crew chip narrows the list, and where the pending-request count sits on the
 * add-friend button. row joins every Text entry of the merged node containing a name with "|", so
 * one string holds the name, stage and age for substring checks. Each test seeds users and fixes
 * on the server before launchHere starts the app.
 */
package com.prirator.mirage.friends

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.prirator.mirage.friends.Friends.body
import com.prirator.mirage.host.App
import com.prirator.mirage.host.MirageTestRunner
import com.prirator.mirage.host.Screen
import com.prirator.mirage.host.TestServer
import com.prirator.mirage.host.settle
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * Runs Robolectric in native graphics mode, so layout and drawing use the real rendering code.
 */
@RunWith(MirageTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FriendsListTest {
    companion object {
        @BeforeClass @JvmStatic fun server() { TestServer.use() }
    }

    @get:Rule val rule = createEmptyComposeRule()

    /**
     * fetchSemanticsNode fails if no node, or more than one node, contains the name.
     */
    private fun ComposeTestRule.row(name: String): String =
        onNodeWithText(name, substring = true).fetchSemanticsNode().config[SemanticsProperties.Text].joinToString("|")

    @Test fun aFriendsFixShowsWithItsStageAndAgeAndAZoneOnlyFriendShowsNoPosition() {
        val bruno = Friends.users("Ada", "Bruno")
        val carla = Friends.other("Carla", bruno.me)
        // Carla sets the app user to "acquaintances"; the test name treats that as sharing only
        // her zone.
        TestServer.call("PUT", "/v1/friendships/${bruno.me.id}/level", carla.otherToken, body { put("level", "acquaintances") })
        // The fix is dated 4 × 60 000 ms = 240 s back, so Bruno's row is expected to read "4 min".
        Friends.fix(bruno, 52.3015, 4.8975, agoMs = 4 * 60_000)
        Friends.fix(carla, 52.3012, 4.8972, agoMs = 60_000)
        rule.launchHere { scenario ->
            println(Screen.tree(rule))
            scenario.onActivity { Screen.png(it, "friends-list") }
            val b = rule.row("Bruno"); val c = rule.row("Carla")
            assertTrue(b, "Sun Stage" in b && "4 min" in b)
            // Carla's row must name the stage but match no distance pattern.
            assertTrue(c, "Sun Stage" in c && !Friends.distance.containsMatchIn(c))
        }
    }

    @Test fun aCrewChipNarrowsTheList() {
        val bruno = Friends.users("Ada", "Bruno", befriend = false)
        // Carla is a friend but not in the crew, while Bruno is only a crew member, so the chip
        // should drop Carla and keep Bruno.
        val carla = Friends.other("Carla", bruno.me)
        val crew = TestServer.call("POST", "/v1/groups", bruno.otherToken, body { put("name", "Dunes") })
        TestServer.call("POST", "/v1/groups/join", App.services.api.token, body { put("code", crew["code"]!!.jsonPrimitive.content) })
        Friends.fix(bruno, 52.3015, 4.8975); Friends.fix(carla, 52.3015, 4.9025)
        rule.launchHere {
            rule.onNodeWithText("Carla", substring = true).assertExists()
            rule.onNodeWithText("Dunes").performClick()
            rule.settle(2000)
            rule.onNodeWithText("Bruno", substring = true).assertExists()
            rule.onNodeWithText("Carla", substring = true).assertDoesNotExist()
        }
    }

    @Test fun aPendingRequestsCountSitsAtTheEndOfAddFriend() {
        val bruno = Friends.users("Ada", "Bruno", befriend = false)
        // Bruno's single request to the app user should show as "1 request".
        TestServer.call("POST", "/v1/friend-requests", bruno.otherToken, body { put("user_id", bruno.me.id) })
        rule.launchHere(wait = "Friends") {
            val button = hasContentDescription("Add friend, 1 request", substring = true)
            rule.until { onAllNodes(button).fetchSemanticsNodes().isNotEmpty() }
            // The unmerged tree keeps the label and the count pill as separate children with their
            // own bounds.
            val node = rule.onNode(button, useUnmergedTree = true).fetchSemanticsNode()
            val parts = node.children.map { it.boundsInRoot }
            // The label is centred; the count pill closes the button at its end.
            assertTrue("$parts in ${node.boundsInRoot}", parts.maxOf { it.right } > node.boundsInRoot.right - node.boundsInRoot.width / 10)
        }
    }
}
