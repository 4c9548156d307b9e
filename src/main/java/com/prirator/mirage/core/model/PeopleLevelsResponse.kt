/*
 * Serializable wrapper holding a list of PersonLevel entries under the key people.
 */
package com.prirator.mirage.core.model

import kotlinx.serialization.Serializable

@Serializable
data class PeopleLevelsResponse(
    val people: List<PersonLevel>
)
