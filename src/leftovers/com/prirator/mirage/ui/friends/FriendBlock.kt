/*
 * Runs the block request for a friend screen and reports the outcome through the caller's Compose
 * states and close callback.
 */
package com.prirator.mirage.ui.friends

import androidx.compose.runtime.MutableState
import com.prirator.mirage.AppServices
import java.util.concurrent.CancellationException

/**
 * Blocks [userId] through [services], then closes the screen via [onClose].
 * Errors other than cancellation are shown through [blockError]; [isBlocking]
 * is cleared in every case.
 */
internal suspend fun blockFriend(
    services: AppServices,
    userId: String,
    onClose: () -> Unit,
    blockError: MutableState<String?>,
    isBlocking: MutableState<Boolean>,
) {
    try {
        services.block(userId)
        // Reached only when block returns normally, so a failed block keeps the screen open.
        onClose()
    } catch (e: CancellationException) {
        // Must rethrow, or the coroutine stops being cancellable.
        throw e
    } catch (e: Exception) {
        // An exception without a message still yields non-null text through toString.
        blockError.value = e.message ?: e.toString()
    } finally {
        isBlocking.value = false
    }
}
