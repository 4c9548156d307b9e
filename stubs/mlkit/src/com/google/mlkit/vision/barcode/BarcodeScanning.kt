// Stand-in for ML Kit's barcode scanning (com.google.mlkit:barcode-scanning), whose model runs only
// on a phone: a client that finds QR codes in a frame's luma plane with ZXing. Only the members
// the app calls are here.
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer

object BarcodeScanning {
    @JvmStatic fun getClient(options: BarcodeScannerOptions): BarcodeScanner = BarcodeScanner(options)
}

class BarcodeScannerOptions private constructor(val formats: Int) {
    class Builder {
        private var formats = 0
        fun setBarcodeFormats(format: Int, vararg moreFormats: Int): Builder =
            apply { formats = moreFormats.fold(format) { all, f -> all or f } }
        fun build() = BarcodeScannerOptions(formats)
    }
}

class BarcodeScanner internal constructor(private val options: BarcodeScannerOptions) : AutoCloseable {
    private val reader = MultiFormatReader().apply {
        setHints(mapOf(DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE)))
    }

    /** The QR codes in [image]; none when the options ask for no QR codes (the only format read). */
    fun process(image: InputImage): Task<List<Barcode>> {
        val wantsQr = options.formats == 0 || options.formats and Barcode.FORMAT_QR_CODE != 0
        val luma = image.mediaImage?.planes?.firstOrNull()
        if (!wantsQr || luma == null) return Tasks.forResult(emptyList())
        val buffer = luma.buffer.duplicate().apply { rewind() }
        val bytes = ByteArray(buffer.remaining()).also { buffer.get(it) }
        val source = PlanarYUVLuminanceSource(bytes, luma.rowStride, image.height, 0, 0, image.width, image.height, false)
        return try {
            val result = synchronized(reader) { reader.decodeWithState(BinaryBitmap(HybridBinarizer(source))) }
            Tasks.forResult(listOf(Barcode(result.text, Barcode.FORMAT_QR_CODE)))
        } catch (e: NotFoundException) {
            Tasks.forResult(emptyList())
        } finally {
            reader.reset()
        }
    }

    override fun close() {}
}
