/*
 * Inverts each member's saved set ids into a set-to-savers index. It then chooses, per set,
 * whether to show savers, present members or nobody at a supplied instant. The index supplies the
 * savers list that faces takes, and neither function keeps state.
 */
package com.prirator.mirage.core.logic

import java.time.Instant

/**
 * Which faces a set shows at a given instant, and the set→savers index behind them.
 * Pure, no Android types.
 */
object SetFaces {

    /**
     * Inverts per-member saves ([savedBy], keyed by member id) into set id → members in one pass.
     *
     * The [roster] is deduped by [id]; members are added in [name] (case-insensitive), then [id]
     * order, so each set's savers come out sorted. Each member's saved set ids are deduped too.
     */
    fun <T> saversBySetId(
        savedBy: Map<String, List<String>>,
        roster: List<T>,
        id: (T) -> String,
        name: (T) -> String,
    ): Map<String, List<T>> {
        // distinctBy keeps the first roster entry for each id, so a duplicate entry never appears
        // twice among savers.
        val byId = roster.distinctBy(id)
        val ordered = byId.sortedWith(
            compareBy<T, String>(String.CASE_INSENSITIVE_ORDER) { name(it) }.thenBy { id(it) },
        )
        val inv = HashMap<String, MutableList<T>>()
        for (set in ordered) {
            for (savedId in (savedBy[id(set)] ?: emptyList()).distinct()) {
                // Members are visited in sorted order, so appending keeps each list sorted; for
                // example, saves from b and A both land as A, b.
                inv.getOrPut(savedId) { mutableListOf() }.add(set)
            }
        }
        return inv
    }

    /**
     * Picks which faces a set shows. A set that hasn't started yet (or has no start) shows its
     * [savers]; a started set shows [present] until its end (if any) has passed, then nothing.
     * [now] is passed in so the time sensitivity is explicit and testable.
     */
    fun <T> faces(
        start: Instant?,
        end: Instant?,
        now: Instant,
        savers: List<T>,
        present: List<T>,
    ): List<T> {
        val s = start ?: return savers
        if (now < s) return savers                          // not started yet
        // The end is exclusive: at exactly the end instant the set counts as played.
        if (end != null && now >= end) return emptyList()   // already played
        return present                                      // live
    }
}
