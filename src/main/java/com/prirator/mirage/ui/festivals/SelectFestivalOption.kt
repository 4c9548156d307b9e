/*
 * Each invocation hands the stored summary's id, not the summary itself, to onSelect.
 */
package com.prirator.mirage.ui.festivals

import com.prirator.mirage.core.model.FestivalSummary

internal class SelectFestivalOption(
    private val onSelect: (String) -> Unit,
    private val f: FestivalSummary,
) : () -> Unit {
    override fun invoke() {
        onSelect(f.id)
    }
}
