/*
 * Pairs a planar x, y position with a latitude and longitude, serializable as one record.
 */
package com.prirator.mirage.data

import kotlinx.serialization.Serializable

@Serializable data class ControlPoint(val x: Double, val y: Double, val lat: Double, val lon: Double)
