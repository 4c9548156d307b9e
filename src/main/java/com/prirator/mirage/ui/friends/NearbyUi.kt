/*
 * A render snapshot for one nearby row; Off has no signal reading and both flags false.
 */
package com.prirator.mirage.ui.friends

import com.prirator.mirage.core.nearby.SignalReading

/** Everything a nearby row renders. */
data class NearbyUi(
  val reading: SignalReading?,
  val quietTenSeconds: Boolean,
  /** Whether the row can open a seek screen. */
  val canSeek: Boolean,
) {
  companion object {
    val Off = NearbyUi(null, false, false)
  }
}
