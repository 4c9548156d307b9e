/*
 * Click handler that reports the captured festival summary's id to onSelect whenever it runs.
 */
package com.prirator.mirage.ui.festivals

import com.prirator.mirage.core.model.FestivalSummary

internal class SelectFestivalItem(
    private val onSelect: (String) -> Unit,
    private val f: FestivalSummary,
) : () -> Unit {
    override fun invoke() {
        onSelect(f.id)
    }
}
