package com.prirator.mirage.core.model

import kotlinx.serialization.Serializable

/**
 * Friends going to festivals: a required map from a festival key to a list of
 * friend strings.
 */
@Serializable
data class FriendsGoingResponse(
    val festivals: Map<String, List<String>>,
)
