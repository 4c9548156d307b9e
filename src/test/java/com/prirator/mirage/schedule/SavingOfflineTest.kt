/*
 * Checks that a set saved while the server is down still shows in My sets, and that it reaches the
 * server once the server runs again. The test stops TestServer.server, saves, then starts a new
 * StubServer on the same port with the old data and seed directories, so the app's base URL
 * reaches it unchanged. A lifecycle trip to CREATED and back to RESUMED brings the app back to the
 * foreground, and the test then polls the new server. On failure it prints the semantics tree and
 * a screenshot before rethrowing. The finally block stops the restarted server if one was started.
 */
package com.prirator.mirage.schedule

import android.Manifest
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import com.prirator.mirage.host.App
import com.prirator.mirage.host.MirageTestRunner
import com.prirator.mirage.host.Screen
import com.prirator.mirage.host.TestServer
import com.prirator.mirage.host.settle
import com.prirator.mirage.stub.StubServer
import java.net.URI
import java.time.Duration
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Saving a set offline: the stand-in server is stopped while the set is saved, then started again on its port. */
@RunWith(MirageTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h2400dp")
class SavingOfflineTest {
    companion object { @BeforeClass @JvmStatic fun server() { TestServer.use() } }

    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Taps the first node with this text, then settles 1500 ms so any server call it starts can
     * finish.
     */
    private fun click(text: String) { rule.onAllNodesWithText(text).onFirst().performClick(); rule.settle(1500) }
    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test fun aSetSavedOfflineShowsInMySetsAndReachesTheServerBackOnline() {
        shadowOf(App.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val me = App.signIn("Ada")
        val old = TestServer.server
        val port = URI(old.baseUrl).port
        App.launch().use { scenario ->
            rule.settle(6000)
            // A dialog with Close may cover the screen after startup; it is closed only when
            // shown.
            if (shows("Close")) click("Close")
            var back: StubServer? = null
            try {
                click("Schedule"); click("Lineup")
                old.stop()
                rule.onAllNodesWithContentDescription("Save").onFirst().performClick(); rule.settle(3000)
                click("My sets")
                assertTrue(shows("The Saltflats"))
                val online = StubServer(port, old.dataDir, old.seedDir).also { it.start(); back = it }
                // Back in front of the user, the app syncs.
                scenario.moveToState(Lifecycle.State.CREATED); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
                scenario.moveToState(Lifecycle.State.RESUMED); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
                val saved = { online.read { it.saved["${me.id}|mirage-fields"]?.setIds?.toList() } }
                // Polls up to 40 times, 500 ms apart, about 20 seconds, and stops as soon as the
                // server holds exactly s-101.
                for (i in 0 until 40) { if (saved() == listOf("s-101")) break; rule.settle(500) }
                assertTrue(saved() == listOf("s-101"))
            } catch (e: Throwable) {
                println(Screen.tree(rule)); scenario.onActivity { a -> Screen.png(a, "offline-fail") }; throw e
            } finally { back?.stop() }
        }
    }
}
