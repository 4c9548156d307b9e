package com.prirator.mirage.ui.friends

import com.prirator.mirage.core.logic.FestivalPhase
import com.prirator.mirage.core.logic.ProfileNowCard
import com.prirator.mirage.core.logic.ProfileSetsCaught
import com.prirator.mirage.core.logic.ProfileUpNextDay
import com.prirator.mirage.core.logic.ProfileYouTwo

/** The model bundle the friend profile renders from. */
data class FriendProfileData(
    val phase: FestivalPhase? = null,
    val nowCard: ProfileNowCard? = null,
    val upNext: List<ProfileUpNextDay> = emptyList(),
    val youTwo: ProfileYouTwo? = null,
    val setsCaught: ProfileSetsCaught? = null,
)
