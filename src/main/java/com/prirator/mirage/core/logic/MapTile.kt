/*
 * Describes one tile: sample size, grid cell and source-pixel bounds.
 */
package com.prirator.mirage.core.logic

data class MapTile(
    val sampleSize: Int,
    val column: Int,
    val row: Int,
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
)
