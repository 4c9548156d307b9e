/*
 * Maps a list index to a key by passing the festival set at that index to the key function, which
 * must be non-null.
 */
package com.prirator.mirage.ui.schedule

import com.prirator.mirage.core.model.FestivalSet

import java.util.List

class LineupPartItemsDefault10(
  private val key: Function1<FestivalSet, Any?>?,
  private val items: List<FestivalSet>,
) : Function1<Int, Any?> {
  override operator fun invoke(index: Int): Any? = key!!.invoke(items.get(index))
}
