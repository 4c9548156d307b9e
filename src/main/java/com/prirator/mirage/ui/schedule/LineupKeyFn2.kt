/*
 * Returns the supplied key function's result for the set at index.
 */
package com.prirator.mirage.ui.schedule

import com.prirator.mirage.core.model.FestivalSet

private fun lineupKeyFn2(key: (FestivalSet) -> Any, items: List<FestivalSet>, index: Int, ): Any {
    return key(items[index])
}
