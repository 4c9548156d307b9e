/*
 * Click handler that passes the wrapped summary's id to onSelect each time it is invoked.
 */
package com.prirator.mirage.ui.festivals

import com.prirator.mirage.core.model.FestivalSummary

internal class SelectFestival(
    private val onSelect: (String) -> Unit,
    private val f: FestivalSummary,
) : () -> Unit {
    override fun invoke() {
        onSelect(f.id)
    }
}
