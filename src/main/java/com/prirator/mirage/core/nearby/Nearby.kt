/*
 * Derives rotating identifiers and short authenticated messages from per-day keys with
 * HMAC-SHA256. Time is split into 15-minute buckets. Each bucket maps to a local day, and that
 * day's key produces the bucket's 16-byte identifier. scanFilters covers the current bucket and
 * both neighbours, so identifiers still match when clocks differ across a boundary. seek builds a
 * tag that matchSeek checks against every day key, and found builds an answer tied to the same NS
 * and NV that checkFound verifies. kv and kn derive further keys from those same nonces.
 */
package com.prirator.mirage.core.nearby

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * "Nearby" derivations. Identifiers rotate every [BUCKET_SECONDS]; seeks/answers
 * are truncated HMAC-SHA256 tags over the nonces NS and NV.
 */
object Nearby {

    /**
     * 900 seconds.
     */
    const val BUCKET_SECONDS: Long = 15 * 60

    const val SERVICE_UUID = "6D697261-6765-4E42-9A1F-0C5E2B7A4D10"
    const val HELLO_UUID = "6D697261-6765-4E42-9A1F-0C5E2B7A4D11"
    const val NS_SIZE = 16

    /**
     * SEEK_SIZE must equal NV_SIZE + TAG_SIZE, since matchSeek splits the message at NV_SIZE.
     */
    const val SEEK_SIZE = 20 // NV(8) || tag(12)
    const val TAG_SIZE = 12
    const val NV_SIZE = 8

    const val FOUND_SIZE = 14 // flags(1) || p0(1) || tag(12)
    const val ANDROID_P0: Byte = 0xBF.toByte()

    const val NI_UUID = "6D697261-6765-4E42-9A1F-0C5E2B7A4D12"

    /**
     * floorDiv rounds down for negatives: -1 gives bucket -1 rather than 0, and 1800 gives 2.
     */
    fun bucket(unixSeconds: Long): Long = Math.floorDiv(unixSeconds, BUCKET_SECONDS)

    /**
     * The day is taken at the bucket's start instant, in the given zone.
     */
    fun keyDay(bucket: Long, zone: ZoneId): LocalDate =
        Instant.ofEpochSecond(bucket * BUCKET_SECONDS).atZone(zone).toLocalDate()

    fun festivalDays(startsAt: Instant, endsAt: Instant, zone: ZoneId): List<LocalDate> {
        val first = startsAt.atZone(zone).toLocalDate()
        // Subtracting a nanosecond makes endsAt exclusive, so an end exactly at midnight leaves
        // out that day. If endsAt is not after startsAt, the list may be empty.
        val last = endsAt.minusNanos(1).atZone(zone).toLocalDate()
        return generateSequence(first) { it.plusDays(1) }.takeWhile { !it.isAfter(last) }.toList()
    }

    fun keyDays(now: Instant, startsAt: Instant, endsAt: Instant, zone: ZoneId): List<LocalDate> {
        val today = now.atZone(zone).toLocalDate()
        // Keeps only festival days within one day of today, so outside the festival the result is
        // empty.
        val nearTone = setOf(today.minusDays(1), today, today.plusDays(1))
        return festivalDays(startsAt, endsAt, zone).filter { it in nearTone }
    }

    /**
     * The bucket is written as 8 big-endian bytes (the ByteBuffer default), and the first 16 bytes
     * of the HMAC are kept.
     */
    fun identifier(key: ByteArray, bucket: Long): ByteArray =
        hmac(key, ascii("mirage-nearby-id"), ByteBuffer.allocate(8).putLong(bucket).array())
            .copyOf(16)

    /**
     * A 16-byte id gives 32 hex characters, grouped 8-4-4-4-12. Fewer than 10 bytes makes
     * substring throw.
     */
    fun uuidString(id: ByteArray): String {
        val h = id.toHex().uppercase()
        return "${h.substring(0, 8)}-${h.substring(8, 12)}-${h.substring(12, 16)}-" +
            "${h.substring(16, 20)}-${h.substring(20)}"
    }

