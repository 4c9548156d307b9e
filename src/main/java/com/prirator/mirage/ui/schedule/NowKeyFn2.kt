/*
 * Returns the caller's key for the StageNowNext entry at index.
 */
package com.prirator.mirage.ui.schedule

import com.prirator.mirage.core.logic.StageNowNext

private fun nowKeyFn2(key: (StageNowNext) -> Any, items: List<StageNowNext>, index: Int, ): Any {
    return key(items[index])
}
