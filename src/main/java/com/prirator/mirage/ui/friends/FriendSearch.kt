package com.prirator.mirage.ui.friends

import com.prirator.mirage.AppServices
import com.prirator.mirage.core.model.LookAnswer
import kotlinx.coroutines.flow.Flow

/**
 * Runs the look search for [userId] at [festivalId], driven by [findable].
 * Every answer's friend is merged into the friend list. Never returns normally.
 */
internal suspend fun searchFindable(
    services: AppServices,
    festivalId: String,
    userId: String,
    findable: Flow<Boolean>,
): Nothing = services.lookSessions.search(festivalId, userId, findable) { answer: LookAnswer ->
    // Merge the answering friend into this festival's friend list.
    services.friends.merge(answer.friend, festivalId)
}
