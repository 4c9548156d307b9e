/*
 * Lets a user pair numbered spots on a picture with points on a real-world map, then checks the
 * fit by warping the picture over the map. Taps on the fitted picture become image-pixel
 * coordinates through MapAlign, and the same spot list is drawn as markers both on the picture and
 * at each spot's map position. Both map layers read the map state's camera tick so they redraw on
 * pan and zoom, and they place points with its toScreen, skipping any that yield null.
 */
package com.prirator.mirage.ui.events.owner

import android.graphics.Matrix
import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.prirator.mirage.core.model.Coordinate
import com.prirator.mirage.ui.events.map.RealWorldMapState
import com.prirator.mirage.ui.theme.MirageColors
import com.prirator.mirage.ui.theme.MirageType
import kotlin.math.roundToInt

/**
 * Map alignment views.
 *
 * [PictureSpots] shows the picture with numbered spot markers and reports taps in image pixels;
 * [MapSpots] places the same numbered markers on the real-world map; [PictureOverlay] draws the
 * picture onto the real-world map through a pixel→world affine.
 */
@Composable
fun PictureSpots(
    picture: ImageBitmap,
    imageW: Int,
    imageH: Int,
    spots: List<SpotPair>,
    onTap: (Double, Double) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Stays zero until the first layout pass reports the box size, so markers wait for a real size
    // to place against.
    var boxSize by remember { mutableStateOf(IntSize.Zero) }
    Box(
        modifier = modifier
            .onSizeChanged { boxSize = it }
            .pointerInput(imageW, imageH, onTap) {
                // The tap offset is in box pixels; when imagePixel returns null the tap is dropped
                // and onTap is not called.
                detectTapGestures { o ->
                    val (px, py) = MapAlign.imagePixel(
                        o.x.toDouble(), o.y.toDouble(), size.width.toDouble(), size.height.toDouble(),
                        imageW.toDouble(), imageH.toDouble(),
                    ) ?: return@detectTapGestures
                    onTap(px, py)
                }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        Image(
            bitmap = picture,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit,
        )
        // Without a measured box, shownPoint would map every spot against a zero-sized area.
        if (boxSize != IntSize.Zero) {
            spots.forEachIndexed { i, s ->
                val p = MapAlign.shownPoint(
                    s.x, s.y, boxSize.width.toDouble(), boxSize.height.toDouble(),
                    imageW.toDouble(), imageH.toDouble(),
                )
                // Numbers start at 1 and follow list order, so the same spot has the same number
                // here and in MapSpots.
                SpotMarker(i + 1, Offset(p.first.toFloat(), p.second.toFloat()))
            }
        }
    }
}

@Composable
fun MapSpots(state: RealWorldMapState, spots: List<SpotPair>) {
    // Reading the tick subscribes this composable to camera changes, so markers are recomposed at
    // their new screen positions.
    state.cameraTick // observe pan/zoom
    spots.forEachIndexed { i, s ->
        val at = s.at ?: return@forEachIndexed
        val pt = state.toScreen(at) ?: return@forEachIndexed
        SpotMarker(i + 1, pt)
    }
}

@Composable
private fun SpotMarker(number: Int, center: Offset) {
    // Half of the 22 dp marker size, so the circle's centre lands on the given point rather than
    // its top-left corner.
    val half = with(LocalDensity.current) { 11.dp.toPx() }
    Box(
        modifier = Modifier
            .offset { IntOffset((center.x - half).roundToInt(), (center.y - half).roundToInt()) }
            .size(22.dp)
            .background(MirageColors.burntOrange, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            "$number",
            color = Color.White,
            style = MirageType.detail,
        )
    }
}

/**
 * The picture drawn onto the real-world map through [pixelToWorld]. Reads the camera tick so it
 * follows pan and zoom. Draws nothing if a corner can't be placed on screen or the corners don't
 * give a usable transform.
 */
@Composable
fun PictureOverlay(
    state: RealWorldMapState,
    picture: ImageBitmap,
    imageW: Int,
    imageH: Int,
    pixelToWorld: Affine,
    alpha: Float = 0.65f,
) {
    state.cameraTick
    // Rebuilt only when alpha changes; the default 0.65 gives 0.65 × 255 = 165.75, rounded to 166.
    val paint = remember(alpha) {
        Paint(Paint.FILTER_BITMAP_FLAG).apply { this.alpha = (alpha * 255).roundToInt() }
    }
    Canvas(modifier = Modifier.fillMaxSize()) {
        // Pixel→world affine, then world→screen: affine composition along each image edge gives the
        // three screen corners of the parallelogram to warp the bitmap into.
        fun p2s(px: Double, py: Double): Offset? {
            val (x, y) = pixelToWorld.apply(px, py)
            // The coordinate takes the second affine component first.
            return state.toScreen(Coordinate(y, x))
        }
        // If any of the three corners has no screen point, nothing is drawn.
        val o = p2s(0.0, 0.0) ?: return@Canvas
        val br = p2s(imageW.toDouble(), 0.0) ?: return@Canvas
        val bl = p2s(0.0, imageH.toDouble()) ?: return@Canvas
        // Source corners use the bitmap's real size while the destination uses imageW and imageH,
        // so a bitmap of another size still covers the whole image area.
        val w = picture.width.toFloat()
        val h = picture.height.toFloat()
        val matrix = Matrix()
        val src = floatArrayOf(0f, 0f, w, 0f, 0f, h)
        val dst = floatArrayOf(o.x, o.y, br.x, br.y, bl.x, bl.y)
        // Three point pairs fix an affine map: for a 1000×500 bitmap, (0,0), (1000,0) and (0,500)
        // go to o, br and bl, and the fourth corner lands at br + bl − o. If no matrix can be
        // built, nothing is drawn.
        if (!matrix.setPolyToPoly(src, 0, dst, 0, 3)) return@Canvas
        drawContext.canvas.nativeCanvas.drawBitmap(picture.asAndroidBitmap(), matrix, paint)
    }
}

/**
 * Builds an [Affine] from six values and returns its inverse, or null if [affine] doesn't hold
 * exactly six values.
 */
fun resultPixelToWorld(affine: List<Double>): Affine? = affine.takeIf { it.size == 6 }
    ?.let { Affine(it[0], it[1], it[2], it[3], it[4], it[5]).inverse() }
