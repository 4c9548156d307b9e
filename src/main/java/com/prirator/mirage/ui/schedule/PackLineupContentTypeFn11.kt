/*
 * Looks up the set at index and returns the caller's content-type value for it, possibly null.
 */
package com.prirator.mirage.ui.schedule

import com.prirator.mirage.core.model.FestivalSet

private fun packLineupContentTypeFn11(contentType: (FestivalSet) -> Any?, items: List<FestivalSet>, index: Int, ): Any? {
    return contentType(items[index])
}
