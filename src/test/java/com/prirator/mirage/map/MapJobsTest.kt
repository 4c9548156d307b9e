/*
 * Drives the Map tab end to end through MainActivity. Each test signs a user in or sets up
 * friends, then `open` launches the app, waits out startup, dismisses any "Close" prompt, switches
 * to Map and runs the test body. If the body throws, `open` prints every root's semantics tree and
 * saves a "map-fail" picture. Checks read on-screen text, pixel colours in PixelCopy pictures, and
 * app or server state through `App.services` and `TestServer`. `at` turns seed coordinates into
 * screen positions for taps and pixel probes. `seedEdited` swaps the shared server's seed festival
 * and must be undone, since one server serves the whole test JVM.
 */
package com.prirator.mirage.map

import android.Manifest
import android.graphics.BitmapFactory
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import com.prirator.mirage.MainActivity
import com.prirator.mirage.core.model.TraceKind
import com.prirator.mirage.friends.Friends
import com.prirator.mirage.host.App
import com.prirator.mirage.host.MirageTestRunner
import com.prirator.mirage.host.Screen
import com.prirator.mirage.host.TestServer
import com.prirator.mirage.host.settle
import com.prirator.mirage.stub.SeedFestival
import java.io.File
import java.time.Instant
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder

/** The Map tab, driven through MainActivity against the stand-in server's seed festival. */
@RunWith(MirageTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1000dp-h800dp") // the seed's landscape map fits the screen's height at its opening view
class MapJobsTest {
    companion object {
        @BeforeClass @JvmStatic fun server() { TestServer.use() }
        const val FEST = "mirage-fields"

        /**
         * Where a seed coordinate shows at the opening view, in dp: the seed's affine onto its 800×600 image,
         * the grounds (image y 20..580) filling the 800 dp height, the pack centre (400, 300) amid the free band.
         */
        fun at(lat: Double, lon: Double): Offset {
            // Image y 20..580 spans 560 px and fills the 800 dp height, so each image pixel is
            // 800/560 ≈ 1.43 dp, and the image centre (400, 300) lands at (500, 384.5).
            val k = 800.0 / 560
            // Worked for SUN: lon 4.8975 gives image x 80000·4.8975 − 391600 = 200, so (200 −
            // 400)·k + 500 ≈ 214.3. Lat 52.3015 gives image y 150, so (150 − 300)·k + 384.5 ≈
            // 170.2.
            return Offset(((80000 * lon - 391600 - 400) * k + 500).toFloat(), ((-100000 * lat + 5230300 - 300) * k + 384.5).toFloat())
        }
        /**
         * Used both as a tap point and as the centre of the purple-pixel probe.
         */
        val SUN = at(52.3015, 4.8975)
    }

    /**
     * Empty rule: the activity comes from `App.launch`, and the rule only finds and drives its
     * Compose content.
     */
    @get:Rule val rule = createEmptyComposeRule()

    private fun signIn(name: String = "Ada") {
        // All three location permissions are granted before sign-in, so the app can take fixes and
        // place the user without a prompt.
        shadowOf(App.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        App.signIn(name)
    }

    /**
     * Set by `open` for the running test and read by `tap`, which needs the activity to take its
     * picture; null until `open` runs.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    private fun open(beforeMap: () -> Unit = {}, block: (ActivityScenario<MainActivity>) -> Unit) = App.launch().use {
        scenario = it
        // A long settle covers startup and pack loading before anything is clicked; a prompt with
        // "Close" may cover the tabs and is dismissed when present.
        rule.settle(6000)
        if (shows("Close")) click("Close")
        // `beforeMap` runs after startup but before the Map tab first draws, so it can change what
        // the map will load.
        beforeMap()
        click("Map"); rule.settle(3000)
        // Only the test body is guarded; on failure the full tree is printed and "map-fail" saved
        // before rethrowing, so the test still fails.
        try { block(it) } catch (e: Throwable) {
            println(rule.onAllNodes(isRoot()).printToString(Int.MAX_VALUE)); it.onActivity { a -> Screen.png(a, "map-fail") }; throw e
        }
    }

    /**
     * Taps the first node carrying exactly this text, then gives the UI 1.5 s to react.
     */
    private fun click(text: String) { rule.onAllNodesWithText(text).onFirst().performClick(); rule.settle(1500) }
    /** Shown where a person sees it: the map lays out every pin but places only those it draws. */
    private fun placed(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().any { it.layoutInfo.isPlaced }
    /**
     * Substring match that counts nodes whether or not they are placed, so a pin laid out but not
     * drawn still counts here, unlike `placed`.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun until(done: () -> Boolean): Boolean {
        // Up to 30 rounds of 500 ms. On every fifth round (i = 4, 9, …, 29) the friends list is
        // polled from the server so friends' new positions are fetched. A last check follows the
        // loop.
        repeat(30) { i -> if (done()) return true; if (i % 5 == 4) App.await { App.services.friends.poll() }; rule.settle(500) }
        return done()
    }
    /**
     * A look at the screen (Robolectric draws the window only for a picture, and taps resolve against the
     * frame last drawn), then a tap where the finger lands and the double-tap wait.
     */
    private fun tap(p: Offset? = null, on: SemanticsNodeInteraction = rule.onRoot()) {
        scenario!!.onActivity { Screen.png(it, "map-tap") }
        on.performTouchInput { if (p == null) click() else click(p) }; rule.settle(1500)
    }
    /**
     * Clicks whatever node has this content description, the trail toggle as well as the centring
     * button, then settles 2 s.
     */
    private fun centreOn(desc: String) = rule.onNode(hasContentDescription(desc)).performClick().also { rule.settle(2000) }

    private fun png(s: ActivityScenario<MainActivity>, name: String): android.graphics.Bitmap {
        var file: File? = null
        // `onActivity` runs the block on the main thread before returning, so `file` is set by the
        // time it is decoded.
        s.onActivity { file = Screen.png(it, name) }
        return BitmapFactory.decodeFile(file!!.path)
    }

    /** The seed festival with [edit] applied to its JSON text, until the returned call undoes it. */
    private fun seedEdited(edit: (String) -> String): () -> Unit {
        // The server's own seed list is changed in place, so the edit is seen by every later
        // request until undone.
        val festivals = TestServer.server.seed.festivals as MutableList<SeedFestival>
        val original = festivals.first { it.id == FEST }
        // `edit` works on the raw JSON text, which is parsed back into the object the server
        // serves; a replacement that matches nothing leaves the seed as it was.
        val edited = SeedFestival(FEST, Json.parseToJsonElement(edit(original.raw.toString())).jsonObject)
        // The swap runs inside the server's `read` wrapper, the same way the tests read server
        // state.
        TestServer.server.read { festivals.remove(original); festivals.add(edited) }
        // Undo removes the edited entry and puts the original back at the front of the list.
        return { TestServer.server.read { festivals.remove(edited); festivals.add(0, original) } }
    }

    @Test fun theSeedMapDrawsWithItsStagesAndLabels() {
        signIn()
        open { s ->
            assertTrue(shows("Mirage Fields")); assertTrue(shows("Placeholder map drawn")); assertTrue(!shows("Map unavailable"))
            // The Sun Stage's disc and its name pill (violet and plum) stand on the orange Sun zone.
            val bitmap = png(s, "map-map")
            // Probes a 261 × 101 box from SUN.x − 100 to SUN.x + 160 and SUN.y ± 50. With SUN ≈
            // (214, 170) that is x 114..374 and y 120..220, reaching further right than left.
            var purple = 0
            for (x in (SUN.x - 100).toInt()..(SUN.x + 160).toInt()) for (y in (SUN.y - 50).toInt()..(SUN.y + 50).toInt()) {
                val c = bitmap.getPixel(x, y)
                // Splits the ARGB int into red, green and blue; alpha is ignored.
                val r = (c shr 16) and 255; val g = (c shr 8) and 255; val b = c and 255
                // Low red and green with blue at least 16 above green counts as purple; the orange
                // zone's high red keeps it out.
                if (r < 150 && g < 90 && b > g + 15) purple++
            }
            // More than 800 of the 26,361 probed pixels must match.
            assertTrue("purple pixels $purple", purple > 800)
        }
    }

    @Test fun aChipShowsItsCategoryAndTheLegendHidesFriends() {
        val bruno = Friends.users("Ada", "Bruno")
        Friends.fix(bruno, 52.2985, 4.8975)
        open {
            assertTrue(until { shows("Bruno") })
            // Toilets show only from a closer zoom, or with their chip on.
            val toilets = at(52.3, 4.8985)
            // Without the chip, the toilets are not shown at the opening zoom, so a tap there
            // opens nothing named "Toilets North".
            tap(toilets); assertTrue(!shows("Toilets North"))
            click("Toilets"); tap(toilets)
            assertTrue(shows("Toilets North"))
            // Closes the toilets' sheet before the legend is used.
            rule.onNode(hasContentDescription("Close")).performClick(); rule.settle(1500)
            // The legend opens, and hiding "Friends" takes Bruno's pin off the map.
            rule.onNode(SemanticsMatcher("the legend") {
                SemanticsActions.OnClick in it.config && SemanticsProperties.Text !in it.config && SemanticsProperties.ContentDescription !in it.config
            }).performClick(); rule.settle(1500)
            // Requiring no Role picks the legend's "Friends" entry over any same-text node that
            // carries a role.
            rule.onNode(hasText("Friends") and SemanticsMatcher.keyNotDefined(SemanticsProperties.Role)).performClick(); rule.settle(1500)
            assertTrue(!shows("Bruno"))
            // The legend's Friends entry is stored in the hidden set under "__direct__".
            assertTrue("__direct__" in App.services.mapHiddenCategories.value)
        }
    }

    @Test fun aFriendShowsAsAPinAndFourCloseFriendsAsAPileWhoseRosterOpensTheirDirection() {
        val bruno = Friends.users("Ada", "Bruno")
        Friends.fix(bruno, 52.2985, 4.8975)
        // A pile takes four friends (ConstellationGraph.PILE_MIN_COUNT); fewer fan out as single pins.
        listOf("Carla", "Dara", "Eli", "Fay").forEachIndexed { i, name ->
            Friends.fix(Friends.other(name, bruno.me), 52.2985 + i * 0.00001, 4.9005)
        }
        // The four fixes are 0.00001° of latitude apart, one image pixel or about 1.43 dp. They
        // sit within about 4.3 dp of each other at lon 4.9005, away from Bruno at 4.8975.
        open {
            // Waits for Bruno's single pin and for a pile node whose description contains "4
            // friends".
            assertTrue(until { shows("Bruno") && rule.onAllNodes(hasContentDescription("4 friends", substring = true)).fetchSemanticsNodes().isNotEmpty() })
            // Carla's pin is in the tree but not placed while she is inside the pile.
            assertTrue(!placed("Carla"))
            // Tapping the pile node itself, at its centre, opens its roster.
            tap(on = rule.onNode(hasContentDescription("4 friends", substring = true)))
            assertTrue(shows("Here")); assertTrue(placed("Carla")); assertTrue(placed("Fay"))
            // A roster row opens that friend's live direction.
            rule.onAllNodes(hasText("Carla") and SemanticsMatcher("placed") { it.layoutInfo.isPlaced }).onFirst().performClick(); rule.settle(2000)
            // A "Back" control is taken as the direction screen having opened.
            assertTrue(rule.onAllNodes(hasContentDescription("Back")).fetchSemanticsNodes().isNotEmpty())
        }
    }

    @Test fun tappingAStageShowsWhatPlaysNowAndNext() {
        val now = Instant.now()
        // Builds the JSON start/end pair for a set running from a to b minutes after now;
        // times(-30, 30) is a set that started 30 minutes ago and ends in 30.
        fun times(a: Long, b: Long) = "\"starts_at\":\"${now.plusSeconds(a * 60)}\",\"ends_at\":\"${now.plusSeconds(b * 60)}\""
        val undo = seedEdited {
            // The two replacements make one set play now and one start in an hour; the test
            // expects these as "The Saltflats" and "Kiri & the Dunes".
            it.replace("\"starts_at\":\"@0d14:00\",\"ends_at\":\"@0d15:00\"", times(-30, 30))
                .replace("\"starts_at\":\"@0d16:00\",\"ends_at\":\"@0d17:30\"", times(60, 120))
                // The stage's other sets move to the Moon Tent, so what comes next doesn't hang on the time of day.
                .let { seed -> listOf("s-103", "s-104", "s-201", "s-202", "s-203").fold(seed) { text, id -> text.replace("\"id\":\"$id\",\"stage_id\":\"sun\"", "\"id\":\"$id\",\"stage_id\":\"moon\"") } }
        }
        // `finally` restores the seed even when an assertion fails, since later tests share the
        // server.
        try {
            signIn()
            open {
                tap(SUN)
                assertTrue(shows("Sun Stage")); assertTrue(shows("Now")); assertTrue(shows("The Saltflats"))
                assertTrue(shows("Next")); assertTrue(shows("Kiri & the Dunes"))
            }
        } finally { undo() }
    }

    @Test fun aFixShowsTheUserAndCenterOnMeMovesTheCameraToThem() {
        signIn()
        open {
            centreOn("Center on me")
            // Before any position arrives, centring reports "No position yet."
            assertTrue(shows("No position yet."))
            val lm = App.application.getSystemService(LocationManager::class.java)
            // A GPS fix at (52.3015, 4.9025) with 5 m accuracy, stamped now; it must fall on the
            // grounds for `isOnGrounds`.
            shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 52.3015; longitude = 4.9025; accuracy = 5f; time = System.currentTimeMillis()
            })
            rule.settle(3000)
            centreOn("Center on me")
            assertTrue(!shows("No position yet.") && App.services.location.isOnGrounds.value)
            // The user's marker (their initials) stands where the camera centred, mid-screen.
            val marker = rule.onAllNodesWithText("AD").onFirst().fetchSemanticsNode().boundsInRoot.center
            // The 1000 × 800 dp screen's centre is (500, 400); the marker may be 80 dp off across
            // and 160 dp off vertically.
            assertTrue("marker at $marker", kotlin.math.abs(marker.x - 500) < 80 && kotlin.math.abs(marker.y - 400) < 160)
        }
    }

    @Test fun followModeTurnsTheMapToTheCompassHeadingInTrueNorth() {
        signIn()
        val sensors = App.application.getSystemService(SensorManager::class.java)!!
        // The rotation-vector sensor is added before the app starts, so it exists when the app
        // looks for it.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR))
        open {
            val lm = App.application.getSystemService(LocationManager::class.java)
            shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 52.3015; longitude = 4.9025; accuracy = 5f; time = System.currentTimeMillis()
            })
            rule.settle(3000)
            // Pressed twice after the fix: the first press centres, and the second is expected to
            // start follow mode.
            centreOn("Center on me"); centreOn("Center on me")
            // The phone turned 60° east of magnetic north: a rotation about the vertical axis.
            val rotation = sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
            // Quaternion (0, 0, sin(−30°), cos(−30°)) is a −60° turn about the vertical axis, read
            // as a heading 60° east of magnetic north. The fifth value fills the heading-accuracy
            // slot.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation,
                floatArrayOf(0f, 0f, sin(-PI / 6).toFloat(), cos(-PI / 6).toFloat(), -1f)).setTimestamp(1).build())
            rule.settle(2000)
            val reading = App.services.location.mapHeading.value!!
            // Declination at this place and time turns the magnetic heading into a true one, so
            // the expected angle is 60° plus it, within 0.5°.
            val declination = GeomagneticField(52.3015f, 4.9025f, 0f, System.currentTimeMillis()).declination
            assertTrue(reading.trueNorth)
            assertEquals(60.0 + declination, reading.angleDeg, 0.5)
            // A "Face north" control showing is taken as the map having turned.
            assertTrue("the map turned", rule.onAllNodes(hasContentDescription("Face north")).fetchSemanticsNodes().isNotEmpty())
        }
    }

    @Test fun theUsersTrailShowsAfterFixes() {
        signIn()
        open { s ->
            // Walking across the Oasis Garden.
            val lm = App.application.getSystemService(LocationManager::class.java)
            // Three fixes, west to east along one latitude.
            listOf(4.8975, 4.9, 4.9025).forEach { lon ->
                shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6))
                shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                    latitude = 52.2985; longitude = lon; accuracy = 5f; time = System.currentTimeMillis()
                    // `elapsedRealtimeNanos` comes from the same shadow clock the looper advanced.
                    elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
                })
            }
            rule.settle()
            // All three fixes must reach the trace as fix events.
            assertEquals(3, App.services.trace.events(FEST).count { it.kind == TraceKind.fix })
            // at(52.2985, 4.9).y ≈ 598.8, giving row 598. The fixes lie at x ≈ 214, 500 and 786,
            // so x 300..700 runs along the trail between them.
            val y = at(52.2985, 4.9).y.toInt()
            val before = png(s, "map-trail-off")
            centreOn("Show your trail")
            assertTrue(rule.onAllNodes(hasContentDescription("Hide your trail")).fetchSemanticsNodes().isNotEmpty())
            val after = png(s, "map-trail-on")
            val changed = (300..700).count { x -> before.getPixel(x, y) != after.getPixel(x, y) }
            // More than 300 of those 401 pixels must change once the trail is on.
            assertTrue("changed $changed", changed > 300)
        }
    }

    @Test fun anUnreadableMapImageShowsTheFallback() {
        signIn()
        // The cached map image is overwritten with plain text before the Map tab opens, so
        // decoding fails and the fallback shows.
        open(beforeMap = {
            val url = App.services.packs.pairs.value.getValue(FEST).pack.map!!.imageUrl
            App.services.packs.assetFile(url)!!.writeText("not an image")
        }) {
            assertTrue(shows("Map unavailable")); assertTrue(shows("Could not decode the festival map image."))
        }
    }
}
