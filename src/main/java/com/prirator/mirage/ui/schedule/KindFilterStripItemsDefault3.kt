/*
 * Maps a list index to a content type by passing the item at that index to the content type
 * function, which must be non-null when called.
 */
package com.prirator.mirage.ui.schedule

import com.prirator.mirage.core.model.SetKind

import java.util.List

class KindFilterStripItemsDefault3(
  private val contentType: Function1<SetKind?, Any?>?,
  private val items: List<SetKind?>,
) : Function1<Int, Any?> {
  override operator fun invoke(index: Int): Any? = contentType!!.invoke(items.get(index))
}
