/*
 * Returns services.festivalEnds(). It does not read the festival, pack or gathering arguments, so
 * the result depends only on services.
 */
package com.prirator.mirage

import com.prirator.mirage.core.model.FestivalSummary
import com.prirator.mirage.core.model.Gathering
import com.prirator.mirage.data.PackPair

internal fun festivalEndsFor(
	services: AppServices,
	festivals: List<FestivalSummary>,
	packs: Map<String, PackPair>,
	gatherings: List<Gathering>,
) = services.festivalEnds()
