/*
 * Holds a summary, scope and pack store and calls retryDownload with them on every invoke; it
 * keeps no state of its own between calls.
 */
package com.prirator.mirage.ui.festivals

import com.prirator.mirage.core.model.FestivalSummary
import com.prirator.mirage.data.PackStore

import kotlinx.coroutines.CoroutineScope

internal class RetryDownloadItem(
    private val f: FestivalSummary,
    private val scope: CoroutineScope,
    private val packs: PackStore,
) : () -> Unit {
    override fun invoke() {
        retryDownload(scope, packs, f)
    }
}
