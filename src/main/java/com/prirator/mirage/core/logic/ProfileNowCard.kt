package com.prirator.mirage.core.logic

import com.prirator.mirage.core.model.FestivalSet

/** Profile "Now" card: the set playing now, plus companions. */
data class ProfileNowCard(
    val headline: String,
    val title: String,
    val subtitle: String?,
    val set: FestivalSet?,
    val companionFriends: List<ProfilePerson>,
    val companionText: String?,
)
