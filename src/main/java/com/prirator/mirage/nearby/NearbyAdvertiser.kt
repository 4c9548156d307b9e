/*
 * Advertises a rotating identifier over Bluetooth LE and runs a GATT server that answers one seek
 * per connected central. start() merges the held keys, trace events, pack and availability flows
 * into Inputs, and collectLatest cancels any running run() as soon as any of them changes. run()
 * wakes once per slot, derives that slot's identifier from the day's own key and hands it to
 * arm(). arm() opens the GATT server once, then either starts the advertising set or swaps its
 * data. Advertising callbacks are posted to the main looper, GATT callbacks share centrals, server
 * and ownKeys, and off() tears all of it down.
 */
package com.prirator.mirage.nearby

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertisingSet
import android.bluetooth.le.AdvertisingSetCallback
import android.bluetooth.le.AdvertisingSetParameters
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.util.Log
import com.prirator.mirage.core.model.Pack
import com.prirator.mirage.core.model.TraceEvent
import com.prirator.mirage.core.nearby.Nearby
import com.prirator.mirage.core.nearby.NearbyFindable
import com.prirator.mirage.data.PackStore
import com.prirator.mirage.location.TraceStore
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.time.LocalDate
import java.time.ZoneId
import java.util.Arrays
import java.util.HashMap
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

