package com.prirator.mirage.ui.events.owner

import android.content.Context
import android.net.Uri
import com.prirator.mirage.data.UploadImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Read the picked image as JPEG bytes to upload, off the main thread. */
internal suspend fun describeJpeg(context: Context, uri: Uri): ByteArray? =
    withContext(Dispatchers.IO) { UploadImage.jpeg(context, uri) }
