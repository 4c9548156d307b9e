package com.prirator.mirage.ui.me

import android.graphics.Bitmap

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/** Lazily fetches a decoded thumbnail for one held asset. */
internal suspend fun loadAssetThumbnailImage(
    loadThumbnail: suspend (id: String, px: Int) -> Bitmap?,
    assetId: String,
    sizePx: Int,
): ImageBitmap? = loadThumbnail(assetId, sizePx)?.asImageBitmap()
