/*
 * Answers whether a map-space rectangle lies entirely over fully opaque pixels of a mask image,
 * using a prebuilt summed-area table of not-opaque pixel counts. Map coordinates are scaled to
 * pixels by separate x and y factors and widened by one pixel on each side, then four table
 * corners give the number of non-opaque pixels in that block.
 */
package com.prirator.mirage.ui.map

import androidx.compose.ui.graphics.ImageBitmap
import kotlin.math.ceil
import kotlin.math.floor

/**
 * Boundary mask with a summed-area table (SAT) of "not fully opaque" pixels.
 *
 * A map-space rect maps to an axis-aligned pixel rect at a single scale, so
 * checking whether a rect is fully opaque becomes an O(1) rect sum.
 */
internal class BoundaryMask(
    val image: ImageBitmap,
    private val notOpaqueSat: IntArray,
    private val width: Int,
    private val height: Int,
    private val pxPerMapX: Double,
    private val pxPerMapY: Double,
) {
    /**
     * True when the pixel region covering [mapRect] (conservatively expanded
     * by 1px on every side) contains no "not fully opaque" pixel.
     * A region reaching outside the mask bounds always fails.
     */
    fun isOpaqueOver(mapRect: MapRect): Boolean {
        // Example: minX 10.2 at 2 px per map unit gives floor(20.4) - 1 = 19.
        val x0 = floor(mapRect.minX * pxPerMapX).toInt() - 1
        val y0 = floor(mapRect.minY * pxPerMapY).toInt() - 1
        val x1 = ceil(mapRect.maxX * pxPerMapX).toInt() + 1
        val y1 = ceil(mapRect.maxY * pxPerMapY).toInt() + 1
        // x1 may equal width because it indexes the table's extra column, not a pixel.
        if (x0 < 0 || y0 < 0 || x1 > width || y1 > height) return false
        // The table has width + 1 columns, and corner (x, y) holds the count over pixels with
        // column below x and row below y.
        val stride = width + 1
        val sum = notOpaqueSat[y1 * stride + x1] - notOpaqueSat[y0 * stride + x1] -
            notOpaqueSat[y1 * stride + x0] + notOpaqueSat[y0 * stride + x0]
        return sum == 0
    }
}
