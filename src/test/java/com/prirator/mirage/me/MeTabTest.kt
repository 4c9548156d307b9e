package com.prirator.mirage.me

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.prirator.mirage.MainActivity
import com.prirator.mirage.core.model.Me
import com.prirator.mirage.core.model.TraceEvent
import com.prirator.mirage.core.model.TraceKind
import com.prirator.mirage.data.MirageLink
import com.prirator.mirage.friends.Friends
import com.prirator.mirage.host.App
import com.prirator.mirage.host.MirageTestRunner
import com.prirator.mirage.host.Screen
import com.prirator.mirage.host.TestServer
import com.prirator.mirage.host.settle
import com.prirator.mirage.recomputeWhileForeground
import java.time.Instant
import java.util.UUID
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The Me tab, driven through MainActivity against the stand-in server. */
@RunWith(MirageTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h2400dp")
class MeTabTest {
    companion object {
        @BeforeClass @JvmStatic fun server() { TestServer.use() }
        const val FEST = Friends.FEST
    }

    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Grants location permissions first and returns the signed-in `Me`, whose id the server-side
     * checks use.
     */
    private fun signIn(name: String = "Ada"): Me {
        shadowOf(App.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        return App.signIn(name)
    }

    /**
     * The last entry in the server's token table that maps to me.id; `last` throws if the user has
     * none.
     */
    private fun token(me: Me) = TestServer.server.read { s -> s.tokens.entries.last { it.value == me.id }.key }

    /** Opens the app on the Me tab ([settings]: on its settings screen). */
    private fun me(settings: Boolean = false, block: (ActivityScenario<MainActivity>) -> Unit) = App.launch().use {
        // 6 s covers startup and pack loading before anything is clicked.
        rule.settle(6000)
        if (shows("Close")) click("Close")
        // Matching text and Role.Tab together keeps any other "Me" text from being clicked.
        rule.onNode(hasText("Me") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick(); rule.settle(2000)
        try {
            // Settings opens inside the guarded block, so a failure reaching it also dumps the
            // screen.
            if (settings) { rule.onAllNodesWithContentDescription("Settings").onFirst().performClick(); rule.settle(1500) }
            block(it)
        } catch (e: Throwable) {
            println(Screen.tree(rule)); it.onActivity { a -> Screen.png(a, "me-fail") }; throw e
        }
    }

    private fun click(text: String) { rule.onAllNodesWithText(text).onFirst().performClick(); rule.settle(1500) }
    /**
     * Up to 40 rounds of 500 ms, about 20 s, then a final check; unlike the Map tests it polls
     * nothing itself.
     */
    private fun until(done: () -> Boolean): Boolean { repeat(40) { if (done()) return true; rule.settle(500) }; return done() }
    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** The set [setId]'s span in the app's loaded pack. */
    private fun span(setId: String): Pair<Instant, Instant> {
        // Waits until the app has loaded the festival pack; `check` fails the test if it never
        // does.
        check(until { App.services.packs.pairs.value[FEST] != null })
        val set = App.services.packs.pairs.value[FEST]!!.schedule.sets.first { it.id == setId }
        // Both ends must be set in the pack's schedule, or `!!` throws.
        return set.startsAt!! to set.endsAt!!
    }

    /** The day at the festival: the phone's fixes every minute through The Saltflats at Sun Stage. */
    private fun watchSaltflats(me: Me): Pair<Instant, Instant> {
        // Marks s-101 saved for this user on the server through the saved-sets changes call.
        TestServer.call("POST", "/v1/festivals/$FEST/saved-sets", token(me),
            buildJsonObject { put("changes", JsonArray(listOf(buildJsonObject { put("set_id", "s-101"); put("saved", true) }))) })
        val (from, to) = span("s-101")
        // Fixes run one per minute from 5 minutes before the set to 5 minutes after, at (52.3015,
        // 4.8975), the Sun Stage point the Map tests tap. A 60-minute set gives 4,200 s / 60 + 1 =
        // 71 fixes.
        var at = from.minusSeconds(300)
        while (at <= to.plusSeconds(300)) {
            // Each fix gets a fresh random id and 5 m accuracy and goes straight into the app's
            // trace for FEST.
            App.services.trace.append(TraceEvent(UUID.randomUUID().toString(), TraceKind.fix, at, 52.3015, 4.8975, 5.0), FEST)
            at = at.plusSeconds(60)
        }
        return from to to
    }

    @Test fun theCardsBackShowsSetsWatchedAndTime() {
        watchSaltflats(signIn())
        me {
            // The card is flipped through the first node whose description contains "Tap to flip";
            // its back should then show the set and an hour.
            assertTrue(until { rule.onAllNodesWithContentDescription("Tap to flip", substring = true).fetchSemanticsNodes().isNotEmpty() })
            rule.onAllNodesWithContentDescription("Tap to flip", substring = true).onFirst().performClick(); rule.settle(2000)
            assertTrue(shows("Sets seen")); assertTrue(shows("1.0 hrs"))
        }
    }

    /** The gallery: MediaStore's provider answering the app's query with a photo and a video. */
    class Gallery : ContentProvider() {
        /**
         * Rows are (id, media type, taken-at instant), set by a test before the provider is
         * created and read on every query.
         */
        companion object { var items = emptyList<Triple<Long, Int, Instant>>() }
        override fun onCreate() = true
        /**
         * Uri, selection and sort are ignored; args[0] and args[1] are epoch-millisecond bounds,
         * start inclusive and end exclusive. Each row is id, media type, epoch millis and epoch
         * seconds in that order and must match the app's projection, since MatrixCursor rejects a
         * row of the wrong length.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
            MatrixCursor(projection).apply {
                items.filter { it.third.toEpochMilli() >= args!![0].toLong() && it.third.toEpochMilli() < args[1].toLong() }
                    .forEach { (id, type, at) -> addRow(arrayOf<Any?>(id, type, at.toEpochMilli(), at.epochSecond)) }
            }
        /**
         * Writes store nothing and report no rows changed.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test fun aGalleryPhotoTakenDuringAWatchedSetShowsUnderThatSet() {
        val (from, _) = watchSaltflats(signIn())
        // The photo is 15 minutes and the video 30 minutes into the set, both inside its span, so
        // both should match s-101.
        Gallery.items = listOf(Triple(1L, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, from.plusSeconds(900)),
            Triple(2L, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO, from.plusSeconds(1800)))
        // Registers Gallery under MediaStore's authority, so the app's MediaStore queries reach
        // it.
        Robolectric.buildContentProvider(Gallery::class.java).create(ProviderInfo().apply { authority = MediaStore.AUTHORITY })
        // Media read permissions are granted after sign-in but before the app opens.
        shadowOf(App.application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        me {
            assertTrue(until { shows("Sets you watched") })
            // Both items must match the set in the app's photo matcher before the set is opened.
            assertTrue(until { App.services.photos.matches.value[FEST].orEmpty().count { it.setId == "s-101" } == 2 })
            click("The Saltflats")
            // Once the matches exist, the set's detail must not show its empty message.
            assertTrue(!shows("No photos or videos from this set."))
        }
    }

    @Test fun aPackThatArrivesWhileInFrontIsScannedForPhotos() = runTest {
        val pairs = MutableStateFlow(setOf(FEST))
        val rescans = mutableListOf<Boolean>()
        // Foreground is fixed true, the pack set is held in `pairs`, and the period is 30 s; each
        // call records only its rescan flag.
        val loop = launch {
            recomputeWhileForeground(flowOf(true), pairs, flowOf(Unit), flowOf(0), 30.seconds) { _, _, rescan -> rescans += rescan }
        }
        // `runCurrent` runs what is due without advancing virtual time, so the 30 s period never
        // elapses and each recorded call comes from the start or a pack change.
        runCurrent()
        // A second pack arriving while in front must trigger another pass with rescan set.
        pairs.value = setOf(FEST, "event")
        runCurrent()
        // `runTest` waits for its child coroutines, so the loop is cancelled before the check.
        loop.cancel()
        // Exactly two passes, the first on start and one for the new pack, both with rescan on.
        assertEquals(listOf(true, true), rescans)
    }

    @Test fun theNameEditSavesAndAnEmptyNameIsRefused() {
        val me = signIn("Ada")
        me {
            click("Edit profile")
            val field = rule.onNode(hasSetTextAction())
            // A whitespace-only name must leave Save disabled.
            field.performTextReplacement("  "); rule.settle(500)
            rule.onAllNodesWithText("Save").onFirst().assertIsNotEnabled()
            field.performTextReplacement("Ada Lovelace"); rule.settle(500)
            click("Save")
            // The new name must reach the server's user record.
            assertTrue(until { TestServer.server.read { it.users[me.id]!!.name } == "Ada Lovelace" })
            // A single remaining "Edit profile" is taken as the editor having closed after saving.
            assertTrue(until { shows("Ada Lovelace") && rule.onAllNodesWithText("Edit profile").fetchSemanticsNodes().size == 1 })
        }
    }

    /**
     * Creates an always-on gathering as the given user: a fresh request_id each call, a 200 m
     * circle around (52.3, 4.9), and one invited user id when `invite` is given.
     */
    private fun gathering(token: String, name: String, invite: String? = null) = TestServer.call("POST", "/v1/gatherings", token, buildJsonObject {
        put("request_id", UUID.randomUUID().toString()); put("name", name); put("always_on", true)
        put("area", buildJsonObject { put("circle", buildJsonObject { put("center", buildJsonObject { put("lat", 52.3); put("lon", 4.9) }); put("radius_m", 200) }) })
        if (invite != null) put("invite", buildJsonObject { put("user_ids", JsonArray(listOf(JsonPrimitive(invite)))) })
    })

    @Test fun anEventAndAnInvitationShowAndTheInvitationCanBeJoined() {
        val p = Friends.users("Ada", "Bo")
        // Ada's own event, then Bo's with Ada invited.
        gathering(token(p.me), "Ada's picnic")
        gathering(p.otherToken, "Bo's barbecue", invite = p.me.id)
        me {
            assertTrue(until { shows("Ada's picnic") && shows("Bo's barbecue") })
            assertTrue(shows("Bo invited you"))
            click("Join")
            // The invitation opens the event's join screen, whose Join button joins.
            assertTrue(until { shows("Made by Bo") })
            // The last "Join" is taken as the join screen's button, placed after the invitation's
            // own Join.
            rule.onAllNodesWithText("Join").onLast().performClick(); rule.settle(1500)
            // Joining is confirmed on the server: the gathering must hold an open entry for Ada's
            // id.
            assertTrue(until { TestServer.server.read { s -> s.gatherings.values.first { it.name == "Bo's barbecue" }.open(p.me.id) != null } })
        }
    }

    @Test fun signOutReturnsToOnboarding() {
        signIn()
        me(settings = true) {
            click("Sign out")
            assertTrue(until { shows("Sign in with Google") })
        }
    }

    @Test fun deleteAccountRemovesTheUserOnTheServer() {
        val me = signIn()
        me(settings = true) {
            click("Delete account")
            click("Delete")
            assertTrue(until { TestServer.server.read { me.id !in it.users } })
            assertTrue(until { shows("Sign in with Google") })
        }
    }

    @Test fun theLocationLogOpensAndShares() {
        signIn()
        me(settings = true) { scenario ->
            click("Location log")
            rule.onAllNodesWithContentDescription("Share log").onFirst().performClick(); rule.settle(1500)
            // Sharing must start a chooser intent.
            scenario.onActivity { a -> assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).nextStartedActivity?.action) }
        }
    }

    @Test fun mapDataCreditsAndThePrivacyPageOpen() {
        signIn()
        me(settings = true) { scenario ->
            click("Privacy")
            // The privacy page opens as an activity whose data is `MirageLink.PRIVACY_URL`.
            scenario.onActivity { a -> assertEquals(MirageLink.PRIVACY_URL, shadowOf(a).nextStartedActivity?.dataString) }
            click("Map data")
            assertTrue(shows("© OpenStreetMap contributors"))
        }
    }

    @Test fun aBlockedPersonIsListedAndUnblocked() {
        val p = Friends.users("Ada", "Cleo")
        // Ada blocks Cleo directly on the server with an empty-body PUT.
        TestServer.call("PUT", "/v1/blocks/${p.otherId}", token(p.me), buildJsonObject {})
        me(settings = true) {
            click("Blocked people")
            assertTrue(shows("Cleo"))
            click("Unblock")
            // After unblocking, Ada's block list on the server must be empty or absent.
            assertTrue(until { TestServer.server.read { it.blocks[p.me.id].isNullOrEmpty() } })
        }
    }

    @Test fun theCrewScreenSetsALevel() {
        val me = signIn()
        // Ada creates the group on the server, and its id is read from the answer.
        val g = TestServer.call("POST", "/v1/groups", token(me), buildJsonObject { put("name", "Dune crew") })
        val id = (g["id"] as JsonPrimitive).content
        me {
            assertTrue(until { shows("Dune crew") })
            click("Dune crew")
            click("Core")
            // Choosing "Core" must store level "core" for Ada in that group.
            assertTrue(until { TestServer.server.read { it.groups[id]!!.levels[me.id] } == "core" })
        }
    }
}
