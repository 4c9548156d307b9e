/*
 * Turns a list index into the content type of that item, possibly null.
 */
package com.prirator.mirage.ui.schedule

private class PackLineupContentType15<T>(
  private val contentType: (T) -> Any?,
  private val items: List<T>,
) : (Int) -> Any? {
  override fun invoke(i: Int): Any? = contentType(items[i])
}
