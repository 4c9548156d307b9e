/*
 * Enumerates the states EventLabels.state chooses from, each carrying the exact text shown to the
 * user.
 */
package com.prirator.mirage.core.logic

/**
 * The state words for an event, each with its user-facing label.
 */
enum class EventState(
    val label: String,
) {
    SharingNow("Sharing now"),

    /** The event has not started, or the viewer is not inside. */
    StartsWhenYouWalkIn("Starts when you walk in"),

    /** Switched off with a time at which it resumes. */
    Paused("Paused"),
    /**
     * Switched off with no resume time; only always-on gatherings reach this or Paused.
     */
    Off("Off"),
    TimeOver("This event's time is over."),
    Ended("Ended"),
}
