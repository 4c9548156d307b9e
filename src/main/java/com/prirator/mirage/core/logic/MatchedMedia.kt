/*
 * Holds one matched asset with optional set, zone and stage ids.
 */
package com.prirator.mirage.core.logic

import java.time.Instant

data class MatchedMedia(
    val assetId: String,
    val setId: String?,
    val zoneId: String?,
    val stageId: String?,
    val createdAt: Instant,
    val isVideo: Boolean,
)
