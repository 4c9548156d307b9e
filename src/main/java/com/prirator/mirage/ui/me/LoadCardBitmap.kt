package com.prirator.mirage.ui.me

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File

/**
 * Decode the locally-cached card from disk. Returns null when the file
 * can't be decoded.
 */
internal suspend fun loadCardBitmap(file: File): ImageBitmap? =
    BitmapFactory.decodeFile(file.absolutePath)?.asImageBitmap()
