/*
 * Turns a list index into the key of the item there.
 */
package com.prirator.mirage.ui.schedule

private class PackLineupKey6<T>(
  private val key: (T) -> Any,
  private val items: List<T>,
) : (Int) -> Any {
  override fun invoke(i: Int): Any = key(items[i])
}
