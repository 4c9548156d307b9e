/*
 * Describes camera moves as a closed set of immutable commands. Each command gets a random UUID
 * string as its default id, so two commands with equal fields still differ under data-class
 * equality unless the same id is passed. Most kinds fix their animated flag, while Focus and
 * Recenter let the caller choose it.
 */
package com.prirator.mirage.ui.map

import java.util.UUID

/**
 * A camera move. Each command carries a fresh [id], so issuing a second
 * command with the same field values is still a change.
 */
public sealed interface MapCameraCommand {

    /** Identity of this command; fresh per issue. */
    public val id: String

    /** `true` for eased moves, `false` for snaps. */
    public val animated: Boolean

    /** Fit the map to the line. */
    public data class FitLine(
        override val id: String = UUID.randomUUID().toString(),
    ) : MapCameraCommand {
        /**
         * The flag is declared in the body, not the constructor, so it stays out of equals, copy
         * and toString, and a FitLine always snaps.
         */
        override val animated: Boolean get() = false
    }

    /** Turn the map heading north. */
    public data class NorthUp(
        override val id: String = UUID.randomUUID().toString(),
    ) : MapCameraCommand {
        /**
         * NorthUp always eases, and callers cannot override it.
         */
        override val animated: Boolean get() = true
    }

    /** Animate to the user's position. */
    public data class Locate(
        override val id: String = UUID.randomUUID().toString(),
    ) : MapCameraCommand {
        /**
         * Locate always eases, like NorthUp.
         */
        override val animated: Boolean get() = true
    }

    /** Animate to frame the crew points and their anchors. */
    public data class Crew(
        val points: List<MapPoint>,
        val crewAnchors: List<Pair<String, MapPoint>>,
        val allAnchors: List<Pair<String, MapPoint>>,
        val userPoint: MapPoint?,
        val labelPadding: MapInsets,
        val maxRelativeZoom: Double? = null,
        override val id: String = UUID.randomUUID().toString(),
    ) : MapCameraCommand {
        /**
         * Crew always eases, whatever its points or padding.
         */
        override val animated: Boolean get() = true
    }

    /** Move to [point] at [zoom], optionally revealing and carrying a [selection]. */
    public data class Focus(
        val point: MapPoint,
        val zoom: CameraZoom,
        override val animated: Boolean,
        val reveal: Boolean = false,
        val selection: Any? = null,
        override val id: String = UUID.randomUUID().toString(),
    ) : MapCameraCommand

    /** Recenter on the given points and friend anchors. */
    public data class Recenter(
        val points: List<MapPoint>,
        val friendAnchors: List<Pair<String, MapPoint>>,
        val userPoint: MapPoint?,
        val labelPadding: MapInsets,
        override val animated: Boolean,
        override val id: String = UUID.randomUUID().toString(),
    ) : MapCameraCommand
}
