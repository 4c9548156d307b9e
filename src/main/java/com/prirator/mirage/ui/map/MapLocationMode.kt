/*
 * Modes used by MapLocationButtonState; ordinal and compareTo follow declaration order.
 */
package com.prirator.mirage.ui.map

enum class MapLocationMode {
    Free, Centred, Follow
}
