package com.prirator.mirage.host

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.prirator.mirage.AppServices
import com.prirator.mirage.MainActivity
import com.prirator.mirage.MirageApplication
import com.prirator.mirage.core.model.Me
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** The app as Android starts it under Robolectric, and what a test does around it. */
object App {
    val application: MirageApplication get() = ApplicationProvider.getApplicationContext()
    val services: AppServices get() = application.services

    /**
     * Signs a user in through the app's own session (the call the sign-in step makes once Google
     * answers) and marks onboarding done, as for a returning user.
     */
    fun signIn(name: String = "Ada", sub: String = "g-" + UUID.randomUUID(), onboarded: Boolean = true): Me {
        await { services.session.completeGoogleSignIn(TestServer.idToken(sub, name), "", name) }
        if (onboarded) services.setOnboardingCompleted(true)
        return services.session.me.value!!
    }

    /**
     * Runs [work] off the main thread and keeps the main looper turning until it ends, as the
     * app's own coroutines post back to the main thread.
     */
    fun <T> await(timeoutMs: Long = 20_000, work: suspend () -> T): T {
        val result = CoroutineScope(Dispatchers.IO).async { work() }
        val until = System.currentTimeMillis() + timeoutMs
        while (!result.isCompleted) {
            check(System.currentTimeMillis() < until) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return runBlocking { result.await() }
    }

    /** MainActivity from its launcher intent, or from a VIEW intent for [link]. */
    fun launch(link: String? = null): ActivityScenario<MainActivity> {
        val intent = if (link == null) {
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse(link))
        }.setClass(application, MainActivity::class.java)
        return ActivityScenario.launch(intent)
    }
}

/**
 * Lets the app settle for [ms] of its own time: the Compose clock moves in steps (the screens run
 * endless animations, so Compose is never idle by itself) while background work, such as calls to
 * the stand-in server, finishes and posts back to the main looper.
 */
fun ComposeTestRule.settle(ms: Long = 3000, step: Long = 100) {
    mainClock.autoAdvance = false
    var left = ms
    while (left > 0) {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
        mainClock.advanceTimeBy(step)
        left -= step
    }
}
