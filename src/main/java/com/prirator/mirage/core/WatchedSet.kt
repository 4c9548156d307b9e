package com.prirator.mirage.core

import com.prirator.mirage.core.model.FestivalSet

/** A festival set, the seconds spent at it, and whether it counts as watched. */
data class WatchedSet(val set: FestivalSet, val seconds: Double, val watched: Boolean)
