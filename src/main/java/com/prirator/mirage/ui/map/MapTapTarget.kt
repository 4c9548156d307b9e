/*
 * What a tap on the map hit: a friend, a pile of friends or a placed stage or POI.
 */
package com.prirator.mirage.ui.map

sealed interface MapTapTarget {
    val id: String

    data class Friend(val friendId: String) : MapTapTarget {
        override val id: String get() = friendId
    }

    data class Pile(val pileId: String) : MapTapTarget {
        override val id: String get() = pileId
    }

    data class Place(val place: MapPlace) : MapTapTarget {
        override val id: String get() = place.id
    }
}
