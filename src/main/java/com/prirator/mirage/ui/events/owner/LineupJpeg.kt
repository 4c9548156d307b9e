package com.prirator.mirage.ui.events.owner

import android.content.Context
import android.net.Uri
import com.prirator.mirage.data.UploadImage

// The picked image at [uri] as JPEG bytes, for upload.
internal suspend fun lineupJpeg(context: Context, uri: Uri): ByteArray = UploadImage.jpeg(context, uri)
