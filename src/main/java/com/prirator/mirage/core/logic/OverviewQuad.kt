/*
 * Holds a quadrilateral's four corners as x/y pairs, declared top-left, top-right, bottom-right,
 * bottom-left.
 */
package com.prirator.mirage.core.logic

data class OverviewQuad(
    val topLeftX: Double,
    val topLeftY: Double,
    val topRightX: Double,
    val topRightY: Double,
    val bottomRightX: Double,
    val bottomRightY: Double,
    val bottomLeftX: Double,
    val bottomLeftY: Double,
)
