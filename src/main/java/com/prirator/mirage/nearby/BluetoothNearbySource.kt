/*
 * Finds one friend's device over Bluetooth LE, proves it holds that day's key, and then streams
 * its signal strength as NearbyAnswer values. A coroutine loop watches held keys and permission,
 * and rebuilds the scan filters from the friend's per-day keys each bucket. Scan results open one
 * GATT session at a time. The session then passes through connect, service discovery, subscribing
 * to HELLO, seek writes, the challenge and proof check, and then repeated RSSI reads. Every
 * callback is posted to the main looper, so the shared skip table, filters and session slot are
 * only touched from one thread.
 */
package com.prirator.mirage.nearby

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.os.SystemClock
import android.util.Log
import com.prirator.mirage.core.nearby.Nearby
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn

/**
 * BLE implementation of [NearbySource]. While allowed and keys are held, it scans for
 * the friend's per-day service UUIDs and rebuilds the filters at each bucket boundary.
 * For each matching advertisement, one peripheral at a time:
 * 1) connect, discover the service, enable notifications on HELLO;
 * 2) write a seek once subscribed and again in reply to the challenge;
 * 3) check the proof, then read RSSI every [RSSI_GAP_MS] and emit it.
 * A failed handshake skips that device for [SKIP_MS].
 */
