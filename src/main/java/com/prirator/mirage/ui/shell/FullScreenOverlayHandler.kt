/*
 * The loop has no exit of its own. It stops only when the pointer-input coroutine is cancelled, as
 * when the overlay leaves composition.
 */
package com.prirator.mirage.ui.shell

import androidx.compose.ui.input.pointer.PointerInputEventHandler

/**
 * Receives every pointer event without acting on it, so the full-screen overlay keeps touches
 * from reaching the content beneath it.
 */
internal val fullScreenOverlayHandler: PointerInputEventHandler = PointerInputEventHandler {
    awaitPointerEventScope {
        while (true) {
            awaitPointerEvent()
        }
    }
}
