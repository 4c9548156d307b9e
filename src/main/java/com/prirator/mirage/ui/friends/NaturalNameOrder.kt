/*
 * Compares names by splitting each into alternating digit and non-digit runs and comparing them
 * run by run.
 */
package com.prirator.mirage.ui.friends

import java.math.BigInteger
import java.text.Collator

/**
 * Natural, case-insensitive order: digit runs compare by VALUE (arbitrary length, never
 * truncated) while everything else compares with the default-locale collator, so
 * "Name 3" sorts before "Name 12".
 */
internal object NaturalNameOrder : Comparator<String> {
  private val collator = Collator.getInstance().apply { strength = Collator.SECONDARY }
  private val chunk = Regex("\\d+|\\D+")

  override fun compare(a: String, b: String): Int {
    val ca = chunk.findAll(a).map { it.value }.toList()
    val cb = chunk.findAll(b).map { it.value }.toList()
    for (i in 0 until minOf(ca.size, cb.size)) {
      val x = ca[i]; val y = cb[i]
      // Both runs are all digits, so BigInteger parses them, and "007" equals "7".
      val r = if (x[0].isDigit() && y[0].isDigit()) BigInteger(x).compareTo(BigInteger(y))
        else collator.compare(x, y)
      if (r != 0) return r
    }
    // If every shared run ties, the name with fewer runs sorts first, so "a1" precedes "a1b".
    return ca.size.compareTo(cb.size)
  }
}
