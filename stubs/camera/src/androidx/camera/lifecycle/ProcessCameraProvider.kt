// Stand-in for CameraX's ProcessCameraProvider (camera-lifecycle), for running without a camera:
// one back camera whose frames are read from the image file named by the setting mirage.camera.
// Binding an ImageAnalysis hands its analyzer a YUV_420_888 frame of that picture every 100 ms
// (a new one only once the last is closed, as KEEP_ONLY_LATEST does) until unbound; other use
// cases are accepted and left unfed. Only the members the app calls are here.
package androidx.camera.lifecycle

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Rect
import android.media.Image
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.UseCase
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import androidx.lifecycle.LifecycleOwner
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

class ProcessCameraProvider private constructor() {
    private var feeding: Thread? = null

    /**
     * Only a back-facing selector counts, whatever the device, whereas CameraX checks the device's
     * actual cameras.
     */
    fun hasCamera(cameraSelector: CameraSelector): Boolean =
        cameraSelector.lensFacing == CameraSelector.LENS_FACING_BACK

    fun unbindAll() {
        feeding?.interrupt()
        feeding = null
    }

    /**
     * Returns nothing and ignores lifecycleOwner and cameraSelector. CameraX instead returns a
     * Camera, throws when no camera matches, and stops the use cases with the lifecycle; here
     * frames keep coming until unbindAll.
     */
    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase) {
        val analysis = useCases.filterIsInstance<ImageAnalysis>().firstOrNull() ?: return
        val analyzer = field(analysis, "mSubscribedAnalyzer") as ImageAnalysis.Analyzer? ?: return
        val executor = field(analysis, "mSubscribedAnalyzerExecutor") as Executor
        val path = System.getProperty("mirage.camera") ?: return
        val picture = File(path).readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) } ?: return
        feeding = Thread {
            var last: FrameProxy? = null
            try {
                while (true) {
                    if (last == null || last.closed.get()) {
                        val frame = FrameProxy(FrameImage(picture))
                        last = frame
                        executor.execute { analyzer.analyze(frame) }
                    }
                    Thread.sleep(100)
                }
            } catch (_: InterruptedException) {
            }
        }.apply { isDaemon = true; start() }
    }

    private fun field(target: ImageAnalysis, name: String): Any? =
        ImageAnalysis::class.java.getDeclaredField(name).apply { isAccessible = true }.get(target)

    companion object {
        internal val instance by lazy { ProcessCameraProvider() }
    }
}

/**
 * The context is ignored, and the one lazy instance is shared.
 */
suspend fun ProcessCameraProvider.Companion.awaitInstance(context: Context): ProcessCameraProvider = instance

/** A camera frame as the analysis use case hands it over. */
private class FrameProxy(private val frame: FrameImage) : ImageProxy {
    val closed = AtomicBoolean(false)
    private var crop = Rect(0, 0, frame.width, frame.height)
    override fun close() { closed.set(true) }
    override fun getCropRect(): Rect = crop
    override fun setCropRect(rect: Rect?) { crop = rect ?: Rect(0, 0, frame.width, frame.height) }
    override fun getFormat(): Int = frame.format
    override fun getHeight(): Int = frame.height
    override fun getWidth(): Int = frame.width
    override fun getPlanes(): Array<ImageProxy.PlaneProxy> = frame.planes.map { plane ->
        object : ImageProxy.PlaneProxy {
            override fun getRowStride() = plane.rowStride
            override fun getPixelStride() = plane.pixelStride
            override fun getBuffer(): ByteBuffer = plane.buffer
        }
    }.toTypedArray()
    override fun getImageInfo(): ImageInfo = object : ImageInfo {
        override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
        override fun getTimestamp() = frame.timestamp
        override fun getRotationDegrees() = 0
        override fun populateExifData(exifBuilder: ExifData.Builder) {}
    }
    override fun getImage(): Image = frame
}

/** The picture as a camera sensor gives it: a YUV_420_888 image (luma, and neutral chroma). */
private class FrameImage(picture: Bitmap) : Image() {
    private val w = picture.width
    private val h = picture.height
    private val stamp = System.nanoTime()
    private val yuv: Array<Plane> = run {
        val pixels = IntArray(w * h).also { picture.getPixels(it, 0, w, 0, 0, w, h) }
        val luma = ByteArray(w * h) { i ->
            val c = pixels[i]
            ((Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000).toByte()
        }
        val chroma = ByteArray(((w + 1) / 2) * ((h + 1) / 2)) { 128.toByte() }
        arrayOf(plane(luma, w), plane(chroma.copyOf(), (w + 1) / 2), plane(chroma, (w + 1) / 2))
    }

    private fun plane(bytes: ByteArray, stride: Int) = object : Plane() {
        override fun getRowStride() = stride
        override fun getPixelStride() = 1
        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
    }

    override fun getFormat() = ImageFormat.YUV_420_888
    override fun getWidth() = w
    override fun getHeight() = h
    override fun getTimestamp() = stamp
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun getPlanes(): Array<Plane> = yuv
    override fun close() {}
}
