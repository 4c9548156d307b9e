package com.prirator.mirage.friends

import android.Manifest
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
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
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(MirageTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FriendsListTest {
    companion object {
        @BeforeClass @JvmStatic fun server() { TestServer.use() }
        val distance = Regex("\\d+ m\\b|\\d+\\.\\d km")
    }

    @get:Rule val rule = createEmptyComposeRule()

    /** Grants location and stands the app's user at the Dune Stage. */
    private fun launchHere(wait: String = "Bruno", block: (androidx.test.core.app.ActivityScenario<com.prirator.mirage.MainActivity>) -> Unit) {
        shadowOf(App.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        Friends.fix(App.services.api.token, 52.3015, 4.9)
        App.launch().use { scenario ->
            rule.settle(1000)
            rule.until { onAllNodes(hasText(wait, substring = true)).fetchSemanticsNodes().isNotEmpty() }
            val lm = App.application.getSystemService(LocationManager::class.java)
            shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 52.3015; longitude = 4.9; accuracy = 5f; time = System.currentTimeMillis()
            })
            rule.settle(3000)
            println("coordinate ${App.services.location.coordinate.value} here ${App.services.friends.here.value} grounds ${App.services.location.isOnGrounds.value}")
            block(scenario)
        }
    }

    private fun ComposeTestRule.until(test: ComposeTestRule.() -> Boolean) {
        repeat(40) { i ->
            if (test()) return
            // What a pull on the list does.
            if (i == 10) App.await { App.services.groups.refresh(); App.services.friendships.refresh(); App.services.friends.poll() }
            settle(500); Thread.sleep(300)
        }
        println(Screen.tree(this))
    }

    private fun ComposeTestRule.row(name: String): String =
        onNodeWithText(name, substring = true).fetchSemanticsNode().config[SemanticsProperties.Text].joinToString("|")

    @Test fun aFriendsFixShowsWithItsStageAndAgeAndAZoneOnlyFriendShowsNoPosition() {
        val bruno = Friends.users("Ada", "Bruno")
        val carla = Friends.other("Carla", bruno.me)
        TestServer.call("PUT", "/v1/friendships/${bruno.me.id}/level", carla.otherToken, body { put("level", "acquaintances") })
        Friends.fix(bruno, 52.3015, 4.8975, agoMs = 4 * 60_000)
        Friends.fix(carla, 52.3012, 4.8972, agoMs = 60_000)
        launchHere { scenario ->
            println(Screen.tree(rule))
            scenario.onActivity { Screen.png(it, "friends-list") }
            val b = rule.row("Bruno"); val c = rule.row("Carla")
            assertTrue(b, "Sun Stage" in b && "4 min" in b)
            assertTrue(c, "Sun Stage" in c && !distance.containsMatchIn(c))
        }
    }

    @Test fun aCrewChipNarrowsTheList() {
        val bruno = Friends.users("Ada", "Bruno", befriend = false)
        val carla = Friends.other("Carla", bruno.me)
        val crew = TestServer.call("POST", "/v1/groups", bruno.otherToken, body { put("name", "Dunes") })
        TestServer.call("POST", "/v1/groups/join", App.services.api.token, body { put("code", crew["code"]!!.jsonPrimitive.content) })
        Friends.fix(bruno, 52.3015, 4.8975); Friends.fix(carla, 52.3015, 4.9025)
        launchHere {
            rule.onNodeWithText("Carla", substring = true).assertExists()
            rule.onNodeWithText("Dunes").performClick()
            rule.settle(2000)
            rule.onNodeWithText("Bruno", substring = true).assertExists()
            rule.onNodeWithText("Carla", substring = true).assertDoesNotExist()
        }
    }
}
