/*
 * Orders strings so embedded numbers sort by value, for example "set 2" before "set 10", by
 * comparing matching chunks pairwise.
 */
package com.prirator.mirage.data

import java.math.BigInteger
import java.text.Collator

/**
 * Natural ordering for strings. Walks both strings in matching chunks of decimal digits and of
 * everything else, so number runs compare as numbers, and other runs compare with the device
 * collator at secondary strength.
 */
object NaturalOrder : Comparator<String> {
    private val collator = Collator.getInstance().apply { strength = Collator.SECONDARY }
    private val chunk = Regex("\\d+|\\D+")

    override fun compare(a: String, b: String): Int {
        val ca = chunk.findAll(a).map { it.value }.toList()
        val cb = chunk.findAll(b).map { it.value }.toList()
        for (i in 0 until minOf(ca.size, cb.size)) {
            val x = ca[i]
            val y = cb[i]
            val diff =
                if (x[0].isDigit() && y[0].isDigit()) BigInteger(x).compareTo(BigInteger(y)) else collator.compare(x, y)
            if (diff != 0) return diff
        }
        // If every shared chunk ties, the string with fewer chunks sorts first, so "a" comes
        // before "a1".
        return ca.size.compareTo(cb.size)
    }
}
