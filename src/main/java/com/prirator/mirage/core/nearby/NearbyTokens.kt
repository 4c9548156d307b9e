/*
 * Seals token messages with ChaCha20-Poly1305 under a nonce built from a direction byte and a
 * counter, then splits the sealed bytes into small numbered frames for sending. On receipt, a
 * Reassembler rebuilds a message from frames that must arrive in order, and open checks the tag
 * before decrypting. Each side uses the direction constant for its own sending direction, which
 * keeps the two counter spaces apart.
 */
package com.prirator.mirage.core.nearby

import java.nio.ByteBuffer
import java.security.MessageDigest

/**
 * Encrypted token messages: ChaCha20-Poly1305 sealing with direction-tagged
 * nonces, carried inside frames of at most 20 bytes.
 */
object NearbyTokens {
    const val FRAME_SIZE = 20

    /** Nonce direction bytes, so the two directions never share a nonce. */
    const val DIRECTION_V_TO_S: Byte = 0
    const val DIRECTION_S_TO_V: Byte = 1

    private const val FRAME_DATA = FRAME_SIZE - 1

    /** 12-byte nonce: direction byte, 3 zero bytes, 8-byte big-endian counter. */
    fun nonce(direction: Byte, counter: Long): ByteArray =
        ByteBuffer.allocate(12).put(direction).put(ByteArray(3)).putLong(counter).array()

    /** ChaCha20-Poly1305 seal (block counter 1). Returns ciphertext ++ tag. */
    fun seal(kn: ByteArray, nonce: ByteArray, plaintext: ByteArray): ByteArray {
        val encrypted = ChaCha20Poly1305.chacha20(kn, nonce, 1, plaintext)
        return encrypted + ChaCha20Poly1305.tag(kn, nonce, encrypted)
    }

    /** Open a sealed message; null on a bad tag (corrupted or wrong key). */
    fun open(kn: ByteArray, nonce: ByteArray, sealed: ByteArray): ByteArray? {
        // Anything shorter than the 16-byte tag cannot hold one, so it is rejected before slicing.
        if (sealed.size < 16) return null
        val ciphertext = sealed.copyOfRange(0, sealed.size - 16)
        val tag = sealed.copyOfRange(sealed.size - 16, sealed.size)
        // The tag is checked over the ciphertext before any decryption, so no plaintext is
        // produced from a message whose tag does not match.
        if (!MessageDigest.isEqual(ChaCha20Poly1305.tag(kn, nonce, ciphertext), tag)) return null
        return ChaCha20Poly1305.chacha20(kn, nonce, 1, ciphertext)
    }

    /**
     * Frames of up to 20 bytes: [header][data...]. Header bit 7 marks the final
     * frame, bits 0..6 the frame index.
     */
    fun frames(message: ByteArray): List<ByteArray> {
        // Each frame carries 19 data bytes after its header. A 45-byte message gives chunks of 19,
        // 19 and 7 with headers 0x00, 0x01 and 0x82. An empty message yields no frames.
        val chunks = message.toList().chunked(FRAME_DATA)
        return chunks.mapIndexed { index, chunk ->
            val header = (index or if (index == chunks.lastIndex) 0x80 else 0).toByte()
            byteArrayOf(header) + chunk.toByteArray()
        }
    }

    /** Reassemble frames into messages; a gap or duplicate drops the partial message. */
    class Reassembler {
        private var parts = mutableListOf<ByteArray>()
        /**
         * Starting at -1 means any frame with a nonzero index that arrives before an index 0 is
         * treated as a gap and dropped.
         */
        private var next = -1

        fun add(frame: ByteArray): ByteArray? {
            if (frame.isEmpty()) return null
            val index = frame[0].toInt() and 0x7f
            val last = frame[0].toInt() and 0x80 != 0
            when {
                index == 0 -> {
                    parts = mutableListOf()
                }
                index != next -> {
                    // Gap or duplicate: drop the in-progress message.
                    parts = mutableListOf()
                    next = -1
                    return null
                }
            }
            parts.add(frame.copyOfRange(1, frame.size))
            next = index + 1
            if (!last) return null
            val message = parts.fold(ByteArray(0)) { acc, part -> acc + part }
            parts = mutableListOf()
            next = -1
            return message
        }
    }
}
