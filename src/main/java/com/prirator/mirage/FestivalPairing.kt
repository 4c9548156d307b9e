/*
 * Pairs the current user's id with the festival's id. Either one is null when its source is null.
 */
package com.prirator.mirage

import com.prirator.mirage.core.model.FestivalSummary
import com.prirator.mirage.core.model.Me

import kotlin.Pair

internal fun festivalPairing(me: Me?, summary: FestivalSummary?): Pair<String?, String?> = me?.id to summary?.id
