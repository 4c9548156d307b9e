package com.prirator.mirage.core.logic

/** Who was caught alongside a set — the viewer or another person. */
sealed interface CaughtCompanion {
    /** The viewer was there too. */
    data object Me : CaughtCompanion

    /** Another person, identified by their profile. */
    data class Other(val person: ProfilePerson) : CaughtCompanion
}
