/*
 * Tests finding a friend over Bluetooth against Robolectric's shadow adapter, advertiser, scanner
 * and GATT. The app's own Nearby helpers compute what the other phone would send. bluetoothOn
 * grants the three Bluetooth permissions, enables the adapter and declares BLE support; each test
 * that needs it calls it before launchHere. rotatingId fetches a user's daily keys from the server
 * and derives the current time bucket's id the way the app does, so tests can check or build
 * advertisements. The last two tests cover asking a quiet friend and look sessions, using an
 * advanced system clock.
 */
package com.prirator.mirage.friends

import android.Manifest
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.pm.PackageManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.Lifecycle
import com.prirator.mirage.core.nearby.Nearby
import com.prirator.mirage.host.App
import com.prirator.mirage.host.MirageTestRunner
import com.prirator.mirage.host.TestServer
import com.prirator.mirage.host.settle
import com.prirator.mirage.ui.friends.LookSessions
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock

/** Finding a friend nearby over Bluetooth, being findable, asking a quiet friend to open the app, and looking for them. */
@RunWith(MirageTestRunner::class)
@Config(qualifiers = "w360dp-h2400dp")
class NearbyTest {
    companion object { @BeforeClass @JvmStatic fun server() { TestServer.use() } }

    @get:Rule val rule = createEmptyComposeRule()

    /**
     * The adapter is looked up again from the system service on every access.
     */
    private val adapter get() = App.application.getSystemService(BluetoothManager::class.java)!!.adapter

