/*
 * Three levels, serialized by name; unknown names decode to acquaintances.
 */
package com.prirator.mirage.core.model

import kotlinx.serialization.Serializable

@Serializable(with = LevelSerializer::class)
enum class Level { core, friends, acquaintances }
