package com.prirator.mirage

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.prirator.mirage.host.MirageTestRunner
import com.prirator.mirage.host.Screen
import com.prirator.mirage.host.TestServer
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

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun aNewUserStartsOnTheWelcome() {
        rule.mainClock.autoAdvance = false
        rule.mainClock.advanceTimeBy(3000)
        println(Screen.tree(rule))
        Screen.png(rule.activity, "welcome")
    }
}
