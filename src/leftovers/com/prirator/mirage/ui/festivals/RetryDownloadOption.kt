/*
 * Forwards its captured scope, pack store and festival summary unchanged to retryDownload each
 * time it is invoked, so every retry uses those same references.
 */
package com.prirator.mirage.ui.festivals

import com.prirator.mirage.core.model.FestivalSummary
import com.prirator.mirage.data.PackStore

import kotlinx.coroutines.CoroutineScope

internal class RetryDownloadOption(
    private val f: FestivalSummary,
    private val scope: CoroutineScope,
    private val packs: PackStore,
) : () -> Unit {
    override fun invoke() {
        retryDownload(scope, packs, f)
    }
}
