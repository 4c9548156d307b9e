/*
 * Zone kinds, serialized through ZoneKindSerializer rather than the default enum serializer.
 */
package com.prirator.mirage.core.model

import kotlinx.serialization.Serializable

@Serializable(with = ZoneKindSerializer::class)
enum class ZoneKind { stage, area }
