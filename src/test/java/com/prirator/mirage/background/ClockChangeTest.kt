package com.prirator.mirage.background

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.prirator.mirage.background.Background.FESTIVAL
import com.prirator.mirage.background.Background.app
import com.prirator.mirage.background.Background.event
import com.prirator.mirage.background.Background.str
import com.prirator.mirage.background.Background.token
import com.prirator.mirage.background.Background.until
import com.prirator.mirage.data.PackStore
import com.prirator.mirage.host.App
import com.prirator.mirage.host.MirageTestRunner
import com.prirator.mirage.host.TestServer
import java.time.Instant
import kotlinx.coroutines.Job
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Issue 5, job 101: a clock change re-decides what runs. A class of its own: an earlier test's app in the same JVM empties the gathering list. */
@RunWith(MirageTestRunner::class)
class ClockChangeTest {
    companion object {
        @BeforeClass @JvmStatic fun server() { TestServer.use() }
    }

    @get:Rule val rule = createEmptyComposeRule()

    private val services get() = App.services

    @Test fun aClockChangeRedecidesWhatRuns() {
        val me = App.signIn("Clocked")
        until("the festival runs") { FESTIVAL in services.packs.runningEventIds.value }
        val starts = Instant.now().plusSeconds(8)
        val id = event(token(me), "Dawn Set", starts).str("id")
        App.await { services.gatherings.refresh() }
        until("the event is known") { services.packs.pairs.value[id] != null }
        // The wall clock jumps past the start while the store's own timer still waits.
        (PackStore::class.java.getDeclaredField("tick").apply { isAccessible = true }.get(services.packs) as Job?)?.cancel()
        Thread.sleep((starts.toEpochMilli() - System.currentTimeMillis() + 500).coerceAtLeast(0))
        assertFalse(id in services.packs.runningEventIds.value)
        app.sendBroadcast(Intent(Intent.ACTION_TIME_CHANGED))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(id in services.packs.runningEventIds.value)
    }
}
