/*
 * Click handler that keeps a festival summary, coroutine scope and pack store, and passes all
 * three to retryDownload on every invocation.
 */
package com.prirator.mirage.ui.festivals

import com.prirator.mirage.core.model.FestivalSummary
import com.prirator.mirage.data.PackStore

import kotlinx.coroutines.CoroutineScope

internal class RetryDownload(
    private val f: FestivalSummary,
    private val scope: CoroutineScope,
    private val packs: PackStore,
) : () -> Unit {
    override fun invoke() {
        retryDownload(scope, packs, f)
    }
}
