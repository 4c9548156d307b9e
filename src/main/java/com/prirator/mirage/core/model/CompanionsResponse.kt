/*
 * Serializable wrapper holding the list of CompanionTime entries returned.
 */
package com.prirator.mirage.core.model

import kotlinx.serialization.Serializable

@Serializable
data class CompanionsResponse(val companions: List<CompanionTime>)
