/*
 * Two grouping choices, each carrying the text shown for it.
 */
package com.prirator.mirage.ui.me

enum class WatchedGroupingMode(val label: String) {
    ByDay("By day"),
    ByArtist("By artist"),
}