class BluetoothNearbySource(
    private val context: Context,
    private val keys: NearbyKeys,
    private val availability: NearbyAvailability,
    private val timeZone: (String) -> String?,
) : NearbySource {

    /**
     * Emits false when the held keys are null, because isNullOrEmpty of a null key map is true,
     * and also when the friend has no keys or nearby use is not allowed.
     */
    override fun canSeek(friendId: String): Flow<Boolean> =
        combine(keys.held, availability.allowed) { held, allowed ->
            allowed && !held?.response?.friendKeys(friendId).isNullOrEmpty()
        }

    override fun answers(friendId: String): Flow<NearbyAnswer> = callbackFlow {
        // With no adapter the flow still has to suspend in awaitClose, because callbackFlow throws
        // if its block returns without it; the collector then sees no answers until it cancels.
        val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
        if (adapter == null) { awaitClose { }; return@callbackFlow }

        val main = Handler(Looper.getMainLooper())
        val random = SecureRandom()
        // Addresses that failed a handshake -> not reconnected before the stored time.
        val skipped = HashMap<String, Long>()
        // Service UUID of each scan filter -> the friend's key for that day.
        var filters: Map<UUID, ByteArray> = emptyMap()
        // One peripheral at a time until it is done.
        var session: Session? = null
        // Tracks whether the current scanCallback has a live scan, so stopScan only stops a scan
        // that was started and never one whose start threw.
        var scanning = false

        // Unlike end, this records a skip deadline of now plus 30 s for the address. Both remove
        // the pending timeout and RSSI runnables and close the connection. Both clear the slot
        // only if it still holds this session, so a stale session cannot free a newer one.
        fun fail(s: Session) {
            skipped[s.gatt.device.address] = SystemClock.elapsedRealtime() + SKIP_MS
            main.removeCallbacks(s.timeout); main.removeCallbacks(s.nextRssi)
            s.gatt.disconnect(); s.gatt.close()
            if (session === s) session = null
        }

        // Ends the session without skipping the peripheral.
        fun end(s: Session) {
            main.removeCallbacks(s.timeout); main.removeCallbacks(s.nextRssi)
            s.gatt.disconnect(); s.gatt.close()
            if (session === s) session = null
        }

        // A failed read gets no callback to continue from, so the session is ended here.
        fun readRssi(s: Session) {
            // The identity check makes a queued nextRssi from an ended session do nothing.
            if (session === s && !s.gatt.readRemoteRssi()) end(s)
        }

        // A fresh 8-byte nonce is stored on the session before each write, so the proof check
        // later uses the nonce of the latest seek sent.
        fun writeSeek(s: Session, ch: BluetoothGattCharacteristic, seek: ByteArray) {
            val nv = ByteArray(8).also(random::nextBytes)
            s.nv = nv
            if (s.gatt.writeCharacteristic(
                    ch, Nearby.seek(s.key, seek, nv),
                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
                ) != BluetoothGatt.GATT_SUCCESS
            ) fail(s)
        }

        // Every callback is checked against the session it was made for.
        val gattCallback = object : BluetoothGattCallback() {
            // A failed read emits nothing but still schedules the next one. Reads repeat every 500
            // ms until the session ends, and each answer carries the p0 recorded at verification.
            override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) {
                main.post {
                    val s = session?.takeIf { it.gatt === gatt } ?: return@post
                    if (status == BluetoothGatt.GATT_SUCCESS)
                        trySend(NearbyAnswer(SystemClock.elapsedRealtime(), rssi, s.p0!!))
                    main.postDelayed(s.nextRssi, RSSI_GAP_MS)
                }
            }

            // Only connected and disconnected states act; any other state is ignored.
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, state: Int) {
                main.post {
                    val s = session?.takeIf { it.gatt === gatt } ?: return@post
                    when (state) {
                        BluetoothProfile.STATE_CONNECTED -> {
                            // Discovery starts as soon as the link is up; if it cannot start, the
                            // address is skipped.
                            if (!gatt.discoverServices()) fail(s)
                        }
                        BluetoothProfile.STATE_DISCONNECTED -> {
                            // a disconnect after verification is a clean end, otherwise a failure
                            if (s.steps.isVerified) end(s) else fail(s)
                        }
                    }
                }
            }

            // Any missing piece, such as the service, HELLO, its configuration descriptor or the
            // notification setup, fails the session, because later steps need notifications on
            // HELLO.
            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                main.post {
                    val s = session?.takeIf { it.gatt === gatt } ?: return@post
                    if (status != BluetoothGatt.GATT_SUCCESS) return@post fail(s)
                    val ch = gatt.getService(SERVICE)?.getCharacteristic(HELLO)
                        ?: return@post fail(s)
                    val cccd = ch.getDescriptor(CCCD) ?: return@post fail(s)
                    if (!gatt.setCharacteristicNotification(ch, true)) return@post fail(s)
                    if (gatt.writeDescriptor(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                        != BluetoothGatt.GATT_SUCCESS) fail(s)
                }
            }

            override fun onDescriptorWrite(
                gatt: BluetoothGatt, d: BluetoothGattDescriptor, status: Int,
            ) {
                main.post {
                    val s = session?.takeIf { it.gatt === gatt } ?: return@post
                    if (status != BluetoothGatt.GATT_SUCCESS) return@post fail(s)
                    // A null from subscribed means SeekSteps does not want a seek written yet, so
                    // nothing is sent.
                    val seek = s.steps.subscribed() ?: return@post
                    writeSeek(s, d.getCharacteristic(), seek)
                }
            }

            // The first HELLO notification is treated as the challenge and the next one as the
            // proof. Notifications after verification fall through both branches and are ignored.
            override fun onCharacteristicChanged(
                gatt: BluetoothGatt, ch: BluetoothGattCharacteristic, value: ByteArray,
            ) {
                main.post {
                    val s = session?.takeIf { it.gatt === gatt } ?: return@post
                    if (ch.uuid != HELLO) return@post
                    val answered = s.steps.answered
                    if (answered == null) {
                        // The challenge must be exactly 16 bytes.
                        if (value.size != 16) return@post fail(s)
                        val seek = s.steps.challenge(value) ?: return@post
                        writeSeek(s, ch, seek)
                    } else if (!s.steps.isVerified) {
                        // The proof is checked against the session key, the seek that was answered
                        // and the nonce of the last write; a null result fails the session.
                        val token = Nearby.checkFound(s.key, answered, s.nv!!, value)
                            ?: return@post fail(s)
                        // Once verified, the handshake timer no longer applies, so the session
                        // lasts until a disconnect or a read that cannot start.
                        main.removeCallbacks(s.timeout)
                        s.p0 = token.p0.toInt()
                        if (s.steps.verified()) readRssi(s)
                    }
                }
            }

            // A failed write skips the device. A successful one lets SeekSteps decide whether RSSI
            // reading can begin.
            override fun onCharacteristicWrite(
                gatt: BluetoothGatt, ch: BluetoothGattCharacteristic, status: Int,
            ) {
                main.post {
                    val s = session?.takeIf { it.gatt === gatt } ?: return@post
                    if (status != BluetoothGatt.GATT_SUCCESS) return@post fail(s)
                    if (s.steps.seekWritten()) readRssi(s)
                }
            }
        }

        var scanCallback: ScanCallback? = null

        // scanning is cleared even when no scanner is available, so a later stop does not try
        // again.
        fun stopScan() {
            val callback = scanCallback
            if (scanning && callback != null) {
                val scad = adapter.bluetoothLeScanner
                if (scad != null) {
                    // Bluetooth can be turned off or the permission revoked at any time.
                    try { scad.stopScan(callback) }
                    catch (e: IllegalStateException) { Log.w("Nearby", "stopScan: Bluetooth went off", e) }
                    catch (e: SecurityException) { Log.w("Nearby", "stopScan: Bluetooth permission denied", e) }
                }
            }
            scanning = false
        }

        // Each scan gets a new callback object, so results from a replaced scan fail the identity
        // check below.
        fun newScanCallback(): ScanCallback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                main.post {
                    // A result queued before the scan was replaced or stopped is ignored.
                    if (scanCallback !== this || !scanning || session != null) return@post
                    val device = result.device
                    val addr = device.address
                    // An address with no entry reads as 0 and is never skipped.
                    if ((skipped[addr] ?: 0L) > SystemClock.elapsedRealtime()) return@post
                    val sr = result.scanRecord ?: return@post
                    // The first advertised service UUID that matches a current filter chooses
                    // which day's key the session uses.
                    val key = sr.serviceUuids?.firstNotNullOfOrNull { filters[it.uuid] } ?: return@post
                    val gatt = device.connectGatt(
                        context, false, gattCallback, BluetoothDevice.TRANSPORT_LE,
                    )
                    // When no connection object is returned, the address is skipped for 30 s and
                    // no session is opened.
                    if (gatt == null) {
                        skipped[addr] = SystemClock.elapsedRealtime() + SKIP_MS
                    } else {
                        val s = Session(gatt, key)
                        // The runnables are built once and stored, so removeCallbacks later
                        // targets the same instances that were posted.
                        s.timeout = Runnable { fail(s) }
                        s.nextRssi = Runnable { readRssi(s) }
                        session = s
                        // A peripheral that has not been verified within 5 s is failed and
                        // skipped.
                        main.postDelayed(s.timeout, HANDSHAKE_MS)
                    }
                }
            }

            override fun onScanFailed(errorCode: Int) {
                main.post {
                    Log.w(TAG, "scan failed: $errorCode")
                    if (scanCallback === this) scanning = false  // a late callback must not clear a newer scan
                }
            }
        }

        // The input is null when use is not allowed, when there are no held keys, when the
        // festival has no time zone or when the friend has no keys. The distinctUntilChanged step
        // treats inputs with the same zone and keys as equal, so a repeated emission does not
        // restart the scan.
        val input = combine(keys.held, availability.allowed) { root, allow ->
            if (!allow || root == null) return@combine null
            val zone = ZoneId.of(timeZone(root.festivalId) ?: return@combine null)
            val keys = root.response.friendKeys(friendId).takeIf { it.isNotEmpty() }
            keys?.let { ScanInput(zone, it) }
        }.distinctUntilChanged { a, b ->
            a === b ||
                (a != null && b != null && a.zone == b.zone &&
                    NearbyRules.sameKeys(a.friendKeys, b.friendKeys))
        }

        // collectLatest cancels the running loop when the input changes. Each new input first
        // stops the scan and ends any session, and a null input leaves everything stopped.
        val job = launch {
            input.collectLatest { source ->
                stopScan()
                session?.let(::end)
                if (source == null) return@collectLatest

                // Each pass sets the filters for the current time and then sleeps until the next
                // bucket boundary. The delay treats bucket k as ending at (k+1) × 900,000 ms. If
                // the current bucket is 1 and now is 1,000,000 ms, it sleeps (2 × 900,000) −
                // 1,000,000 = 800,000 ms.
                while (true) {
                    val now = keys.clock.now()
                    val seeks = Nearby.scanFilters(now, source.friendKeys, source.zone)
                    // Seeks with no id are dropped. The 16 id bytes are read as two big-endian
                    // longs to form the UUID. getValue requires each seek's day to be a key in
                    // friendKeys.
                    filters = seeks.mapNotNull { seek ->
                        seek.id?.let { id ->
                            ByteBuffer.wrap(id).let { UUID(it.long, it.long) } to
                                source.friendKeys.getValue(seek.day)
                        }
                    }.toMap()
                    // The old scan is stopped before starting one with the new filters. If no
                    // filters remain or there is no scanner, nothing scans in this bucket, but the
                    // loop still waits and retries.
                    stopScan()
                    val scad = adapter.bluetoothLeScanner
                    if (filters.isNotEmpty() && scad != null) {
                        val settings = ScanSettings.Builder()
                            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
                        val scanFilters = filters.keys.map { id ->
                            ScanFilter.Builder().setServiceUuid(ParcelUuid(id)).build()
                        }
                        val callback = newScanCallback()
                        scanCallback = callback
                        // scanning is true only if startScan returned without throwing.
                        scanning = try {
                            scad.startScan(scanFilters, settings, callback)
                            true
                        } catch (e: IllegalStateException) {
                            Log.w("Nearby", "startScan: Bluetooth went off", e); false
                        } catch (e: SecurityException) {
                            Log.w("Nearby", "startScan: Bluetooth permission denied", e); false
                        }
                    }
                    // Sleep until the next bucket boundary, then rebuild the filters.
                    delay((Nearby.bucket(now.epochSecond) + 1) * 900_000L - now.toEpochMilli())
                }
            }
        }

        // When the collector cancels, the loop stops, the scan is stopped and any open session is
        // ended without a skip.
        awaitClose { job.cancel(); stopScan(); session?.let(::end) }
    }.flowOn(Dispatchers.Main.immediate)  // the constructions above assume one thread

    private class ScanInput(
        val zone: ZoneId,
        val friendKeys: Map<LocalDate, ByteArray>,
    )

    /**
     * Holds the state of the single connected peripheral. It is created only from a scan result
     * and released by fail or end.
     */
    private class Session(val gatt: BluetoothGatt, val key: ByteArray) {
        val steps = SeekSteps()
        // Holds the nonce of the most recent seek write, which the proof check needs.
        var nv: ByteArray? = null
        // Set only when the proof verifies, and copied into every answer.
        var p0: Int? = null
        var timeout: Runnable = Runnable { }
        var nextRssi: Runnable = Runnable { }
    }

    private companion object {
        const val TAG = "BluetoothNearbySource"
        // A peripheral that goes silent must not hold the one session slot forever.
        const val HANDSHAKE_MS = 5_000L
        // pause between RSSI reads
        const val RSSI_GAP_MS = 500L
        // after a failure, do not reconnect to the same address for 30 s
        const val SKIP_MS = 30_000L
        val SERVICE: UUID = UUID.fromString("6D697261-6765-4E42-9A1F-0C5E2B7A4D10")
        val HELLO: UUID = UUID.fromString("6D697261-6765-4E42-9A1F-0C5E2B7A4D11")
        /**
         * The standard client characteristic configuration descriptor; writing the notification
         * value to it turns on HELLO notifications.
         */
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
