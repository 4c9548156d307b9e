/*
 * Content-type lookup that returns null for every set search hit.
 */
package com.prirator.mirage.ui.schedule

import com.prirator.mirage.core.logic.SetSearchHit

object SetSearchNullContentType : (SetSearchHit) -> Any? {
    override fun invoke(item: SetSearchHit): Any? = null
}
