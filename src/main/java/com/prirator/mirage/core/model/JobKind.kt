/*
 * Job kinds, serialized by name; unknown names decode to other.
 */
package com.prirator.mirage.core.model

import kotlinx.serialization.Serializable

@Serializable(with = JobKindSerializer::class)
enum class JobKind { lineup, card, map, other }
