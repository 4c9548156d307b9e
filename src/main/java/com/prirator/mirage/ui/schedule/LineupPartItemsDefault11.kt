/*
 * Maps a list index to a content type by passing the festival set at that index to the content
 * type function, which must be non-null.
 */
package com.prirator.mirage.ui.schedule

import com.prirator.mirage.core.model.FestivalSet

import java.util.List

class LineupPartItemsDefault11(
  private val contentType: Function1<FestivalSet, Any?>?,
  private val items: List<FestivalSet>,
) : Function1<Int, Any?> {
  override operator fun invoke(index: Int): Any? = contentType!!.invoke(items.get(index))
}
