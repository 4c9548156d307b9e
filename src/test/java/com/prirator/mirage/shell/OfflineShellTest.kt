/*
 * Checks the shell's offline and no-festival states against a StubServer owned by this class and
 * seeded from an empty folder. Before the class runs, the app is pointed at that server through
 * the mirage.server property, and afterwards the property goes back to the shared TestServer.
 * Tests call down() to stop the server and up() to start a new one on the port the first start
 * got, so the address the app holds stays valid. @Before starts the server again whenever a test
 * left it stopped.
 */
package com.prirator.mirage.shell

import android.Manifest
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import com.prirator.mirage.host.App
import com.prirator.mirage.host.MirageTestRunner
import com.prirator.mirage.host.TestServer
import com.prirator.mirage.host.settle
import com.prirator.mirage.stub.StubServer
import java.io.File
import java.nio.file.Files
import org.junit.AfterClass
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The shell when the server has no festival or can't be reached: the app talks to a server of
 * this class's own, with no festivals, which the tests stop and start again on the same port.
 */
@RunWith(MirageTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OfflineShellTest {
    companion object {
        /**
         * Every server this class starts is handed this same data folder.
         */
        private val data = Files.createTempDirectory("mirage-offline").toFile()
        private val empty = Files.createTempDirectory("mirage-empty-seed").toFile()
        private var server: StubServer? = null
        private var port = 0

        /**
         * seed picks the folder the new server starts from. The default empty folder gives a
         * server with no festivals.
         */
        fun up(seed: File = empty) {
            server = StubServer(port, data, seed).also { it.start(); port = it.baseUrl.substringAfterLast(':').toInt() }
        }

        /**
         * Clearing the field is what lets serverUp() notice the server is down. Calling this twice
         * does nothing the second time.
         */
        fun down() { server?.stop(); server = null }

        @BeforeClass @JvmStatic fun start() {
            // The shared TestServer is readied before this class's own server, since stop() and
            // the refresh test read its base URL and seed folder.
            TestServer.use()
            up()
            System.setProperty("mirage.server", server!!.baseUrl)
        }

        @AfterClass @JvmStatic fun stop() {
            down()
            // Hands the property back so later test classes reach the shared TestServer again.
            System.setProperty("mirage.server", TestServer.server.baseUrl)
        }
    }

    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Covers a test that ended, or failed, between down() and up().
     */
    @Before fun serverUp() { if (server == null) up() }

    /**
     * Requiring the Tab role finds the tab even when the same words appear elsewhere on screen.
     */
    private fun tab(name: String) = rule.onNode(hasText(name) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))

    /** Signs in while the server is up, then takes it down and starts the app's process again. */
    private fun restartOffline(vararg forget: String) {
        shadowOf(App.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        App.signIn("Otto")
        down()
        // Each name is a path removed from both filesDir and noBackupFilesDir. A file that is not
        // there is passed over, because File.delete just returns false.
        forget.forEach { File(App.application.filesDir, it).delete(); File(App.application.noBackupFilesDir, it).delete() }
        // Calling onCreate again acts as a fresh process start, with the server already stopped
        // and those files gone.
        App.application.onCreate()
    }

    @Test fun noFestivalOffersRefresh() {
        shadowOf(App.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        App.signIn("Nora")
        App.launch().use {
            rule.settle()
            tab("Map").performClick(); rule.settle()
            rule.onNodeWithText("No festival right now").assertExists()
            // Swaps in a server seeded like the shared TestServer, on the same port, so only the
            // server's answer changes before Refresh.
            down(); up(TestServer.server.seedDir)
            // The finally puts the empty-seed server back even if an assertion fails, so later
            // tests still see no festivals.
            try {
                rule.onNodeWithText("Refresh").performClick(); rule.settle(5000)
                rule.onNodeWithText("No festival right now").assertDoesNotExist()
            } finally { down(); up() }
        }
    }

    @Test fun cantReachOffersTryAgain() {
        // With the saved festival list deleted and the server down, the Map tab falls to the
        // can't-reach state.
        restartOffline("Mirage/packs/festivals.json")
        App.launch().use {
            rule.settle()
            tab("Map").performClick(); rule.settle()
            rule.onNodeWithText("Can't reach Mirage").assertExists()
            up()
            // Fires the node's OnClick semantics action directly rather than a touch gesture.
            rule.onNodeWithText("Try again").performSemanticsAction(SemanticsActions.OnClick); rule.settle(5000)
            rule.onNodeWithText("Can't reach Mirage").assertDoesNotExist()
            // The restarted server has the empty seed, so a successful retry lands on the
            // no-festival state.
            rule.onNodeWithText("No festival right now").assertExists()
        }
    }

    @Test fun aStuckProfileLoadOffersTryAgain() {
        // Deleting the saved profile leaves the profile load waiting on the server, which is down,
        // so the first Try again gives the still-connecting hint.
        restartOffline("session/me-2.json")
        App.launch().use {
            rule.settle()
            rule.onNodeWithText("Try again").performClick(); rule.settle()
            rule.onNodeWithText("Still connecting — try again in a moment.").assertExists()
            up()
            rule.onNodeWithText("Try again").performClick(); rule.settle(5000)
            // The Friends tab shows that the retry, now with the server up, got past the profile
            // load.
            tab("Friends").assertExists()
        }
    }
}
