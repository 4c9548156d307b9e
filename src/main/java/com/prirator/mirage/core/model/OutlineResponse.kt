package com.prirator.mirage.core.model

import kotlinx.serialization.Serializable

/**
 * Response wrapping an optional outline. `outline` is null when absent.
 */
@Serializable
data class OutlineResponse(val outline: Outline? = null)
