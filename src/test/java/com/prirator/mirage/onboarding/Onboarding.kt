package com.prirator.mirage.onboarding

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.PowerManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.prirator.mirage.MainActivity
import com.prirator.mirage.host.App
import com.prirator.mirage.host.TestServer
import com.prirator.mirage.host.settle
import java.awt.image.BufferedImage
import java.io.File
import java.util.UUID
import javax.imageio.ImageIO
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

/** The device's side of onboarding: a Google account, the grants a person gives, and the steps they click. */
object Onboarding {
    val LOCATION = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_BACKGROUND_LOCATION,
    )

    /**
     * Puts Google account [account] (profile name [name]) on the device: the credential-provider
     * stand-in, registered as a provider app registers it (a service whose meta-data names it), on
     * a phone whose framework has no credential service, so androidx.credentials asks that provider.
     */
    fun googleAccount(name: String? = null, account: String = "g-" + UUID.randomUUID()): String {
        System.setProperty("mirage.account", account)
        System.setProperty("mirage.account.name", name ?: "")
        val service = ServiceInfo().apply {
            packageName = App.application.packageName
            this.name = "com.prirator.mirage.stub.credentials.GoogleAccountService"
            metaData = Bundle().apply {
                putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", "com.prirator.mirage.stub.credentials.GoogleAccountProvider")
            }
        }
        shadowOf(App.application.packageManager).addOrUpdateService(service)
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        return account
    }

    /** A phone that already holds [permissions]; battery optimisation is off unless [batteryAsked]. */
    fun phone(vararg permissions: String, batteryAsked: Boolean = false, bluetooth: Boolean = false) {
        shadowOf(App.application).grantPermissions(*permissions)
        val power = App.application.getSystemService(PowerManager::class.java)
        shadowOf(power).setIgnoringBatteryOptimizations(App.application.packageName, !batteryAsked)
        shadowOf(App.application.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, bluetooth)
    }

    /** Taps sign-in on the welcome screen. */
    fun signIn(rule: ComposeTestRule) {
        rule.settle()
        rule.onNodeWithText("Sign in with Google").performClick()
        rule.settle()
    }

    /** Signs in, names the user and leaves the photo step without one. */
    fun toPermissions(rule: ComposeTestRule) {
        googleAccount()
        signIn(rule)
        rule.onNode(hasSetTextAction()).performTextInput("Robin")
        rule.onNodeWithText("Continue").performClick()
        until(rule, "Not now")
        rule.onNodeWithText("Not now").performClick()
        rule.settle()
    }

    /** Lets the app settle until [text] shows (saving a profile also runs its first refresh), at most [ms]. */
    fun until(rule: ComposeTestRule, text: String, ms: Long = 20_000) {
        var left = ms
        do { rule.settle(500); left -= 500 } while (left > 0 && rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty())
    }

    /** Answers the system permission dialog the app has just opened. */
    fun answer(scenario: ActivityScenario<MainActivity>, grant: Boolean): List<String> {
        var asked = emptyList<String>()
        scenario.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            asked = request.requestedPermissions.toList()
            if (grant) shadowOf(App.application).grantPermissions(*request.requestedPermissions)
            val results = IntArray(asked.size) { if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
            @Suppress("DEPRECATION")
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results)
        }
        return asked
    }

    /** A crew made by another user; its invite URL. */
    fun crew(name: String): String {
        val (_, token) = TestServer.signIn("g-" + UUID.randomUUID(), "Owner")
        return TestServer.call("POST", "/v1/groups", token, buildJsonObject { put("name", name) })["invite_url"]!!.jsonPrimitive.content
    }

    /** A PNG file: [text] as a QR code, or a plain picture when null. */
    fun png(text: String?): File {
        val image = if (text != null) {
            val bits = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400)
            BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB).apply {
                for (x in 0 until 400) for (y in 0 until 400) setRGB(x, y, if (bits[x, y]) 0 else 0xFFFFFF)
            }
        } else {
            BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB).apply {
                for (x in 0 until 300) for (y in 0 until 200) setRGB(x, y, (x * 255 / 300 shl 16) or (y * 255 / 200 shl 8) or 0x80)
            }
        }
        return File.createTempFile("mirage", ".png").also { ImageIO.write(image, "png", it) }
    }

    fun Activity.pendingResult() = shadowOf(this).nextStartedActivityForResult
}