class NearbyAdvertiser(
		private val context: Context,
		private val keys: NearbyKeys,
		private val trace: TraceStore,
		private val packs: PackStore,
		private val availability: NearbyAvailability
) {

	private companion object {
		const val TAG = "NearbyAdvertiser"

		/**
		 * Standard Bluetooth Client Characteristic Configuration Descriptor, which centrals write
		 * to turn notifications on.
		 */
		val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
		/**
		 * Same UUID as the first characteristic built in service(); both the subscribe handshake
		 * and the seek write are accepted only on it.
		 */
		val HELLO: UUID = UUID.fromString("6D697261-6765-4E42-9A1F-0C5E2B7A4D11")
	}

	/**
	 * Events and pack are already narrowed to the held keys' festival; with no held keys they are
	 * empty and null, so run() never enters its loop.
	 */
	internal data class Inputs(
			val held: HeldKeys?,
			val events: List<TraceEvent>,
			val pack: Pack?,
			val allowed: Boolean
	)

	private var job: Job? = null
	private val main = Handler(Looper.getMainLooper())
	private var setCallback: AdvertisingSetCallback? = null
	private var set: AdvertisingSet? = null
	/**
	 * Identifier last handed to the radio or queued for it; null means nothing is advertised or
	 * the last attempt failed, so the next arm() call retries even with the same id.
	 */
	private var wanted: ByteArray? = null

	private val random = SecureRandom()
	/**
	 * Read by run() and by the GATT write callback, hence volatile; run() replaces it only after
	 * off() has torn down the set and server.
	 */
	@Volatile private var ownKeys: Map<LocalDate, ByteArray> = emptyMap()
	/**
	 * Set in arm() and cleared in off(); GATT callbacks copy it into a local once and do nothing
	 * when it is null.
	 */
	@Volatile private var server: BluetoothGattServer? = null

	/**
	 * ns is the random 16-byte nonce sent on subscribe; done flips on the first seek, so each
	 * central gets at most one answer.
	 */
	private class Central(val ns: ByteArray, var done: Boolean = false)

	/**
	 * Keyed by device address; an entry lives from a successful HELLO subscription until
	 * disconnect or off().
	 */
	private val centrals = HashMap<String, Central>()

	fun start(scope: CoroutineScope) {
		if (job?.isActive == true) return
		job = scope.launch {
			// combine emits only once all four flows have produced a value, and collectLatest
			// cancels the previous run(), including its delay, whenever new Inputs arrive.
			combine(
					keys.held,
					trace.events,
					packs.pairs,
					availability.allowed
			) { held, events, pairs, allowed ->
				Inputs(held, held?.let { events[it.festivalId] } ?: emptyList(),
						held?.let { pairs[it.festivalId]?.pack }, allowed)
			}.collectLatest { run(it) }
		}
	}

	fun stop() {
		job?.cancel()
		job = null
		off()
	}

	private suspend fun run(i: Inputs) {
		// With no held keys or no response, received is empty, so any current keys count as
		// changed.
		val received = i.held?.response?.ownKeys() ?: mapOf()
		if (!NearbyRules.sameKeys(received, ownKeys)) {
			off()
			ownKeys = received
		}
		// Sleep until the next slot begins or findability ends, whichever
		// comes first.
		while (i.allowed && i.pack != null) {
			val now = keys.clock.now()
			val until = NearbyFindable.findableUntil(
					i.events, i.pack.boundary, i.pack.startsAt, i.pack.endsAt, now) ?: return off()
			val bucket = Nearby.bucket(now.epochSecond)
			// The key is picked by the slot's day in the pack's time zone; with no own key for
			// that day, advertising stops.
			val day = ownKeys[Nearby.keyDay(bucket, ZoneId.of(i.pack.timeZone))] ?: return off()
			arm(Nearby.identifier(day, bucket))
			// The next slot starts at (bucket + 1) * 900,000 ms; with bucket 10 and now at
			// 9,500,000 ms that is 9,900,000, so if until is 9,700,000 the delay is 200,000 ms and
			// the loop then rechecks findability.
			delay(minOf((bucket + 1) * 900_000L, until.toEpochMilli())
					- now.toEpochMilli())
		}
		// Reached when advertising is not allowed or no pack is known.
		off()
	}

	// (Re-)arm only when the identifier changed.
	private fun arm(id: ByteArray) {
		if (wanted?.contentEquals(id) == true) return
		// Returning here leaves wanted untouched, so the next tick or input change tries again.
		val manager = context.getSystemService(BluetoothManager::class.java) ?: return
		val advertiser = manager.adapter?.bluetoothLeAdvertiser ?: return
		// The GATT server is opened once and kept across identifier changes; only off() closes it.
		val server = server
		if (server == null) {
			val opened = try {
				manager.openGattServer(context, serverCallback)
			} catch (e: IllegalStateException) {
				Log.w("Nearby", "openGattServer: Bluetooth went off", e)
				return
			} catch (e: SecurityException) {
				Log.w("Nearby", "openGattServer: Bluetooth permission denied", e)
				return
			} ?: return
			val added = try {
				opened.addService(service())
			} catch (e: IllegalStateException) {
				Log.w("Nearby", "addService: Bluetooth went off", e)
				null
			} catch (e: SecurityException) {
				Log.w("Nearby", "addService: Bluetooth permission denied", e)
				null
			}
			// A server without the service is closed rather than kept, so server stays null and
			// the next arm() opens a fresh one.
			if (added != true) {
				try {
					opened.close()
				} catch (e: IllegalStateException) {
					Log.w("Nearby", "closeGattServer: Bluetooth went off", e)
				} catch (e: SecurityException) {
					Log.w("Nearby", "closeGattServer: Bluetooth permission denied", e)
				}
				return
			}
			this.server = opened
		}
		// With a live set only the data is swapped; onAdvertisingDataSet clears wanted if the
		// radio rejects it.
		val current = set
		if (current != null) {
			try {
				current.setAdvertisingData(data(id))
			} catch (e: IllegalStateException) {
				Log.w("Nearby", "setAdvertisingData: Bluetooth went off", e)
				return
			} catch (e: SecurityException) {
				Log.w("Nearby", "setAdvertisingData: Bluetooth permission denied", e)
				return
			}
			wanted = id
			return
		}
		// A previous start is still in flight; the callback replays
		// `wanted` when it lands.
		if (setCallback != null) {
			wanted = id
			return
		}
		// Set before the start call so the pending callback can compare it with the id it started
		// with.
		wanted = id
		val callback = SetCallback(id)
		setCallback = callback
		val started = try {
			advertiser.startAdvertisingSet(
					AdvertisingSetParameters.Builder()
							.setLegacyMode(true)
							.setConnectable(true)
							.setScannable(true)
							.setInterval(AdvertisingSetParameters.INTERVAL_LOW)
							.setTxPowerLevel(AdvertisingSetParameters.TX_POWER_MEDIUM)
							.build(),
					data(id), null, null, null, callback)
		} catch (e: IllegalStateException) {
			Log.w("Nearby", "startAdvertisingSet: Bluetooth went off", e)
			null
		} catch (e: SecurityException) {
			Log.w("Nearby", "startAdvertisingSet: Bluetooth permission denied", e)
			null
		}
		// started is null only when a catch ran; undoing the bookkeeping lets the next arm() start
		// over.
		if (started == null) {
			setCallback = null
			wanted = null
		}
	}

	// The identifier is advertised as a 128-bit service UUID.
	private fun data(id: ByteArray): AdvertiseData {
		// id must hold at least 16 bytes: the buffer reads two big-endian longs for the UUID's
		// high and low halves and throws BufferUnderflowException on fewer.
		val buffer = ByteBuffer.wrap(id)
		return AdvertiseData.Builder()
				.addServiceUuid(ParcelUuid(UUID(buffer.long, buffer.long)))
				.setIncludeDeviceName(false)
				.setIncludeTxPowerLevel(false)
				.build()
	}

	private fun off() {
		// Stopping by callback works whether or not the start has completed; clearing setCallback
		// below makes a late onAdvertisingSetStarted ignore itself.
		setCallback?.let {
			val advertiser = context.getSystemService(BluetoothManager::class.java)
					?.adapter?.bluetoothLeAdvertiser ?: return@let
			try {
				advertiser.stopAdvertisingSet(it)
			} catch (e: IllegalStateException) {
				Log.w("Nearby", "stopAdvertisingSet: Bluetooth went off", e)
			} catch (e: SecurityException) {
				Log.w("Nearby", "stopAdvertisingSet: Bluetooth permission denied", e)
			}
		}
		setCallback = null
		set = null
		wanted = null
		server?.let {
			try {
				// Drop live connections before closing the GATT server.
				context.getSystemService(BluetoothManager::class.java)?.getConnectedDevices(
						BluetoothProfile.GATT_SERVER)?.forEach(it::cancelConnection)
				it.close()
			} catch (e: IllegalStateException) {
				Log.w("Nearby", "closeGattServer: Bluetooth went off", e)
			} catch (e: SecurityException) {
				Log.w("Nearby", "closeGattServer: Bluetooth permission denied", e)
			}
		}
		server = null
		// Nonces belonged to the closed server's connections, so every central must subscribe
		// again.
		synchronized(centrals) { centrals.clear() }
	}

	private inner class SetCallback(
			val startedWith: ByteArray
	) : AdvertisingSetCallback() {

		override fun onAdvertisingSetStarted(
				advertisingSet: AdvertisingSet?,
				txPower: Int,
				status: Int
		) {
			// The identity check drops callbacks from a set that off() or a newer start has
			// replaced.
			main.post {
				if (setCallback !== this) return@post
				if (status != AdvertisingSetCallback.ADVERTISE_SUCCESS || advertisingSet == null) {
					Log.w(TAG, "advertiser failed to start: $status")
					setCallback = null
					wanted = null
					// Only these two statuses are reported as lasting lack of support; other
					// failures just clear state so the next arm() retries.
					if (status == AdvertisingSetCallback.ADVERTISE_FAILED_DATA_TOO_LARGE
							|| status == AdvertisingSetCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED) {
						availability.advertisingUnsupported()
					}
					return@post
				}
				set = advertisingSet
				// Only replay the identifier if the slot moved while
				// the radio was starting.
				wanted?.takeIf { !it.contentEquals(startedWith) }
						?.let {
							try {
								advertisingSet.setAdvertisingData(data(it))
							} catch (e: IllegalStateException) {
								Log.w("Nearby", "setAdvertisingData: Bluetooth went off", e)
								// Pointing wanted back at the id the radio actually carries makes
								// the next arm() with the newer id attempt the swap again.
								wanted = startedWith
								return@post
							} catch (e: SecurityException) {
								Log.w("Nearby", "setAdvertisingData: Bluetooth permission denied", e)
								wanted = startedWith
								return@post
							}
						}
			}
		}

		override fun onAdvertisingDataSet(advertisingSet: AdvertisingSet?, status: Int) {
			main.post {
				if (status != AdvertisingSetCallback.ADVERTISE_SUCCESS) {
					// Forget the identifier so the next tick may retry.
					Log.w(TAG, "advertising data not set: $status")
					// Only the current callback and set may clear wanted, so a stale failure
					// cannot force a needless re-send on a newer set.
					if (setCallback === this && set === advertisingSet) wanted = null
				}
			}
		}
	}

	// Primary service with two characteristics a central can subscribe
	// to and write to.
	private fun service(): BluetoothGattService {
		val service = BluetoothGattService(
				UUID.fromString("6D697261-6765-4E42-9A1F-0C5E2B7A4D10"),
				BluetoothGattService.SERVICE_TYPE_PRIMARY)
		listOf(
				"6D697261-6765-4E42-9A1F-0C5E2B7A4D11",
				"6D697261-6765-4E42-9A1F-0C5E2B7A4D12",
		).forEach {
			val characteristic = BluetoothGattCharacteristic(
					UUID.fromString(it),
					BluetoothGattCharacteristic.PROPERTY_NOTIFY or
							BluetoothGattCharacteristic.PROPERTY_WRITE,
					BluetoothGattCharacteristic.PERMISSION_WRITE)
			characteristic.addDescriptor(BluetoothGattDescriptor(
					CCCD, BluetoothGattDescriptor.PERMISSION_READ or
							BluetoothGattDescriptor.PERMISSION_WRITE))
			service.addCharacteristic(characteristic)
		}
		return service
	}

	// `centrals` is shared with the binder threads and only touched
	// while holding its monitor.
	private val serverCallback = object : BluetoothGattServerCallback() {

		override fun onConnectionStateChange(
				device: BluetoothDevice,
				status: Int,
				newState: Int
		) {
			// Dropping the entry lets the same address subscribe again and get a fresh nonce after
			// reconnecting.
			if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				synchronized(centrals) {
					centrals.remove(device.address)
				}
			}
		}

		override fun onDescriptorReadRequest(
				device: BluetoothDevice,
				requestId: Int,
				offset: Int,
				descriptor: BluetoothGattDescriptor
		) {
			val server = server ?: return
			// Reports notifications enabled only when a subscribed central reads HELLO's
			// descriptor; the other characteristic always reads as disabled.
			val enabled = synchronized(centrals) { centrals[device.address] } != null &&
					descriptor.characteristic.uuid == HELLO
			val value = if (enabled) BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
					else BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
			try {
				// The slice start is clamped to the value length, so an offset past the end
				// returns an empty array instead of throwing.
				server.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS,
						offset, value.copyOfRange(minOf(offset, value.size), value.size))
			} catch (e: IllegalStateException) {
				Log.w("Nearby", "sendResponse: Bluetooth went off", e)
			} catch (e: SecurityException) {
				Log.w("Nearby", "sendResponse: Bluetooth permission denied", e)
			}
		}

		override fun onDescriptorWriteRequest(
				device: BluetoothDevice,
				requestId: Int,
				descriptor: BluetoothGattDescriptor,
				preparedWrite: Boolean,
				responseNeeded: Boolean,
				offset: Int,
				value: ByteArray?
		) {
			val server = server ?: return
			// Acknowledged before any check, so writes to other descriptors or disable values
			// succeed but change nothing.
			if (responseNeeded) {
				try {
					server.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS,
							0, null)
				} catch (e: IllegalStateException) {
					Log.w("Nearby", "sendResponse: Bluetooth went off", e)
				} catch (e: SecurityException) {
					Log.w("Nearby", "sendResponse: Bluetooth permission denied", e)
				}
			}
			val characteristic = descriptor.characteristic
			if (characteristic.uuid != HELLO || !Arrays.equals(
							BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, value)) {
				return
			}
			// putIfAbsent keeps the first nonce per address, so a repeated enable write gets no
			// second notification and its fresh nonce is dropped.
			val ns = ByteArray(16).also(random::nextBytes)
			if (!synchronized(centrals) {
						centrals.putIfAbsent(device.address, Central(ns)) == null
					}) {
				return
			}
			try {
				server.notifyCharacteristicChanged(device, characteristic, false, ns)
			} catch (e: IllegalStateException) {
				Log.w("Nearby", "notifyCharacteristicChanged: Bluetooth went off", e)
			} catch (e: SecurityException) {
				Log.w("Nearby", "notifyCharacteristicChanged: Bluetooth permission denied", e)
			}
		}

		override fun onCharacteristicWriteRequest(
				device: BluetoothDevice,
				requestId: Int,
				characteristic: BluetoothGattCharacteristic,
				preparedWrite: Boolean,
				responseNeeded: Boolean,
				offset: Int,
				value: ByteArray?
		) {
			val server = server ?: return
			if (responseNeeded) {
				try {
					server.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS,
							0, null)
				} catch (e: IllegalStateException) {
					Log.w("Nearby", "sendResponse: Bluetooth went off", e)
				} catch (e: SecurityException) {
					Log.w("Nearby", "sendResponse: Bluetooth permission denied", e)
				}
			}
			// As with descriptors, the acknowledgement above is sent even when the write is
			// ignored here.
			if (characteristic.uuid != HELLO || value == null) return
			// A seek from a central that never subscribed is not worth
			// our time, and one central gets exactly one answer.
			val ns = synchronized(centrals) {
				val central = centrals[device.address] ?: return
				if (central.done) return
				// Marking done under the lock means two concurrent writes cannot both be answered;
				// the returns above leave through the inline synchronized block and release the
				// monitor.
				central.done = true
				central.ns
			}
			// A seek matching none of ownKeys gets no reply, yet done stays set, so that central
			// cannot try again on this connection.
			val answer = Nearby.matchSeek(ownKeys, ns, value) ?: return
			try {
				server.notifyCharacteristicChanged(
						device, characteristic, false,
						Nearby.found(answer.key, ns, answer.nv, 0, -65))
			} catch (e: IllegalStateException) {
				Log.w("Nearby", "notifyCharacteristicChanged: Bluetooth went off", e)
			} catch (e: SecurityException) {
				Log.w("Nearby", "notifyCharacteristicChanged: Bluetooth permission denied", e)
			}
		}
	}
}
