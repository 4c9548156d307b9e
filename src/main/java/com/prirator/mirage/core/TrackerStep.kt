/*
 * Carries one tracker step's result back to its caller, with None as the shared do-nothing step.
 */
package com.prirator.mirage.core

import com.prirator.mirage.core.model.TraceEvent

/** One tracker step: the event to send, if any, whether it is urgent, and an optional exit check. */
data class TrackerStep(val event: TraceEvent?, val urgent: Boolean, val exitCheck: ExitCheck? = null) {
    companion object { val none = TrackerStep(null, false) }
}
