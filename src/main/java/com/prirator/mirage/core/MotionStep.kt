package com.prirator.mirage.core

/** One motion step (see [Motion]). Every field defaults to empty. */
data class MotionStep(
    val change: Motion? = null,
    val reason: String? = null,
    val checkIn: Boolean = false,
    val stayDeltaS: Long? = null,
    val imprecise: Boolean = false,
)
