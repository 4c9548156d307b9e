package com.prirator.mirage.core.logic

import com.prirator.mirage.core.model.FestivalSet

/** Profile "Now" card: the set playing now, plus companions. */
data class ProfileNowCard(
    val kickerText: String,
    val headline: String,
    val subtitle: String?,
    val playingSet: FestivalSet?,
    val withFriends: List<ProfilePerson>,
    val withText: String?,
)
