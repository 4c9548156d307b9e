// Stand-in for ML Kit's InputImage (com.google.mlkit:vision-common): a camera frame handed to the
// barcode stand-in; see BarcodeScanning.kt.
package com.google.mlkit.vision.common

import android.media.Image

class InputImage private constructor(val mediaImage: Image?, val width: Int, val height: Int, val rotationDegrees: Int) {
    companion object {
        @JvmStatic fun fromMediaImage(image: Image, rotationDegrees: Int) =
            InputImage(image, image.width, image.height, rotationDegrees)
    }
}
