/*
 * Merges the saves of every roster user into one set of act ids and passes it to the single-user
 * day builder, so friends' picks share the same layout.
 */
package com.prirator.mirage.core.logic

/**
 * Builds the Friend Sets schedule: the same per-day layout `MySetsLogic`
 * produces, but from the saves of a chosen set of users. Pure: no I/O.
 */
object FriendSetsLogic {
    /**
     * @param savedBy the saves per user (`userId -> [actId, ...]`).
     * @param rosterIds the user ids whose saves are counted; entries for any
     *   other user are dropped.
     */
    fun days(
        index: ScheduleIndex,
        savedBy: Map<String, List<String>>,
        rosterIds: Set<String>,
        phase: FestivalPhase,
    ): List<MySetsDay> {
        // Collecting into a HashSet drops duplicates, so an act saved by several friends appears
        // once.
        val savedIds = savedBy
            .filterKeys { it in rosterIds }
            .values
            .flatMapTo(HashSet()) { it }
        return MySetsLogic.days(index, savedIds, phase)
    }
}
