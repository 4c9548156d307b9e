package com.prirator.mirage.core

/**
 * The apk Android offers. [closable] is false when the running build is
 * below the channel's hard floor.
 */
data class UpdateOffer(
    val version: String,
    val build: Long,
    val url: String,
    val closable: Boolean,
)
