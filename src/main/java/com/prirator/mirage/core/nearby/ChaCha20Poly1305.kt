/*
 * Implements the ChaCha20 stream cipher and a Poly1305 authenticator whose one-time key comes from
 * ChaCha20 block 0, using ByteBuffer for little-endian word handling and BigInteger for the
 * Poly1305 arithmetic. block builds one 64-byte keystream block, chacha20 XORs successive blocks
 * over its input, and tag pads the ciphertext, appends length fields and runs poly1305. Because
 * tag always consumes block 0, the counter given to chacha20 decides whether the same keystream
 * block is reused.
 */
package com.prirator.mirage.core.nearby

import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.ByteOrder

object ChaCha20Poly1305 {

    /**
     * Builds the 16-word state with the four fixed constant words, the key in words 4 to 11, the
     * counter in word 12 and the nonce in words 13 to 15. The key needs at least 32 bytes and the
     * nonce at least 12, or getInt throws IndexOutOfBoundsException.
     */
    private fun block(key: ByteArray, counter: Int, nonce: ByteArray): ByteArray {
        val k = ByteBuffer.wrap(key).order(ByteOrder.LITTLE_ENDIAN)
        val n = ByteBuffer.wrap(nonce).order(ByteOrder.LITTLE_ENDIAN)
        val s = IntArray(16)
        s[0] = 0x61707865; s[1] = 0x3320646e; s[2] = 0x79622d32; s[3] = 0x6b206574
        for (i in 0 until 8) s[4 + i] = k.getInt(i * 4)
        s[12] = counter
        for (i in 0 until 3) s[13 + i] = n.getInt(i * 4)
        // The rounds mix w, while s keeps the input state so it can be added back at the end.
        val w = s.copyOf()

        fun qr(a: Int, b: Int, c: Int, d: Int) {
            w[a] += w[b]; w[d] = rotl(w[d] xor w[a], 16)
            w[c] += w[d]; w[b] = rotl(w[b] xor w[c], 12)
            w[a] += w[b]; w[d] = rotl(w[d] xor w[a], 8)
            w[c] += w[d]; w[b] = rotl(w[b] xor w[c], 7)
        }

        // Each pass runs a column round and then a diagonal round, so ten passes give twenty
        // rounds.
        repeat(10) {
            qr(0, 4, 8, 12); qr(1, 5, 9, 13); qr(2, 6, 10, 14); qr(3, 7, 11, 15)
            qr(0, 5, 10, 15); qr(1, 6, 11, 12); qr(2, 7, 8, 13); qr(3, 4, 9, 14)
        }
        val out = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN)
        // Int addition wraps modulo 2^32, which gives the word-wise sum.
        for (i in 0 until 16) out.putInt(w[i] + s[i])
        return out.array()
    }

    /**
     * Shift amounts are only 7, 8, 12 or 16, so neither shift is ever 0 or 32.
     */
    private fun rotl(v: Int, c: Int): Int = (v shl c) or (v ushr (32 - c))

    /**
     * Encrypts and decrypts alike. Each 64-byte chunk uses the next counter value: a 130-byte
     * input uses counter, counter+1 and counter+2, taking 2 bytes of the last block. Empty input
     * returns an empty array without calling block.
     */
    fun chacha20(key: ByteArray, nonce: ByteArray, counter: Int, input: ByteArray): ByteArray {
        val output = ByteArray(input.size)
        var c = counter
        var off = 0
        while (off < input.size) {
            val ks = block(key, c++, nonce)
            val n = minOf(64, input.size - off)
            for (i in 0 until n) output[off + i] = (input[off + i].toInt() xor ks[i].toInt()).toByte()
            off += 64
        }
        return output
    }

    /**
     * P is 2^130 - 5, and CLAMP clears the r bits that Poly1305 requires to be zero.
     */
    private val P = BigInteger.ONE.shiftLeft(130).subtract(BigInteger.valueOf(5))
    private val CLAMP = BigInteger("0ffffffc0ffffffc0ffffffc0fffffff", 16)

    /**
     * The sign argument 1 keeps the value non-negative even when the top byte is 0x80 or above.
     */
    private fun le(bytes: ByteArray): BigInteger = BigInteger(1, bytes.reversedArray())

    private fun poly1305(otk: ByteArray, msg: ByteArray): ByteArray {
        val r = le(otk.copyOfRange(0, 16)).and(CLAMP)
        val s = le(otk.copyOfRange(16, 32))
        var acc = BigInteger.ZERO
        var i = 0
        while (i < msg.size) {
            // The appended 0x01 sets the bit just above the chunk's last byte, so a short final
            // chunk gets it at 8 times its length.
            val block = msg.copyOfRange(i, minOf(i + 16, msg.size)) + byteArrayOf(1)
            acc = (acc + le(block)).multiply(r).mod(P)
            i += 16
        }
        // acc + s may exceed 2^128. Reversing the big-endian bytes and keeping the first 16 keeps
        // the low 128 bits, and a shorter result is zero-filled at the high end.
        var tag = (acc + s).toByteArray()
        tag = tag.reversedArray()
        val out = ByteArray(16)
        for (j in 0 until 16) out[j] = if (j < tag.size) tag[j] else 0
        return out
    }

    /**
     * With a 20-byte ciphertext, padLen = (16 - 4) % 16 = 12, so msg is 48 bytes: the data, 12
     * zeros, an 8-byte zero and the 8-byte length 20. A 32-byte ciphertext gets padLen 0.
     */
    fun tag(key: ByteArray, nonce: ByteArray, ciphertext: ByteArray): ByteArray {
        val otk = block(key, 0, nonce).copyOf(32)
        val padLen = (16 - ciphertext.size % 16) % 16
        val msg = ciphertext + ByteArray(padLen) +
            ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(0L).putLong(ciphertext.size.toLong()).array()
        return poly1305(otk, msg)
    }
}
