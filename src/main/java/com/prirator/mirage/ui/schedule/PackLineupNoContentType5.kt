/*
 * Content-type function that returns null for every input it is given.
 */
package com.prirator.mirage.ui.schedule

private object PackLineupNoContentType5 : (Any?) -> Nothing? {
  override fun invoke(it: Any?): Nothing? = null
}
