/*
 * Points arrive in screen pixels, and each dash opens with moveTo.
 */
package com.prirator.mirage.ui.map

/** Receives the path emitted by [TraceGeometry.walk]. */
internal interface TracePathSink {
    fun moveTo(x: Float, y: Float)
    fun lineTo(x: Float, y: Float)
}
