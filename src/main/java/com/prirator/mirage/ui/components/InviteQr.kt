/*
 * Renders an invite URL as a QR code inside a glass card. The composable encodes the URL into a
 * fixed 640-pixel square bitmap through inviteQrBitmap. It then draws that bitmap on a white,
 * padded, rounded tile, scaled to qrSize.
 */
package com.prirator.mirage.ui.components

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.prirator.mirage.ui.glass.GlassStyle
import com.prirator.mirage.ui.glass.mirageGlass
import com.prirator.mirage.ui.theme.MirageRadii

/** QR card for an invite link. */
@Composable
fun InviteQr(url: String, modifier: Modifier = Modifier, qrSize: Dp = 220.dp) {
    // Keyed on url, so recompositions reuse the encoded bitmap and only a new url runs the encoder
    // again.
    val bitmap = remember(url) { inviteQrBitmap(url).asImageBitmap() }
    Box(
        modifier = modifier.mirageGlass(RoundedCornerShape(MirageRadii.qrContainer), GlassStyle.card).padding(16.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Image(
            bitmap = bitmap,
            contentDescription = "QR code",
            modifier = Modifier
                .size(qrSize)
                .clip(RoundedCornerShape(MirageRadii.qrInner))
                .background(Color.White)
                .padding(10.dp),
            // Nearest sampling keeps module edges hard (never antialiased).
            filterQuality = FilterQuality.None,
        )
    }
}

private fun inviteQrBitmap(url: String): Bitmap {
    // Margin 0 removes the encoder's blank border. The Image's white background and 10 dp padding
    // surround the code instead.
    val matrix = QRCodeWriter().encode(
        url,
        BarcodeFormat.QR_CODE,
        640,
        640,
        mapOf(EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M, EncodeHintType.MARGIN to 0),
    )
    // Fills pixels row by row. Index 1,281 maps to x = 1, y = 2. Set modules become opaque black
    // and all others opaque white.
    val pixels = IntArray(640 * 640) { index ->
        if (matrix.get(index % 640, index / 640)) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
    }
    // Passes the full 640 width and height, so the pixel array must hold exactly 640 × 640
    // entries.
    return Bitmap.createBitmap(pixels, 640, 640, Bitmap.Config.ARGB_8888)
}
