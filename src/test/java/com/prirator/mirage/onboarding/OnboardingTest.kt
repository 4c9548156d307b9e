/*
 * Drives onboarding through MainActivity and checks each step twice: once on screen and once in
 * the server's stored state. Each test first shapes the device with the Onboarding helpers (a
 * Google account, granted permissions, battery and Bluetooth state), then launches the app with
 * App.launch and clicks through the screens by their text. Permission and activity-result dialogs
 * never resolve by themselves here. A test must click, settle briefly, then deliver the result
 * with answer or receiveResult before the next screen appears. The grants set on the phone decide
 * which permission step the flow starts at, because steps already satisfied are passed over.
 */
package com.prirator.mirage.onboarding

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.prirator.mirage.host.App
import com.prirator.mirage.host.MirageTestRunner
import com.prirator.mirage.host.Screen
import com.prirator.mirage.host.TestServer
import com.prirator.mirage.host.settle
import com.prirator.mirage.onboarding.Onboarding.LOCATION
import com.prirator.mirage.onboarding.Onboarding.answer
import com.prirator.mirage.onboarding.Onboarding.pendingResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(MirageTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class OnboardingTest {
    companion object {
        /**
         * Runs TestServer.use() once, before any test in the class; every test then calls or reads
         * TestServer.server.
         */
        @BeforeClass @JvmStatic fun server() { TestServer.use() }
    }

    /**
     * The rule hosts no activity of its own. Each test launches MainActivity itself with
     * App.launch, and the rule finds whatever that activity composes.
     */
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * The !! throws if the session holds no user yet, so call this only after a step that has
     * finished signing in.
     */
    private fun userId() = App.services.session.me.value!!.id

    /**
     * googleAccount returns the account string the credential provider hands out. The check ties
     * that exact value to the googleSub the server stored for the new user.
     */
    @Test fun signInReachesTheNameStepAndTheServerKnowsTheUser() {
        val account = Onboarding.googleAccount()
        App.launch().use {
            Onboarding.signIn(rule)
            rule.onNodeWithText("Your name").assertExists()
            assertEquals(account, TestServer.server.read { it.users[userId()]?.googleSub })
        }
    }

    /**
     * The invite comes from a separate owner and is opened with no session on the device. until
     * waits because the crew name arrives only after a server call.
     */
    @Test fun aCrewLinkOpenedBeforeSignInShowsTheInviteOnTheWelcomeScreen() {
        val link = Onboarding.crew("Preview Crew")
        App.launch(link).use {
            Onboarding.until(rule, "Preview Crew")
            rule.onNodeWithText("YOU ARE INVITED").assertExists()
            rule.onNodeWithText("Preview Crew").assertExists()
        }
    }

    /**
     * A name of two spaces must keep the flow on the name step. performTextInput adds to what the
     * field holds, so the stored Robin relies on blank input being cleared or the name being
     * trimmed.
     */
    @Test fun anEmptyNameCannotGoOnAndANameIsSaved() {
        Onboarding.googleAccount()
        App.launch().use {
            Onboarding.signIn(rule)
            rule.onNode(hasSetTextAction()).performTextInput("  ")
            rule.onNodeWithText("Continue").performClick()
            rule.settle()
            rule.onNodeWithText("Your name").assertExists()
            rule.onNode(hasSetTextAction()).performTextInput("Robin")
            rule.onNodeWithText("Continue").performClick()
            rule.settle()
            rule.onNodeWithText("Add your photo").assertExists()
            assertEquals("Robin", TestServer.server.read { it.users[userId()]?.name })
        }
    }

    /**
     * The photo picker is an activity started for result. pendingResult takes it from the
     * activity's shadow, and receiveResult hands back a file URI to a 300x200 gradient PNG with no
     * QR code.
     */
    @Test fun aPhotoIsUploadedAndShown() {
        Onboarding.googleAccount()
        App.launch().use { scenario ->
            Onboarding.signIn(rule)
            rule.onNode(hasSetTextAction()).performTextInput("Robin")
            rule.onNodeWithText("Continue").performClick()
            rule.settle()
            rule.onNodeWithText("Choose a photo").performClick()
            // The short settle lets the picker launch so it is pending before the test reads it.
            rule.settle(500)
            scenario.onActivity {
                val picker = it.pendingResult()
                shadowOf(it).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(Onboarding.png(null))))
            }
            // 5000 ms covers the upload to the server before the photo and the enabled Continue
            // can show.
            rule.settle(5000)
            rule.onNodeWithContentDescription("Your photo").assertExists()
            rule.onNodeWithText("Continue").assertIsEnabled()
            assertNotNull(TestServer.server.read { it.users[userId()]?.photoFile })
            // Saves a screenshot named onboarding-photo.
            scenario.onActivity { Screen.png(it, "onboarding-photo") }
        }
    }

    /**
     * A Google profile name lets the flow skip the name and photo steps. The second launch is a
     * fresh activity, so the missing photo step shows that the skip was stored and not only held
     * in memory.
     */
    @Test fun aGoogleNameSkipsTheNameAndPhotoStepsForGood() {
        Onboarding.googleAccount(name = "Gwen")
        App.launch().use {
            Onboarding.signIn(rule)
            Onboarding.until(rule, "Let your crew find you")
        }
        App.launch().use {
            rule.settle()
            rule.onNodeWithText("Add your photo").assertDoesNotExist()
        }
    }

    /**
     * phone() leaves battery optimisation ignored (batteryAsked is false) and Bluetooth LE absent.
     * With location and notifications already granted, no permission step has anything to ask, and
     * sign-in lands on joining a crew.
     */
    @Test fun aGoogleNameOnAPhoneThatAllowsEverythingGoesOnToTheCrew() {
        Onboarding.googleAccount(name = "Gwen")
        Onboarding.phone(*LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        App.launch().use {
            Onboarding.signIn(rule)
            rule.onNodeWithText("Join your crew").assertExists()
        }
    }

    /**
     * With no grants the flow starts at location. The first request must hold only fine and coarse
     * (LOCATION.take(2)), and background (LOCATION.drop(2)) is asked alone afterwards. Refusing
     * background leads to an explanation screen, and "Continue without" moves on to notifications.
     */
    @Test fun locationIsAskedInTwoStepsAndARefusalGoesThroughTheFix() {
        Onboarding.phone()
        App.launch().use { scenario ->
            Onboarding.toPermissions(rule)
            rule.onNodeWithText("Let your crew find you").assertExists()
            rule.onNodeWithText("Continue").performClick()
            rule.settle(500)
            // answer reads the activity's last permission request, so the settle before it must
            // let the new request happen, or the previous list would be answered.
            assertEquals(LOCATION.take(2), answer(scenario, grant = true))
            rule.settle()
            rule.onNodeWithText("Keep it on in your pocket").assertExists()
            rule.onNodeWithText("Continue").performClick()
            rule.settle(500)
            assertEquals(LOCATION.drop(2), answer(scenario, grant = false))
            rule.settle()
            rule.onNodeWithText("Friends lose you when your phone locks").assertExists()
            rule.onNodeWithText("Continue without").performClick()
            rule.settle()
            rule.onNodeWithText("Know when friends arrive").assertExists()
        }
    }

    /**
     * Location is fully granted and notifications are not, so the flow starts at the notifications
     * step. batteryAsked = true leaves optimisation on, so the battery step follows the grant.
     */
    @Test fun notificationsAreAskedThenBattery() {
        Onboarding.phone(*LOCATION, batteryAsked = true)
        App.launch().use { scenario ->
            Onboarding.toPermissions(rule)
            rule.onNodeWithText("Know when friends arrive").assertExists()
            rule.onNodeWithText("Continue").performClick()
            rule.settle(500)
            assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), answer(scenario, grant = true))
            rule.settle()
            rule.onNodeWithText("Stop your phone putting Mirage to sleep").assertExists()
            assertTrue(App.services.notificationsAsked.value)
        }
    }

    /**
     * Continue on the battery step starts a settings activity for result. The test checks its
     * action and its package: URI for this app, then returns RESULT_OK with no data. Bluetooth LE
     * is present, so the nearby step comes next.
     */
    @Test fun batteryOpensTheSystemDialogThenNearby() {
        Onboarding.phone(*LOCATION, Manifest.permission.POST_NOTIFICATIONS, batteryAsked = true, bluetooth = true)
        App.launch().use { scenario ->
            Onboarding.toPermissions(rule)
            rule.onNodeWithText("Stop your phone putting Mirage to sleep").assertExists()
            rule.onNodeWithText("Continue").performClick()
            rule.settle(500)
            scenario.onActivity {
                val asked = it.pendingResult()
                assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.intent.action)
                assertEquals("package:" + it.packageName, asked.intent.dataString)
                shadowOf(it).receiveResult(asked.intent, Activity.RESULT_OK, null)
            }
            rule.settle()
            rule.onNodeWithText("Find friends in the last few metres").assertExists()
        }
    }

    /**
     * Battery optimisation is ignored and Bluetooth LE exists, so the flow starts at nearby.
     * Whatever permissions it asks for are granted, and nearbyAvailability must then report them.
     */
    @Test fun nearbyAsksForBluetoothThenTheCrew() {
        Onboarding.phone(*LOCATION, Manifest.permission.POST_NOTIFICATIONS, bluetooth = true)
        App.launch().use { scenario ->
            Onboarding.toPermissions(rule)
            rule.onNodeWithText("Find friends in the last few metres").assertExists()
            rule.onNodeWithText("Continue").performClick()
            rule.settle(500)
            answer(scenario, grant = true)
            rule.settle()
            rule.onNodeWithText("Join your crew").assertExists()
            assertTrue(App.services.nearbyAvailability.permissionsGranted)
        }
    }

    @Test fun aPastedCrewLinkJoinsTheCrewWithALevelChoice() {
        val link = Onboarding.crew("Pasted Crew")
        Onboarding.phone(*LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        App.launch().use {
            Onboarding.toPermissions(rule)
            // The invite link is placed on the system clipboard before the paste button reads it.
            App.application.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("", link))
            rule.onNodeWithText("Paste crew link").performClick()
            rule.settle()
            joinsWithLevelChoice("Pasted Crew")
        }
    }

    @Test fun aScannedQrCodeJoinsTheCrewWithALevelChoice() {
        val link = Onboarding.crew("Scanned Crew")
        // The property mirage.camera names a PNG whose QR code encodes the invite link. CAMERA and
        // FEATURE_CAMERA_ANY are granted so the scan step has both a permission and a camera.
        System.setProperty("mirage.camera", Onboarding.png(link).path)
        Onboarding.phone(*LOCATION, Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA)
        shadowOf(App.application.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        App.launch().use {
            Onboarding.toPermissions(rule)
            rule.onNodeWithText("Scan a friend's QR code").performClick()
            rule.settle()
            joinsWithLevelChoice("Scanned Crew")
        }
    }

    /**
     * Shared by both join tests. It checks the preview, picks Core and joins, then finds the
     * server group by name and expects the user's level stored as lowercase core. first throws if
     * no group has that name.
     */
    private fun joinsWithLevelChoice(crew: String) {
        rule.onNodeWithText(crew).assertExists()
        rule.onNodeWithText("Choose what you share with this crew").assertExists()
        rule.onNodeWithText("Core").performClick()
        rule.onNodeWithText("Join crew").performClick()
        rule.settle()
        val level = TestServer.server.read { s -> s.groups.values.first { it.name == crew }.levels[userId()] }
        assertEquals("core", level)
    }

    /**
     * "Later" leaves the crew step without joining. The long settle lets completion be stored, so
     * onboardingCompleted turns true and the shell's empty-crew hint appears.
     */
    @Test fun finishingShowsTheShell() {
        Onboarding.phone(*LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        App.launch().use { scenario ->
            Onboarding.toPermissions(rule)
            rule.onNodeWithText("Later").performClick()
            rule.settle(5000)
            assertTrue(App.services.onboardingCompleted.value)
            rule.onNodeWithText("Later").assertDoesNotExist()
            rule.onNodeWithText("Ask a friend for the crew link, or scan their QR code.").assertExists()
            // Saves a screenshot named onboarding-finished.
            scenario.onActivity { Screen.png(it, "onboarding-finished") }
        }
    }
}
