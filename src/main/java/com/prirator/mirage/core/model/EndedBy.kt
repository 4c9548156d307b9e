package com.prirator.mirage.core.model

import kotlinx.serialization.Serializable

/** Lenient decode maps unknown values to [other]. */
@Serializable(with = EndedBySerializer::class)
enum class EndedBy { left, removed, ended, other }
