/*
 * Maps a list index to a content type by passing the item at that index to the content type
 * function.
 */
package com.prirator.mirage.ui.schedule

import java.util.List

class LineupPartItemsDefault15(
  private val contentType: Function1<Any?, Any?>?,
  private val items: List<Any?>,
) : Function1<Int, Any?> {
  override operator fun invoke(index: Int): Any? = contentType!!.invoke(items.get(index))
}
