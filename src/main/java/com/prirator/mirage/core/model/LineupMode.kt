/*
 * Lineup modes use the default enum serializer, so unknown names fail decoding.
 */
package com.prirator.mirage.core.model

import kotlinx.serialization.Serializable

@Serializable
enum class LineupMode { replace, add }
