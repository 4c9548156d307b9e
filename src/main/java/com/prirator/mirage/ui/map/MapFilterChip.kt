/*
 * Tests map places against filter chips: the stages chip accepts only stage places, and every
 * other chip accepts only POI places whose kind equals its own.
 */
package com.prirator.mirage.ui.map

import com.prirator.mirage.core.model.POIKind

/**
 * The Map's filter chips. Each chip matches either stages or POIs of one kind.
 */
enum class MapFilterChip(val title: String) {
    stages("Stages"), toilets("Toilets"), water("Water"), food("Food"),
    bars("Bars"), medical("Medical"), exits("Exits"), art("Art"),
    experiences("Experiences");

    /**
     * The `when` has no else branch, so each new chip needs its own case. For example, a POI place
     * of kind bar passes only `bars`.
     */
    fun matches(place: MapPlace): Boolean = when (this) {
        stages -> place is MapPlace.StagePlace
        toilets -> place is MapPlace.PoiPlace && place.poi.kind == POIKind.toilet
        water -> place is MapPlace.PoiPlace && place.poi.kind == POIKind.water
        food -> place is MapPlace.PoiPlace && place.poi.kind == POIKind.food
        bars -> place is MapPlace.PoiPlace && place.poi.kind == POIKind.bar
        medical -> place is MapPlace.PoiPlace && place.poi.kind == POIKind.medical
        exits -> place is MapPlace.PoiPlace && place.poi.kind == POIKind.exit
        art -> place is MapPlace.PoiPlace && place.poi.kind == POIKind.art
        experiences -> place is MapPlace.PoiPlace && place.poi.kind == POIKind.experience
    }
}
