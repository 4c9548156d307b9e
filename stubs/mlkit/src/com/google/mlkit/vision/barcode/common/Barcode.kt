// Stand-in for ML Kit's Barcode (com.google.mlkit:barcode-scanning-common): a code found in a frame,
// with its raw text; see BarcodeScanning.kt.
package com.google.mlkit.vision.barcode.common

class Barcode(val rawValue: String?, val format: Int) {
    companion object {
        const val FORMAT_QR_CODE = 256
    }
}
