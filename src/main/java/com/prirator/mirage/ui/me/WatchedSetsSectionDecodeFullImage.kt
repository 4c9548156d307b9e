/*
 * Reads the match's asset id as a content URI, decodes it through ImageDecoder at a capped size,
 * and wraps the bitmap for Compose.
 */
package com.prirator.mirage.ui.me

import android.content.Context
import android.graphics.ImageDecoder
import android.net.Uri

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import com.prirator.mirage.core.logic.MatchedMedia
import com.prirator.mirage.data.UploadImage

/** Decodes the full-resolution image for the full-screen media dialog; null on failure. */
internal fun decodeFullImage(
    match: MatchedMedia,
    context: Context,
): ImageBitmap? = runCatching {
    val uri = Uri.parse(match.assetId)
    // Any exception from opening or decoding is caught by runCatching, so callers get null instead
    // of a throw.
    val source = ImageDecoder.createSource(context.contentResolver, uri)
    val bitmap = ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
        decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        // If cappedSize returns null, no target size is set and the image decodes at its own size.
        UploadImage.cappedSize(info.size.width, info.size.height)
            ?.let { (w, h) -> decoder.setTargetSize(w, h) }
    }
    bitmap.asImageBitmap()
}.getOrNull()
