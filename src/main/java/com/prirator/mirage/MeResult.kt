package com.prirator.mirage

import com.prirator.mirage.core.FestivalStats
import com.prirator.mirage.core.PhotoMatch
import com.prirator.mirage.core.Visit
import com.prirator.mirage.core.WatchedSet

/** What one Me refresh loaded. */
data class MeResult(
    val visits: List<Visit>,
    val watched: List<WatchedSet>,
    val stats: FestivalStats,
    val photos: List<PhotoMatch>,
)
