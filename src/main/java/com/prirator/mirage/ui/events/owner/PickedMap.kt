/*
 * Holds an upload id with the image's pixel size and its bitmap.
 */
package com.prirator.mirage.ui.events.owner

import androidx.compose.ui.graphics.ImageBitmap

internal class PickedMap(val uploadId: String, val width: Int, val height: Int, val picture: ImageBitmap)
