/*
 * Categories a festival set can belong to, serialized through SetKindSerializer.
 */
package com.prirator.mirage.core.model

import kotlinx.serialization.Serializable

@Serializable(with = SetKindSerializer::class)
enum class SetKind {
    music,
    talk,
    wellness,
    workshop,
    experience,
    art,
    other,
}
