/*
 * Gives the photo step its two actions: take a picture with the camera app, or pick one from the
 * library. A picked image is decoded at a capped size and handed back as a Bitmap.
 */
package com.prirator.mirage.ui.onboarding

import android.content.ActivityNotFoundException
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.prirator.mirage.data.UploadImage

@Composable
fun ProfilePhotoPicker(
    onPicked: (Bitmap) -> Unit,
    onError: (String) -> Unit,
    content: @Composable (ProfilePhotoActions) -> Unit,
) {
    val context = LocalContext.current
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        // Null when the user backs out of the camera.
        bitmap?.let(onPicked)
    }
    val library = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        try {
            val source = ImageDecoder.createSource(context.contentResolver, uri)
            onPicked(
                ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
                    decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                    UploadImage.cappedSize(info.size.width, info.size.height)?.let { (w, h) -> decoder.setTargetSize(w, h) }
                },
            )
        } catch (e: Exception) {
            onError(e.message ?: e.toString())
        }
    }
    content(
        ProfilePhotoActions(
            takePhoto = {
                try {
                    camera.launch(null)
                } catch (e: ActivityNotFoundException) {
                    onError("No camera app found")
                }
            },
            choosePhoto = {
                library.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            },
        ),
    )
}
