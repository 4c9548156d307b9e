package com.prirator.mirage.nearby

import kotlinx.coroutines.flow.Flow

/** Where nearby answers about friends come from. */
interface NearbySource {
    /** Nearby answers for one friend. */
    fun answers(friendId: String): Flow<NearbyAnswer>

    /** Whether a seek can be started for this friend. */
    fun canSeek(friendId: String): Flow<Boolean>
}