    data class ScanFilter(val bucket: Long, val day: LocalDate, val id: ByteArray?)

    /**
     * For now = 899 s the center is 0, so the buckets are -1, 0 and 1. id is null when keys has no
     * entry for that bucket's day.
     */
    fun scanFilters(now: Instant, keys: Map<LocalDate, ByteArray>, zone: ZoneId): List<ScanFilter> {
        val center = bucket(now.epochSecond)
        return (center - 1..center + 1).map { b ->
            val day = keyDay(b, zone)
            ScanFilter(b, day, keys[day]?.let { identifier(it, b) })
        }
    }

    // MARK: Seeks / answers

    fun seek(key: ByteArray, ns: ByteArray, nv: ByteArray): ByteArray =
        nv + hmac(key, ascii("seek"), ns, nv).copyOf(TAG_SIZE)

    data class SeekMatch(val day: LocalDate, val key: ByteArray, val nv: ByteArray)

    /**
     * Recomputes the tag with each key in map iteration order and returns the first match. It
     * returns null on a wrong length or when no key matches.
     */
    fun matchSeek(keys: Map<LocalDate, ByteArray>, ns: ByteArray, seek: ByteArray): SeekMatch? {
        if (seek.size != SEEK_SIZE) return null
        val nv = seek.copyOfRange(0, NV_SIZE)
        val tag = seek.copyOfRange(NV_SIZE, SEEK_SIZE)
        for ((day, key) in keys)
            if (constantTimeEquals(hmac(key, ascii("seek"), ns, nv).copyOf(TAG_SIZE), tag))
                return SeekMatch(day, key, nv)
        return null
    }

    /**
     * The tag covers flags and p0 as well as NS and NV, so changing either byte makes checkFound
     * return null.
     */
    fun found(key: ByteArray, ns: ByteArray, nv: ByteArray, flags: Byte, p0: Byte): ByteArray =
        byteArrayOf(flags, p0)
            .let { it + hmac(key, ascii("found"), ns, nv, it).copyOf(TAG_SIZE) }

    data class Found(val flags: Byte, val p0: Byte)

    fun checkFound(key: ByteArray, ns: ByteArray, nv: ByteArray, answer: ByteArray): Found? {
        if (answer.size != FOUND_SIZE) return null
        val desc = answer.copyOfRange(0, 2)
        val expected = hmac(key, ascii("found"), ns, nv, desc).copyOf(TAG_SIZE)
        return if (constantTimeEquals(expected, answer.copyOfRange(2, FOUND_SIZE)))
            Found(desc[0], desc[1]) else null
    }

    // MARK: Nearby exchange

    fun kv(seekerKey: ByteArray, ns: ByteArray, nv: ByteArray): ByteArray =
        hmac(seekerKey, ascii("ni-peer"), ns, nv)

    /**
     * The result depends on both keys, so computing it takes the target key and the seeker key.
     */
    fun kn(targetKey: ByteArray, seekerKey: ByteArray, ns: ByteArray, nv: ByteArray): ByteArray =
        hmac(targetKey, ascii("ni"), ns, nv, kv(seekerKey, ns, nv))

    // MARK: helpers

    fun hmac(key: ByteArray, vararg parts: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        // Parts are fed in order with nothing between them.
        parts.forEach(mac::update)
        return mac.doFinal()
    }

    private fun ascii(s: String): ByteArray = s.toByteArray(Charsets.US_ASCII)

    /**
     * Returns false when the lengths differ.
     */
    private fun constantTimeEquals(a: ByteArray, b: ByteArray): Boolean =
        MessageDigest.isEqual(a, b)
}

/** Lowercase-hex encoding of the bytes. */
fun ByteArray.toHex(): String =
    joinToString("") { "%02x".format(it.toInt() and 0xff) }

/** Parses a hex string back into bytes (pair with [toHex]). */
fun String.hexToBytes(): ByteArray =
    ByteArray(length / 2) { substring(it * 2, it * 2 + 2).toInt(16).toByte() }
