/*
 * Content-type lookup that returns null for every stage search hit.
 */
package com.prirator.mirage.ui.schedule

import com.prirator.mirage.core.logic.StageSearchHit

object StageSearchNullContentType : (StageSearchHit) -> Any? {
    override fun invoke(item: StageSearchHit): Any? = null
}
