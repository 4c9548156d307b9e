package com.prirator.mirage.core.model

import kotlinx.serialization.Serializable

/**
 * Wrapper for a list of [FestivalSummary] entries
 */
@Serializable
data class FestivalsResponse(val festivals: List<FestivalSummary>)
