/*
 * Wraps a list of Group values under a "groups" key for kotlinx serialization.
 */
package com.prirator.mirage.core.model

import kotlinx.serialization.Serializable

@Serializable
data class GroupsResponse(val groups: List<Group>)
