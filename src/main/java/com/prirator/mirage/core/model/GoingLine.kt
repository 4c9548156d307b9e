/*
 * Builds optional "going" text from names or from a bare count, returning null when there is
 * nothing to show.
 */
package com.prirator.mirage.core.model

object GoingLine {
    /**
     * The "going" line built from a list of names.
     *
     * 0 names → no line; 1 → "<Name> going"; 2 → "<A> and <B> going";
     * ≥3 → "<A>, <B> and M more going" where M = n − 2.
     *
     * @param names names to show (empty = no line)
     * @param you whether the viewer is going — prepends "You"
     */
    fun names(names: List<String>, you: Boolean): String? {
        // This check runs before You is added, so an empty list gives no line even when you is
        // true.
        if (names.isEmpty()) return null
        // For example, you=true with names=[Ann] gives "You and Ann going".
        val list = if (you) listOf("You") + names else names
        val n = list.size
        // m counts names beyond the first two, so n=5 gives "A, B and 3 more going".
        val m = n - 2
        return when {
            n == 1 -> "${list[0]} going"
            m <= 0 -> "${list[0]} and ${list[1]} going"
            else -> "${list[0]}, ${list[1]} and $m more going"
        }
    }

    /**
     * Count-only variant: "N friends going", or nothing at 0.
     */
    fun count(n: Int): String? = when (n) {
        0 -> null
        1 -> "1 friend going"
        else -> "$n friends going"
    }
}
