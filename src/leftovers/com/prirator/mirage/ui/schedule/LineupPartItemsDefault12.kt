/*
 * Renders one festival set of the lineup as a lazy-list item by handing the set at the given index
 * and the shared schedule context to SetRow. Before drawing, the scope and index are compared with
 * the last composition. The row may then be skipped, with the previous output kept, when both are
 * unchanged.
 */
package com.prirator.mirage.ui.schedule

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.prirator.mirage.core.model.FestivalSet

import java.util.List

import kotlin.Unit
import kotlin.jvm.functions.Function4

class LineupPartItemsDefault12(
  private val items: List<FestivalSet>,
  private val ctxInlined: ScheduleContext,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
  public override operator fun invoke(
    scope: LazyItemScope,
    index: Int,
    composer: Composer,
    changed: Int,
  ) {
    var dirty: Int
    sourceInformation(composer, "CN(it)179@8971L22:LazyDsl.kt#428nma")
    // Record whether the scope and index arguments changed since the last composition
    if (changed and 6 == 0) {
      dirty = changed or (
        if (composer.changed(scope)) 0x4 else 0x2
        )
    }
    else {
      dirty = changed
    }
    if (changed and 0x30 == 0) {
      dirty = dirty or (
        if (composer.changed(index)) 0x20 else 0x10
        )
    }
    // The same skip test as the kind chips: with caller flags 0x80 and both arguments unchanged,
    // dirty is 0x92 and the row may be skipped.
    if (composer.shouldExecute((dirty and 0x93) != 0x92, dirty and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(
          802480018,
          dirty,
          -1,
          "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:179)",
        )
      }
      val set: FestivalSet = items.get(index)
      composer.startReplaceGroup(1873198466)
      sourceInformation(composer, "CN(set)*1118@46638L47:ScheduleTab.kt#8d40y6")
      // Every row gets the same context object, and the remaining SetRow arguments are fixed as
      // null, false and null.
      SetRow(set, ctxInlined, null, false, null, composer, 0xc00 or (ScheduleContext.`$stable` shl 3), 20)
      composer.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
    else {
      composer.skipToGroupEnd()
    }
  }
}
