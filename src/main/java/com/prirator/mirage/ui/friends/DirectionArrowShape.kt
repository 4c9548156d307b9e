/*
 * Produces a closed Compose Path for an arrow whose tip points up, mapping hand-tuned normalized
 * points onto a square canvas through the local px and py helpers.
 */
package com.prirator.mirage.ui.friends

import androidx.compose.ui.graphics.Path

/** Builds the direction-arrow outline for a square canvas of side [sidePx].
 *  Points are normalized around the canvas center and scaled by 0.72 of the
 *  side. The outline has a rounded head and a waisted tail made from
 *  quadratic and cubic curves. */
fun buildDirectionArrowPath(sidePx: Float): Path {
    // With sidePx 100, scale is 72, so y from -0.525 to 0.445 spans about 12.2 to 82.0 pixels
    // around the center at 50.
    val scale = sidePx * 0.72f
    val cx = sidePx * 0.5f
    val cy = sidePx * 0.5f

    fun px(x: Float): Float = cx + x * scale
    fun py(y: Float): Float = cy + y * scale

    val p = Path()
    p.moveTo(px(-0.048f), py(-0.435f))
    p.quadraticTo(px(0f), py(-0.525f), px(0.048f), py(-0.435f))
    p.cubicTo(px(0.175f), py(-0.180f), px(0.315f), py(0.110f), px(0.395f), py(0.345f))
    p.quadraticTo(px(0.425f), py(0.435f), px(0.305f), py(0.445f))
    p.quadraticTo(px(0.165f), py(0.340f), px(0.045f), py(0.270f))
    p.quadraticTo(px(0f), py(0.235f), px(-0.045f), py(0.270f))
    p.quadraticTo(px(-0.165f), py(0.340f), px(-0.305f), py(0.445f))
    p.quadraticTo(px(-0.425f), py(0.435f), px(-0.395f), py(0.345f))
    // Mirrors the right flank with x negated and ends on the start point, so close adds no visible
    // edge.
    p.cubicTo(px(-0.315f), py(0.110f), px(-0.175f), py(-0.180f), px(-0.048f), py(-0.435f))
    p.close()
    return p
}
