/*
 * Groups set entries under a day; the pill label appends the entry count when entries exist.
 */
package com.prirator.mirage.core.logic

data class MySetsDay(val id: String, val label: String, val entries: List<MySetsEntry>, val isNoDay: Boolean = false) {
    val pillLabel: String get() = if (entries.isEmpty()) label else "$label \u00b7 ${entries.size}"
}
