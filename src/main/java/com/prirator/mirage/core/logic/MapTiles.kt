/*
 * Picks power-of-two downsampling factors and lists the grid tiles that cover a visible source
 * rectangle. overviewSampleSize gives the coarse factor for the whole image. visibleTiles returns
 * nothing once the current zoom's factor reaches that overview factor, so tiles only add detail
 * beyond the overview. Each tile edge is tileSize screen pixels times the sample size, measured in
 * source pixels.
 */
package com.prirator.mirage.core.logic

object MapTiles {
    fun overviewSampleSize(imageWidth: Int, imageHeight: Int, screenWidth: Int, screenHeight: Int): Int {
        val minScale = minOf(
            imageWidth.toDouble() / screenWidth,
            imageHeight.toDouble() / screenHeight,
        )
        // The floor of 2 keeps the overview downsampled even when the image fits the screen; for
        // example, minScale 0.8 yields 1, which is raised to 2.
        return maxOf(2, sampleSize(minScale))
    }

    /**
     * A quarter of the shorter screen side, rounded down to a power of two: 1080 gives 270, so
     * 256.
     */
    fun tileSize(screenWidth: Int, screenHeight: Int): Int =
        Integer.highestOneBit(maxOf(1, minOf(screenWidth, screenHeight) / 4))

    fun visibleTiles(
        imageWidth: Int,
        imageHeight: Int,
        overviewSampleSize: Int,
        tileSize: Int,
        visibleLeft: Double,
        visibleTop: Double,
        visibleRight: Double,
        visibleBottom: Double,
        sourcePixelsPerScreenPixel: Double,
    ): List<MapTile> {
        val sampleSize = sampleSize(sourcePixelsPerScreenPixel)
        // Equal or coarser sampling adds nothing over the overview.
        if (sampleSize >= overviewSampleSize) return emptyList()

        val left = visibleLeft.coerceIn(0.0, imageWidth.toDouble())
        val top = visibleTop.coerceIn(0.0, imageHeight.toDouble())
        val right = visibleRight.coerceIn(0.0, imageWidth.toDouble())
        val bottom = visibleBottom.coerceIn(0.0, imageHeight.toDouble())
        // Empty after clamping when the view lies wholly outside the image.
        if (right <= left || bottom <= top) return emptyList()

        val sourceTileSize = tileSize * sampleSize
        val startColumn = kotlin.math.floor(left / sourceTileSize).toInt()
        // Ceil minus one gives the last column touching right: right 1024 with tile size 512 ends
        // at column 1.
        val endColumn = kotlin.math.ceil(right / sourceTileSize).toInt() - 1
        val startRow = kotlin.math.floor(top / sourceTileSize).toInt()
        val endRow = kotlin.math.ceil(bottom / sourceTileSize).toInt() - 1
        return buildList {
            for (row in startRow..endRow) {
                for (column in startColumn..endColumn) {
                    add(
                        MapTile(
                            sampleSize = sampleSize,
                            column = column,
                            row = row,
                            left = column * sourceTileSize,
                            top = row * sourceTileSize,
                            right = minOf(imageWidth, (column + 1) * sourceTileSize),
                            bottom = minOf(imageHeight, (row + 1) * sourceTileSize),
                        ),
                    )
                }
            }
        }
    }

    fun sampleSize(sourcePixelsPerScreenPixel: Double): Int {
        var sampleSize = 1
        // Smallest power of two at or above the ratio: 3.2 gives 4, and ratios at or below 1 give
        // 1.
        while (sampleSize < sourcePixelsPerScreenPixel) {
            sampleSize = sampleSize shl 1
        }
        return sampleSize
    }
}
