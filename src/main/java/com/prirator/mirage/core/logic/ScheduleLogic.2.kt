/*
 * Ordering and lookup helpers for festival schedules: a comparator for an artist's sets, a
 * conversion that lets acts be handled as sets, an upper-bound search over sorted instants, and a
 * natural string comparison. The comparator uses naturalCompare as its title tiebreak, so numbered
 * titles sort the same way everywhere.
 */
package com.prirator.mirage.core.logic

import com.prirator.mirage.core.model.Act
import com.prirator.mirage.core.model.FestivalSet
import com.prirator.mirage.core.model.SetKind
import java.time.Instant

// Sets with a start come first, by start then title; the rest by title.
internal val artistSetComparator = Comparator<FestivalSet> { a, b ->
    val start1 = a.startsAt
    val start2 = b.startsAt
    when {
        start1 != null && start2 != null -> {
            val cmp = start1.compareTo(start2)
            if (cmp != 0) cmp else naturalCompare(a.title, b.title)
        }

        // A set with a start sorts before one without, whatever the titles.
        start1 != null -> -1
        start2 != null -> 1
        else -> naturalCompare(a.title, b.title)
    }
}

/** An act as a set with music kind, so acts share the code path for times,
 * spans and joins. Missing stage and day ids become empty strings. */
internal fun Act.asSet() = FestivalSet(
    id, stageId ?: "", dayId ?: "", SetKind.music,
    name, artistIds, null, startsAt, endsAt,
)

/** Smallest element strictly after [target] in a sorted list; null if none. */
internal fun nextStrictlyAfter(sorted: List<Instant>, target: Instant): Instant? {
    // binary search for the upper bound
    var lo = 0
    // hi starts at size, so an empty list or a target at or past the last element leaves lo at
    // size and returns null.
    var hi = sorted.size
    while (lo < hi) {
        // ushr keeps the midpoint non-negative even if lo + hi overflows Int.
        val mid = (lo + hi) ushr 1
        // Elements equal to target move lo past them, which makes the result strictly after it:
        // [10, 20, 20, 30] with target 20 returns 30.
        if (sorted[mid].isAfter(target)) hi = mid else lo = mid + 1
    }
    return if (lo < sorted.size) sorted[lo] else null
}

/** Natural string comparison.
 * Compares maximal digit runs as numbers, so "Stage 9" < "Stage 10" instead of
 * a raw sort's "Stage 10" < "Stage 9". Digit runs compare by significant length,
 * then digit by digit, then by leading-zero count ("09" > "9"). Non-digit
 * characters compare by case-insensitive code-unit order. Ties fall back to
 * length, then plain string order. */
internal fun naturalCompare(a: String, b: String): Int {
    var ia = 0
    var ib = 0
    while (ia < a.length && ib < b.length) {
        val ca = a[ia]
        val cb = b[ib]
        if (ca.isDigit() && cb.isDigit()) {
            var ea = ia
            while (ea < a.length && a[ea].isDigit()) ea++
            var eb = ib
            while (eb < b.length && b[eb].isDigit()) eb++
            var sa = ia
            // An all-zero run such as "000" ends with sa == ea and zero significant digits, so it
            // equals "0" in value.
            while (sa < ea && a[sa] == '0') sa++
            var sb = ib
            while (sb < eb && b[sb] == '0') sb++
            val sigA = ea - sa
            val sigB = eb - sb
            // More significant digits means a larger number: "100" against "99" compares 3 to 2.
            if (sigA != sigB) return sigA.compareTo(sigB)
            for (i in 0 until sigA) {
                // Runs of equal significant length compare numerically when compared digit by
                // digit.
                val cmp = a[sa + i].compareTo(b[sb + i])
                if (cmp != 0) return cmp
            }
            // Equal value: shorter leading-zero run first ("09" > "9")
            val aZeros = sa - ia
            val bZeros = sb - ib
            if (aZeros != bZeros) return aZeros.compareTo(bZeros)
            ia = ea
            ib = eb
        } else {
            val cmp = ca.lowercaseChar().compareTo(cb.lowercaseChar())
            if (cmp != 0) return cmp
            ia += 1
            ib += 1
        }
    }
    // A string that is a prefix of the other sorts first, so "Stage" comes before "Stage 2".
    val lenCmp = a.length.compareTo(b.length)
    if (lenCmp != 0) return lenCmp
    // Strings equal up to here, such as "a" and "A", still get a fixed order, so the result is
    // zero only for identical strings.
    return a.compareTo(b)
}
