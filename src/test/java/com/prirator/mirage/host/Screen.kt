package com.prirator.mirage.host

import android.app.Activity
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import java.io.File
import org.robolectric.Shadows.shadowOf

/**
 * A look at what the screen shows: the Compose semantics tree, and a PNG of the window through
 * PixelCopy (compose ui-test's captureToImage waits for a frame Robolectric never delivers).
 */
object Screen {
    fun tree(rule: ComposeTestRule): String = rule.onRoot(useUnmergedTree = false).printToString(maxDepth = Int.MAX_VALUE)

    fun png(activity: Activity, name: String): File {
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        var result = Int.MIN_VALUE
        PixelCopy.request(activity.window, bitmap, { result = it }, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        check(result == PixelCopy.SUCCESS) { "PixelCopy result $result" }
        val dir = File(System.getProperty("mirage.screens") ?: "target/screens").apply { mkdirs() }
        return File(dir, "$name.png").also { file -> file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }
}
