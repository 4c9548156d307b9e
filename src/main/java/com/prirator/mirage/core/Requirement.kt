package com.prirator.mirage.core

/** A required update: the floor that imposed it, what to tell the user, and where to update. */
data class Requirement(
    /** The `required_build` that imposed the gate. */
    val build: Long,
    /** The message to show. */
    val message: String,
    /** https only: the Play listing, or the document's URL on the sideload channel. */
    val destination: String,
)
