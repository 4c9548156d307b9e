/*
 * Pairs a shown count with an overflow count, both plain integers.
 */
package com.prirator.mirage.core.logic

data class RowCounts(val shown: Int, val overflow: Int)
