package com.prirator.mirage.location

/**
 * The foreground service's desired lifecycle and its acknowledgement. [pending] is true while a
 * sent start awaits acknowledgement.
 */
data class ServiceState(val wanted: Boolean = false, val pending: Boolean = false) {
    /** A start was sent. */
    fun startSent(): ServiceState = ServiceState(wanted = true, pending = true)

    /** The running service acknowledged the start. */
    fun started(): ServiceState = copy(pending = false)

    /** Adopt a running service without sending another start. */
    fun adopted(): ServiceState = copy(wanted = true)

    /** Teardown of the service was requested. */
    fun unwanted(): ServiceState = copy(wanted = false)

    /** The start intent was dismissed before its service ran. */
    fun promotionFailed(): ServiceState = ServiceState()

    /** A wanted, acknowledged service disappeared; a pending start is kept. */
    fun destroyed(): ServiceState =
        if (wanted && !pending) copy(wanted = false) else this
}
