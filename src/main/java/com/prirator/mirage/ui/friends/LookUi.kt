/*
 * A render snapshot for the look state; Off is the idle value, with both flags false and a
 * keep-looking callback that does nothing.
 */
package com.prirator.mirage.ui.friends

/** Everything the view needs to render the look state, in one snapshot. */
data class LookUi(
  /** A fresh result is being fetched. */
  val gettingFresh: Boolean,
  /** The session has ended. */
  val ended: Boolean,
  /** Called when the user chooses to keep looking. */
  val onKeepLooking: () -> Unit,
) {
  companion object {
    val Off = LookUi(gettingFresh = false, ended = false, onKeepLooking = {})
  }
}
