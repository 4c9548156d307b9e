/*
 * Looks up the set at index and returns whatever key the caller's function gives it.
 */
package com.prirator.mirage.ui.schedule

import com.prirator.mirage.core.model.FestivalSet

private fun lineupKeyFn6(key: (FestivalSet) -> Any, items: List<FestivalSet>, index: Int, ): Any {
    return key(items[index])
}