    private fun bluetoothOn() {
        shadowOf(App.application).grantPermissions(Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(adapter).setEnabled(true)
        shadowOf(App.application.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
    }

    /** [token]'s own key for now's day, and the rotating id the phone holding it advertises. */
    private fun rotatingId(token: String): Pair<ByteArray, UUID> {
        // The nearby endpoint returns an "own" array of objects, each with a "day" date and a
        // Base64 "key".
        val own = TestServer.call("GET", "/v1/festivals/${Friends.FEST}/nearby", token)["own"]!!.jsonArray
        val bucket = Nearby.bucket(Instant.now().epochSecond)
        // The key's day comes from the festival pack's time zone, so a bucket near midnight maps
        // to the pack's local date, not the JVM's.
        val day = Nearby.keyDay(bucket, ZoneId.of(App.services.packs.pairs.value[Friends.FEST]!!.pack.timeZone))
        // first throws if the server returned no key for that day.
        val key = own.map { it.jsonObject }.first { LocalDate.parse(it["day"]!!.jsonPrimitive.content) == day }["key"]!!.jsonPrimitive.content
            .let { Base64.getDecoder().decode(it) }
        val id = ByteBuffer.wrap(Nearby.identifier(key, bucket))
        // ByteBuffer reads big-endian by default; the first long becomes the UUID's most
        // significant bits, because the arguments are evaluated in order.
        return key to UUID(id.long, id.long)
    }

    @Test fun theAppAdvertisesItsRotatingIdWhileVisible() {
        Friends.users("Ada", "Bruno")
        bluetoothOn()
        rule.launchHere(wait = "Friends") { scenario ->
            rule.until { shadowOf(adapter.bluetoothLeAdvertiser).advertisingSetRequestCount > 0 }
            val (_, id) = rotatingId(App.services.api.token!!)
            // The advertisement must list exactly one service UUID, the app user's rotating id.
            assertEquals(listOf(id), shadowOf(adapter.bluetoothLeAdvertiser).lastAdvertisingData.serviceUuids.map { it.uuid })
            // Hidden, the set stops; visible again, it starts anew.
            scenario.moveToState(Lifecycle.State.CREATED)
            assertEquals(0, shadowOf(adapter.bluetoothLeAdvertiser).advertisingSetRequestCount)
            scenario.moveToState(Lifecycle.State.RESUMED)
            rule.settle(2000)
            // Exactly one set after resuming, so the stopped set was not counted again.
            assertEquals(1, shadowOf(adapter.bluetoothLeAdvertiser).advertisingSetRequestCount)
        }
    }

    @Test fun aScanOfTheFriendsRotatingIdShowsThemClose() {
        val bruno = Friends.users("Ada", "Bruno")
        Friends.fix(bruno, 52.3015, 4.8975)
        bluetoothOn()
        rule.launchHere { _ ->
            rule.onNodeWithText("Bruno", substring = true).performClick()
            // Opening Bruno's profile is expected to start a scan, which registers a callback.
            rule.until { shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isNotEmpty() }
            val (key, id) = rotatingId(bruno.otherToken)
            // Bruno's phone advertising its id: flags, then the complete list of 128-bit service ids.
            val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putLong(id.leastSignificantBits).putLong(id.mostSignificantBits).array()
            val record = ScanRecord.parseFromBytes(byteArrayOf(2, 1, 6, 17, 7) + uuid)
            val device = adapter.getRemoteDevice("11:22:33:44:55:66")
            // Reports one result at RSSI -50 through the first registered callback.
            shadowOf(adapter.bluetoothLeScanner).scanCallbacks.first().onScanResult(1, ScanResult(device, record, -50, 0))
            rule.settle(500)
            // Bruno's phone answers the GATT exchange.
            val gatt: BluetoothGatt = shadowOf(device).bluetoothGatts.single()
            val service = BluetoothGattService(UUID.fromString(Nearby.SERVICE_UUID), BluetoothGattService.SERVICE_TYPE_PRIMARY)
            val hello = BluetoothGattCharacteristic(UUID.fromString(Nearby.HELLO_UUID),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE)
            val cccd = BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE)
            hello.addDescriptor(cccd); service.addCharacteristic(hello)
            shadowOf(gatt).addDiscoverableService(service)
            // Without this, the shadow would not let the app turn on notifications for hello.
            shadowOf(gatt).allowCharacteristicNotification(hello)
            val callback = shadowOf(gatt).gattCallback
            // The fixed 16 bytes 0, 1, …, 15 that Bruno's side sends first as ns.
            val ns = ByteArray(16) { it.toByte() }
            // The callbacks come in the order of a real connection: connect, discover services,
            // descriptor written, then the first notification. A settle after each lets the app's
            // handler run before the next.
            callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED); rule.settle(300)
            callback.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS); rule.settle(300)
            callback.onDescriptorWrite(gatt, cccd, BluetoothGatt.GATT_SUCCESS); rule.settle(300)
            callback.onCharacteristicChanged(gatt, hello, ns); rule.settle(300)
            // The app's answer to ns is the last value it wrote to hello.
            val seek = shadowOf(gatt).latestWrittenBytes
            // The seek is checked against Bruno's key alone, filed under LocalDate.MIN; the !!
            // fails the test if it does not match.
            val match = Nearby.matchSeek(mapOf(LocalDate.MIN to key), ns, seek)!!
            callback.onCharacteristicWrite(gatt, hello, BluetoothGatt.GATT_SUCCESS); rule.settle(300)
            callback.onCharacteristicChanged(gatt, hello, Nearby.found(key, ns, match.nv, 0, Nearby.ANDROID_P0)); rule.settle(300)
            // Eight RSSI reads at -45, half a second apart, stronger than the scan's -50.
            repeat(8) { callback.onReadRemoteRssi(gatt, -45, BluetoothGatt.GATT_SUCCESS); rule.settle(500) }
            rule.until { has("Right here") || has("Close") }
            // Repeats the check because until only prints the screen when it gives up.
            assertTrue(rule.has("Right here") || rule.has("Close"))
        }
    }

    @Test fun aQuietFriendIsAskedOnceAndARepeatIsHeldBack() {
        val bruno = Friends.users("Ada", "Bruno")
        Friends.fix(bruno, 52.3015, 4.8975, agoMs = 3 * 60_000)
        bluetoothOn()
        rule.launchHere { _ ->
            rule.onNodeWithText("Bruno", substring = true).performClick()
            rule.settle(3000)
            // Ten quiet seconds without an answer over Bluetooth.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(11))
            rule.until { has("Ask Bruno") }
            // until matched a substring; the click targets the button's full text.
            rule.onNodeWithText("Ask Bruno to open Mirage").performSemanticsAction(SemanticsActions.OnClick)
            rule.settle(2000)
            rule.onNodeWithText("Asked").assertIsNotEnabled()
            // The server files seeks under festival, asker and asked, joined with "|".
            val key = "${Friends.FEST}|${bruno.me.id}|${bruno.otherId}"
            val first = TestServer.server.read { s -> s.seeks[key] }
            assertTrue(first != null)
            // A second ask goes straight through the service, as a repeated tap would.
            App.await { App.services.seekRequests.ask(Friends.FEST, bruno.otherId) }
            // The held-back repeat must leave the stored seek equal to the first one.
            assertEquals(first, TestServer.server.read { s -> s.seeks[key] })
        }
    }

    @Test fun aLookSessionRenewsAndEnds() {
        val bruno = Friends.users("Ada", "Bruno")
        Friends.fix(bruno, 52.3015, 4.8975)
        // Returns the expiry of the single look from the app user to Bruno, or null if there are
        // none or several.
        fun look() = TestServer.server.read { s -> s.looks.values.singleOrNull { it.from == bruno.me.id && it.to == bruno.otherId }?.expiresAt }
        rule.launchHere { _ ->
            rule.onNodeWithText("Bruno", substring = true).performClick()
            rule.until { look() != null }
            val first = look()!!
            // Lets 50 ms of real time pass, so a renewal during the next settle can give a
            // strictly later expiry.
            Thread.sleep(50)
            rule.settle(6000)
            assertTrue(look()!! > first)
            // Sixteen minutes pass on the system clock with no further renewal from the test.
            ShadowSystemClock.advanceBy(Duration.ofMinutes(16))
            rule.settle(6000)
            val key = LookSessions.key(Friends.FEST, bruno.otherId)
            // The session must leave held and show up in the loops' ended set.
            assertTrue(key !in App.services.lookSessions.held.value && key in App.services.lookSessions.loops.value.ended)
        }
    }
}
