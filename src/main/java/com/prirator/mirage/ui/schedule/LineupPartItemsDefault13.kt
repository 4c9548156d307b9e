/*
 * A key function for untyped lineup items that returns null for every item.
 */
package com.prirator.mirage.ui.schedule

object LineupPartItemsDefault13 : Function1<Any?, Nothing?> {
  override operator fun invoke(item: Any?): Nothing? = null
}
