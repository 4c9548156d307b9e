/*
 * Holds one mutable Offset, starting at Offset.Zero, that callers overwrite in place.
 */
package com.prirator.mirage.ui.glass

import androidx.compose.ui.geometry.Offset

internal class ConsumerOriginHolder {
    var value: Offset = Offset.Zero
}
