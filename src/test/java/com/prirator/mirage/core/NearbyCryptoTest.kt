/*
 * Exercises the nearby-discovery primitives: identifiers derived from a day key and a time bucket,
 * scan filters and key days, the seek and found values matched against a map of day keys, and
 * sealing a message into frames that a Reassembler joins before it is opened. Each positive check
 * is paired with the same call under the other key or altered bytes, which must give null or a
 * different value.
 */
package com.prirator.mirage.core

import com.prirator.mirage.core.nearby.Nearby
import com.prirator.mirage.core.nearby.NearbyTokens
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class NearbyCryptoTest {
    /**
     * Two keys that differ in every byte, plus fixed ns and nv values, keep every result
     * repeatable.
     */
    private val key = ByteArray(32) { it.toByte() }
    private val other = ByteArray(32) { (it + 1).toByte() }
    private val ns = ByteArray(16) { 7 }
    private val nv = ByteArray(8) { 3 }

    @Test fun rotatingIdsDeriveFromTheDayKeyAndBucket() {
        // The identifier is 16 bytes, repeats for the same key and bucket, and changes when either
        // changes.
        val id = Nearby.identifier(key, 100)
        assertEquals(16, id.size)
        assertArrayEquals(id, Nearby.identifier(key, 100))
        assertFalse(id.contentEquals(Nearby.identifier(key, 101)))
        assertFalse(id.contentEquals(Nearby.identifier(other, 100)))
        val now = Instant.parse("2026-07-03T12:00:00Z")
        val day = LocalDate.of(2026, 7, 3)
        val filters = Nearby.scanFilters(now, mapOf(day to key), ZoneOffset.UTC)
        // The test expects the filter at index 1 to hold the identifier for the bucket of now.
        assertArrayEquals(Nearby.identifier(key, Nearby.bucket(now.epochSecond)), filters[1].id)
        // Here now is past the festival's end, and only the day after the start day is returned.
        assertEquals(
            listOf(LocalDate.of(2026, 7, 4)),
            Nearby.keyDays(Instant.parse("2026-07-05T12:00:00Z"), Instant.parse("2026-07-03T10:00:00Z"),
                Instant.parse("2026-07-05T00:00:00Z"), ZoneOffset.UTC),
        )
    }

    @Test fun seekAndFoundOnlyMatchTheRightKey() {
        val day = LocalDate.of(2026, 7, 3)
        val seek = Nearby.seek(key, ns, nv)
        // matchSeek finds the day whose key produced seek; under the other key nothing matches.
        assertEquals(day, Nearby.matchSeek(mapOf(day to key), ns, seek)!!.day)
        assertNull(Nearby.matchSeek(mapOf(day to other), ns, seek))
        val answer = Nearby.found(key, ns, nv, 1, Nearby.ANDROID_P0)
        // checkFound recovers the number and the ANDROID_P0 value passed to found, but only under
        // the key that made the answer.
        assertEquals(Nearby.Found(1, Nearby.ANDROID_P0), Nearby.checkFound(key, ns, nv, answer))
        assertNull(Nearby.checkFound(other, ns, nv, answer))
    }

    @Test fun sealedFramesReassembleAndTamperingIsRefused() {
        val kn = Nearby.kn(key, other, ns, nv)
        val nonce = NearbyTokens.nonce(NearbyTokens.DIRECTION_S_TO_V, 5)
        val message = ByteArray(45) { it.toByte() }
        val sealed = NearbyTokens.seal(kn, nonce, message)
        val frames = NearbyTokens.frames(sealed)
        // The final frame's first byte carries the 0x80 bit.
        assertEquals(0x80, frames.last()[0].toInt() and 0x80)
        val reassembler = NearbyTokens.Reassembler()
        // add returns null until the message is complete, so only the last call yields the whole
        // sealed message.
        val whole = frames.map { reassembler.add(it) }.last()
        assertArrayEquals(message, NearbyTokens.open(kn, nonce, whole!!))
        // Changing one byte of the sealed data makes open return null.
        sealed[0] = (sealed[0] + 1).toByte()
        assertNull(NearbyTokens.open(kn, nonce, sealed))
        // A frame missing in the middle drops the message.
        val r = NearbyTokens.Reassembler()
        assertNull((frames.take(1) + frames.drop(2)).map { r.add(it) }.last())
    }
}
