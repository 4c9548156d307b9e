/*
 * A key function for optional set kinds that returns null for every item given to it.
 */
package com.prirator.mirage.ui.schedule

import com.prirator.mirage.core.model.SetKind

import kotlin.jvm.functions.Function1

object KindFilterStripItemsDefault1 : Function1<SetKind?, Nothing?> {
  override operator fun invoke(item: SetKind?): Nothing? = null
}
