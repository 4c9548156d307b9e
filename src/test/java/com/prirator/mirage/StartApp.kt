package com.prirator.mirage

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.prirator.mirage.host.App
import com.prirator.mirage.host.MirageTestRunner
import com.prirator.mirage.host.Screen
import com.prirator.mirage.host.TestServer
import com.prirator.mirage.host.settle
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (not part of the test suite): starts the stand-in server, then the
 * app under Robolectric as Android would (the application from the manifest, MainActivity from its
 * launcher intent, or from a VIEW intent for `-Dmirage.link=URL`), signed in as `-Dmirage.user=NAME`
 * when given; lets it settle, prints the semantics tree and writes target/screens/start.png.
 */
@RunWith(MirageTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    companion object {
        @BeforeClass @JvmStatic fun server() { println("Stand-in server: ${TestServer.use().baseUrl}") }
    }

    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        System.getProperty("mirage.user")?.takeIf { it.isNotBlank() }?.let { App.signIn(it) }
        App.launch(System.getProperty("mirage.link")?.takeIf { it.isNotBlank() }).use { scenario ->
            rule.settle(System.getProperty("mirage.settle")?.toLongOrNull() ?: 5000)
            println(Screen.tree(rule))
            scenario.onActivity { println("Screen: " + Screen.png(it, "start")) }
        }
    }
}
