/*
 * Returns the key that the supplied function gives the set at index.
 */
package com.prirator.mirage.ui.schedule

import com.prirator.mirage.core.model.FestivalSet

private fun packLineupKeyFn10(key: (FestivalSet) -> Any, items: List<FestivalSet>, index: Int, ): Any {
    return key(items[index])
}
