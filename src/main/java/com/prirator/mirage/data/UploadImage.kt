/*
 * Decodes a picture from a content URI into a bitmap held in ordinary memory and compresses it to
 * JPEG at quality 90. It then walks the JPEG's marker segments and copies them, dropping APP1 to
 * APP15 and comment segments. cappedSize works out a scaled-down size that keeps the aspect ratio.
 */
package com.prirator.mirage.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.IOException

/** The picked picture could not be decoded. */
class UnreadablePicture(cause: Throwable) : Exception(cause)

/** Turns a picked picture into JPEG bytes for upload, without metadata segments. */
internal object UploadImage {
    /** Default longest edge for [cappedSize]. */
    private const val MAX_EDGE_PX = 2048

    /**
     * Returns null when no scaling is needed. Example: 4000×3000 with maxEdge 2048 gives scale
     * 0.512 and 2048×1536; each edge is at least 1.
     */
    internal fun cappedSize(width: Int, height: Int, maxEdge: Int = MAX_EDGE_PX): Pair<Int, Int>? {
        val longest = maxOf(width, height)
        if (longest <= maxEdge || longest <= 0) return null
        val scale = maxEdge.toDouble() / longest
        return (width * scale).toInt().coerceAtLeast(1) to (height * scale).toInt().coerceAtLeast(1)
    }

    /** @throws UnreadablePicture when the picture cannot be read. */
    fun jpeg(context: Context, uri: Uri): ByteArray {
        val source = ImageDecoder.createSource(context.contentResolver, uri)
        val bitmap = try {
            // The software allocator gives a bitmap held in ordinary memory rather than a hardware
            // bitmap.
            ImageDecoder.decodeBitmap(source) { decoder, _, _ ->
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            }
        } catch (e: IOException) {
            throw UnreadablePicture(e)
        }
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
        // Frees the pixels once compressed; the bitmap must not be used afterwards.
        bitmap.recycle()
        return withoutMetadata(out.toByteArray())
    }

    /**
     * Drops the APP1 to APP15 and comment segments before the scan data; APP0 and all other
     * segments are kept.
     */
    fun withoutMetadata(jpeg: ByteArray): ByteArray {
        require(jpeg.size >= 4 && jpeg[0] == 0xFF.toByte() && jpeg[1] == 0xD8.toByte()) { "Not a JPEG" }
        val out = ByteArrayOutputStream(jpeg.size)
        // Copies the start-of-image marker checked above.
        out.write(jpeg, 0, 2)
        var i = 2
        while (i < jpeg.size) {
            require(jpeg[i] == 0xFF.toByte()) { "Broken JPEG segment at $i" }
            // Skips fill bytes, so i ends on the last 0xFF before the marker code and the extra
            // 0xFF bytes are not copied.
            while (jpeg[i + 1] == 0xFF.toByte()) i++
            val code = jpeg[i + 1].toInt() and 0xFF
            when (code) {
                // Start of scan or end of image: everything from here on is copied as it stands,
                // since entropy-coded data is not split into segments.
                0xD9, 0xDA -> {
                    out.write(jpeg, i, jpeg.size - i)
                    break
                }
                // Standalone markers carry no length.
                0x01, in 0xD0..0xD7 -> { out.write(jpeg, i, 2); i += 2 }
                else -> {
                    // The big-endian length counts its own two bytes but not the marker, hence i +
                    // 2. Example: FF E1 00 10 gives 16, so the next marker is at i + 18.
                    val length = ((jpeg[i + 2].toInt() and 0xFF) shl 8) or (jpeg[i + 3].toInt() and 0xFF)
                    val next = i + 2 + length
                    if (code !in 0xE1..0xEF && code != 0xFE) out.write(jpeg, i, next - i)
                    i = next
                }
            }
        }
        return out.toByteArray()
    }
}
