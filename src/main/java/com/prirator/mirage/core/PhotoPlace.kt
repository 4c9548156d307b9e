package com.prirator.mirage.core

import com.prirator.mirage.core.model.FestivalSet
import com.prirator.mirage.core.model.Stage
import com.prirator.mirage.core.model.Zone

import kotlinx.serialization.Serializable

/**
 * Where a photo was taken, resolved best-effort. [zone] / [stage] may be null when the photo
 * landed between/outside mapped areas; [source] records which signal placed it.
 */
@Serializable
public data class PhotoPlace(
    val zone: Zone?,
    val stage: Stage?,
    val set: FestivalSet?,
    val source: PlaceSource,
)
