package com.prirator.mirage.core.model

import kotlinx.serialization.Serializable

/**
 * A companion's aggregated time, in seconds.
 */
@Serializable
data class CompanionTime(val id: String, val seconds: Int)
