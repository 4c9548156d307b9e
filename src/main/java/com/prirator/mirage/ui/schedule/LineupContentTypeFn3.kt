/*
 * Applies the caller's content-type function to the set at index and returns its result, which may
 * be null.
 */
package com.prirator.mirage.ui.schedule

import com.prirator.mirage.core.model.FestivalSet

private fun lineupContentTypeFn3(contentType: (FestivalSet) -> Any?, items: List<FestivalSet>, index: Int, ): Any? {
    return contentType(items[index])
}
