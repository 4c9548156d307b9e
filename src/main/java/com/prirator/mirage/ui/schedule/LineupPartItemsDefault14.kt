/*
 * Maps a list index to a key by passing the item at that index to the key function.
 */
package com.prirator.mirage.ui.schedule

import java.util.List

class LineupPartItemsDefault14(
  private val key: Function1<Any?, Any?>?,
  private val items: List<Any?>,
) : Function1<Int, Any?> {
  override operator fun invoke(index: Int): Any? = key!!.invoke(items.get(index))
}
