/*
 * The refresh a data push calls for, as PushService.action reads it off the message.
 */
package com.prirator.mirage.push

sealed interface PushAction {
    data class RefreshPack(val festivalId: String, val packRev: Int, val scheduleRev: Int) : PushAction
    data object RefreshGroups : PushAction
    data object PollFriends : PushAction
    data object RefreshFriendships : PushAction
    data class RefetchEvent(val gatheringId: String) : PushAction
    data class PollEvent(val gatheringId: String) : PushAction
    data class PollLook(val placeId: String) : PushAction
    data object RefreshEvents : PushAction
}
