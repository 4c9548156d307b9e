/*
 * Trace kinds, serialized through TraceKindSerializer rather than the default enum serializer.
 */
package com.prirator.mirage.core.model

import kotlinx.serialization.Serializable

@Serializable(with = TraceKindSerializer::class)
enum class TraceKind { fix, exit, unknown }
