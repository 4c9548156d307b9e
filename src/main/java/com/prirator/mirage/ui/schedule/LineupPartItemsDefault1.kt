/*
 * A key function for lineup items that returns null for every item.
 */
package com.prirator.mirage.ui.schedule

object LineupPartItemsDefault1 : Function1<Any?, Nothing?> {
  override operator fun invoke(item: Any?): Nothing? = null
}
