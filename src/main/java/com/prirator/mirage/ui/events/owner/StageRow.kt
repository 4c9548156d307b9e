package com.prirator.mirage.ui.events.owner

import com.prirator.mirage.core.model.Coordinate
import com.prirator.mirage.core.model.LineupStage

// A lineup stage with its optional point, zone and radius in metres.
internal data class StageRow(val stage: LineupStage, val at: Coordinate?, val zone: List<Coordinate>?, val radiusM: Double?)
