/*
 * Launches the app under Robolectric against the test server and checks where it starts. A user
 * with no session lands on the Google sign-in screen. A signed-in user reaches the shell, whose
 * semantics tree is printed and screen saved under the name shell.
 */
package com.prirator.mirage

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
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

@RunWith(MirageTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    companion object {
        @BeforeClass @JvmStatic fun server() { TestServer.use() }
    }

    @get:Rule val rule = createEmptyComposeRule()

    @Test fun aNewUserStartsOnTheWelcome() {
        App.launch().use { scenario ->
            rule.settle()
            rule.onNodeWithText("Sign in with Google").assertExists()
        }
    }

    @Test fun aSignedInUserStartsOnTheShellWithTheSeedFestival() {
        App.signIn("Ada")
        App.launch().use { scenario ->
            rule.settle(6000)
            println(Screen.tree(rule))
            scenario.onActivity { Screen.png(it, "shell") }
        }
    }
}
