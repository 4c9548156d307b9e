/*
 * Applies the caller's content-type function to the StageNowNext at index; a null result is passed
 * on.
 */
package com.prirator.mirage.ui.schedule

import com.prirator.mirage.core.logic.StageNowNext

private fun nowContentTypeFn3(contentType: (StageNowNext) -> Any?, items: List<StageNowNext>, index: Int, ): Any? {
    return contentType(items[index])
}
