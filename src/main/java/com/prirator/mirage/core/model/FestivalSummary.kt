/*
 * Serializable snapshot of a festival's identity, time window, location circle and revision
 * counters, with its Instant and GeometryLevel fields encoded through custom serializers.
 */
package com.prirator.mirage.core.model

import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class FestivalSummary(
  val id: String,
  val name: String,
  @Serializable(with = InstantSerializer::class) val startsAt: Instant,
  @Serializable(with = InstantSerializer::class) val endsAt: Instant?,
  val timeZone: String,
  val center: Coordinate,
  val radiusM: Double,
  val packRev: Int,
  val scheduleRev: Int,
  val place: String? = null,
  @Serializable(with = GeometryLevelSerializer::class) val geometry: GeometryLevel? = null,
) {
  /**
   * True only when geometry equals approximate, so a null geometry counts as not approximate.
   */
  val isApproximate: Boolean get() = geometry == GeometryLevel.approximate
}
