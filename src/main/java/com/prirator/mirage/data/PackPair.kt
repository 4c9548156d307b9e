package com.prirator.mirage.data

import com.prirator.mirage.core.model.Pack
import com.prirator.mirage.core.model.Schedule
import kotlinx.serialization.Serializable

/** A decoded pack and its schedule, plus an optional cache version. */
@Serializable
data class PackPair(val pack: Pack, val schedule: Schedule, val cacheVersion: Int? = null)
