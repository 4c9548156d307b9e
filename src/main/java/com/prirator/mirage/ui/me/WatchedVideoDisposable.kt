/*
 * Lets a Compose disposable effect end playback held through a shared mutable reference.
 */
package com.prirator.mirage.ui.me

import android.widget.VideoView

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/** Stops the full-screen dialog's VideoView when it leaves composition. */
class WatchedVideoDisposable(
    private val videoViewRef: MutableState<VideoView?>,
) : DisposableEffectResult {
    override fun dispose() {
        // The ref is read at disposal time, so the latest view is stopped; a null ref does
        // nothing.
        videoViewRef.value?.stopPlayback()
    }
}
