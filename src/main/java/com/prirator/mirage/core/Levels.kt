/*
 * Maps each level to the data it exposes, core being a superset of friends and friends of
 * acquaintances. It picks a person's level as the highest-ranked level among the groups containing
 * them.
 */
package com.prirator.mirage.core

import com.prirator.mirage.core.model.Group
import com.prirator.mirage.core.model.Level

// Derivations over groups/levels: which data each level may see, and which level a mirage holds
// for a given person.
object Levels {
    fun shares(l: Level): Set<Shared> = when (l) {
        Level.core -> setOf(Shared.exactPosition, Shared.zone, Shared.age, Shared.history)
        Level.friends -> setOf(Shared.exactPosition, Shared.zone, Shared.age)
        Level.acquaintances -> setOf(Shared.zone, Shared.age)
    }

    /**
     * Rank exists only to order levels; maxByOrNull keeps the first of equal ranks.
     */
    private fun rank(l: Level): Int = when (l) {
        Level.core -> 2
        Level.friends -> 1
        Level.acquaintances -> 0
    }

    // the highest-ranked of the given levels (null if none)
    fun effectiveLevel(levels: List<Level>): Level? = levels.maxByOrNull { rank(it) }

    // the level a mirage holds for a person = the max level across groups they're in (null if in no group)
    fun myLevel(friendId: String, groups: List<Group>): Level? =
        effectiveLevel(groups.filter { g -> g.members.any { m -> m.id == friendId } }.map { it.myLevel })
}
