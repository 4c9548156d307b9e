/*
 * Maps a list index to a key by passing the item at that index to the key function, which must be
 * non-null when called.
 */
package com.prirator.mirage.ui.schedule

import com.prirator.mirage.core.model.SetKind

import java.util.List

class KindFilterStripItemsDefault2(
  private val key: Function1<SetKind?, Any?>?,
  private val items: List<SetKind?>,
) : Function1<Int, Any?> {
  override operator fun invoke(index: Int): Any? = key!!.invoke(items.get(index))
}
