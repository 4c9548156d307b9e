/*
 * Pairs an upload id with the control points placed on that image.
 */
package com.prirator.mirage.ui.events.owner

import com.prirator.mirage.data.ControlPoint

internal data class MapRequest(val uploadId: String, val points: List<ControlPoint>)
