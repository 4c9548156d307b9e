/*
 * Wraps points of interest and stages in one sealed type, so map code can read id, name,
 * description, coordinate and label without checking which one it holds. Each place gets a zoom
 * tier from its kind. visibility turns the current relative zoom into a fraction from 0 to 1 using
 * smoothstep ramps for that tier. Any active filter chip that matches the place skips the zoom
 * rule and gives full visibility.
 */
package com.prirator.mirage.ui.map

import com.prirator.mirage.core.model.Coordinate
import com.prirator.mirage.core.model.POI
import com.prirator.mirage.core.model.POIKind
import com.prirator.mirage.core.model.Stage
import kotlin.math.max
import kotlin.math.min

sealed interface MapPlace {
    data class PoiPlace(val poi: POI) : MapPlace
    data class StagePlace(val stage: Stage) : MapPlace

    /**
     * The kind prefix keeps ids distinct when a POI and a stage share the same raw id.
     */
    val id: String
        get() = when (this) {
            is PoiPlace -> "poi:${poi.id}"
            is StagePlace -> "stage:${stage.id}"
        }

    val name: String
        get() = when (this) {
            is PoiPlace -> poi.name
            is StagePlace -> stage.name
        }

    val description: String?
        get() = when (this) {
            is PoiPlace -> poi.description
            is StagePlace -> stage.description
        }

    val coordinate: Coordinate
        get() = when (this) {
            is PoiPlace -> poi.coordinate
            is StagePlace -> stage.coordinate
        }

    val kindLabel: String
        get() = when (this) {
            is PoiPlace -> poiKindLabel(poi.kind)
            is StagePlace -> "Stage"
        }

    val isStage: Boolean
        get() = this is StagePlace

    val zoomTier: ZoomTier
        get() = when (this) {
            is PoiPlace -> when (poi.kind) {
                // These kinds fade in at a lower zoom than other POI kinds, and stages are always
                // shown.
                POIKind.medical, POIKind.exit, POIKind.toilet, POIKind.water -> ZoomTier.mid
                else -> ZoomTier.close
            }
            is StagePlace -> ZoomTier.always
        }

    fun visibility(relativeZoom: Double, activeFilters: Set<MapFilterChip>): Double {
        // A matching filter wins over the zoom tier, so filtered places show even when zoomed out.
        if (activeFilters.any { it.matches(this) }) return 1.0

        return when (zoomTier) {
            ZoomTier.always -> 1.0
            // For example, relativeZoom 1.63 gives t = 0.5 and returns 0.5; 1.48 or less gives 0,
            // and 1.78 or more gives 1.
            ZoomTier.mid -> smoothstep(1.48, 1.78, relativeZoom)
            ZoomTier.close -> smoothstep(2.02, 2.32, relativeZoom)
        }
    }

    enum class ZoomTier {
        always,
        mid,
        close,
    }

    companion object {
        fun poiKindLabel(kind: POIKind): String = when (kind) {
            POIKind.toilet -> "Toilets"
            POIKind.water -> "Water"
            POIKind.food -> "Food"
            POIKind.bar -> "Bar"
            POIKind.medical -> "Medical"
            POIKind.exit -> "Exit"
            POIKind.art -> "Art"
            POIKind.experience -> "Experience"
            POIKind.locker -> "Locker"
            POIKind.charging -> "Charging"
            POIKind.info -> "Info"
            POIKind.camp -> "Camp"
            POIKind.shop -> "Shop"
            POIKind.other -> "Point of Interest"
        }

        // Hermite interpolation from 0 to 1 between the edges, clamped outside them.
        internal fun smoothstep(edge0: Double, edge1: Double, x: Double): Double {
            val t = max(0.0, min(1.0, (x - edge0) / (edge1 - edge0)))
            return t * t * (3.0 - 2.0 * t)
        }
    }
}
