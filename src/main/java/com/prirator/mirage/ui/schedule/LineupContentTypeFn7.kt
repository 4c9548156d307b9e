/*
 * Passes the set at index to the caller's content-type function and returns that result unchanged,
 * null included.
 */
package com.prirator.mirage.ui.schedule

import com.prirator.mirage.core.model.FestivalSet

private fun lineupContentTypeFn7(contentType: (FestivalSet) -> Any?, items: List<FestivalSet>, index: Int, ): Any? {
    return contentType(items[index])
}
