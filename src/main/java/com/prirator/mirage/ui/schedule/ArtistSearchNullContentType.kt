/*
 * Content-type lookup that returns null for every artist search hit.
 */
package com.prirator.mirage.ui.schedule

import com.prirator.mirage.core.logic.ArtistSearchHit

object ArtistSearchNullContentType : (ArtistSearchHit) -> Any? {
    override fun invoke(item: ArtistSearchHit): Any? = null
}
