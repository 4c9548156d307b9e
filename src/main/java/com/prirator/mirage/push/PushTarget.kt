/*
 * Lists every destination a push notification can lead to, each carrying only the identifiers that
 * destination needs; since the interface is sealed, an exhaustive `when` over PushTarget must
 * handle every variant, so adding one breaks each such handler until it is covered.
 */
package com.prirator.mirage.push

/**
 * Where a tap on a push notification should take the user inside the app.
 */
sealed interface PushTarget {
    data class SetLink(
        val festivalId: String,
        val setId: String,
        val url: String,
    ) : PushTarget

    data class DayLink(
        val festivalId: String,
        val dayId: String,
        val token: String,
        val url: String,
    ) : PushTarget

    /**
     * packRev and scheduleRev are nullable, so either may be absent and code reading them must
     * handle null.
     */
    data class SavedSetChanged(
        val festivalId: String,
        val setId: String,
        val packRev: Int?,
        val scheduleRev: Int?,
    ) : PushTarget

    data class SetReminder(
        val festivalId: String,
        val setId: String,
    ) : PushTarget

    data class Group(val groupId: String) : PushTarget

    data class Friend(
        val festivalId: String,
        val userId: String,
    ) : PushTarget

    /**
     * userIds is kept exactly as given, so it may be empty or hold duplicates.
     */
    data class Stage(
        val festivalId: String,
        val zoneId: String,
        val userIds: List<String>,
    ) : PushTarget

    data class StageFilter(val zoneId: String) : PushTarget

    data class Event(val gatheringId: String) : PushTarget

    data class EventInvite(val code: String) : PushTarget

    data class LookingForYou(
        val festivalId: String,
        val userId: String,
    ) : PushTarget

    /**
     * These variants carry no data, so each is a single instance that always equals itself.
     */
    data object Friendships : PushTarget

    data object FriendsTab : PushTarget

    data class LookingForYouCard(val userId: String) : PushTarget
}
