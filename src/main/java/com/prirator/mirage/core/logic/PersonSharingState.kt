package com.prirator.mirage.core.logic

import com.prirator.mirage.core.model.Level

/**
 * How much another user can see of me: the level in effect, the default level, and
 * whether a per-person override is set.
 */
data class PersonSharingState(
    val effectiveLevel: Level,
    val defaultLevel: Level,
    val hasOverride: Boolean,
    /** Caption describing where the effective level comes from. */
    val sourceCaption: String,
    val description: String,
    /** Label for resetting to the default level; may be null. */
    val resetLabel: String?,
)
