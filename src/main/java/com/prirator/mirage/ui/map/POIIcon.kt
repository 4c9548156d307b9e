/*
 * Maps POI kinds, filter chips and map places to Material rounded icons. The chip and place
 * overloads delegate to the kind mapping or to stageIcon, so changing a kind's glyph also changes
 * its chip and every POI place of that kind, while stages always get stageIcon.
 */
package com.prirator.mirage.ui.map

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ExitToApp
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material.icons.rounded.Festival
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.LocalBar
import androidx.compose.material.icons.rounded.LocationOn
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.MedicalServices
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.Palette
import androidx.compose.material.icons.rounded.Restaurant
import androidx.compose.material.icons.rounded.ShoppingBag
import androidx.compose.material.icons.rounded.WaterDrop
import androidx.compose.material.icons.rounded.Wc
import androidx.compose.ui.graphics.vector.ImageVector

import com.prirator.mirage.core.model.POIKind

/**
 * Canonical POI category → glyph.
 */
object POIIcon {
    /**
     * Stages are not a POIKind, so their glyph is held separately and shared by the stages chip
     * and every stage place.
     */
    val stageIcon: ImageVector = Icons.Rounded.MusicNote

    /**
     * The when has no else branch, so a new POIKind value fails compilation until it is given a
     * glyph here.
     */
    fun icon(kind: POIKind): ImageVector = when (kind) {
        POIKind.toilet -> Icons.Rounded.Wc
        POIKind.water -> Icons.Rounded.WaterDrop
        POIKind.food -> Icons.Rounded.Restaurant
        POIKind.bar -> Icons.Rounded.LocalBar
        POIKind.medical -> Icons.Rounded.MedicalServices
        // The auto-mirrored variant flips the arrow in right-to-left layouts.
        POIKind.exit -> Icons.AutoMirrored.Rounded.ExitToApp
        POIKind.art -> Icons.Rounded.Palette
        POIKind.experience -> Icons.Rounded.AutoAwesome
        POIKind.locker -> Icons.Rounded.Lock
        POIKind.charging -> Icons.Rounded.Bolt
        POIKind.info -> Icons.Rounded.Info
        POIKind.camp -> Icons.Rounded.Festival
        POIKind.shop -> Icons.Rounded.ShoppingBag
        POIKind.other -> Icons.Rounded.LocationOn
    }

    /** Filter-chip symbol. */
    fun icon(chip: MapFilterChip): ImageVector = when (chip) {
        // No chip here maps to locker, charging, info, camp, shop or other, so those kinds reach
        // the screen only through place glyphs.
        MapFilterChip.stages -> stageIcon
        MapFilterChip.toilets -> icon(POIKind.toilet)
        MapFilterChip.water -> icon(POIKind.water)
        MapFilterChip.food -> icon(POIKind.food)
        MapFilterChip.bars -> icon(POIKind.bar)
        MapFilterChip.medical -> icon(POIKind.medical)
        MapFilterChip.exits -> icon(POIKind.exit)
        MapFilterChip.art -> icon(POIKind.art)
        MapFilterChip.experiences -> icon(POIKind.experience)
    }

    /** Glyph for a map place: stages share [stageIcon], POIs use their kind's glyph. */
    fun icon(place: MapPlace): ImageVector = when (place) {
        is MapPlace.StagePlace -> stageIcon
        is MapPlace.PoiPlace -> icon(place.poi.kind)
    }
}
