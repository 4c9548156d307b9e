package com.prirator.mirage.ui.me

/** A going-friend's id, name and optional photo URL. */
data class GoingFriendFace(
    val id: String,
    val name: String,
    val photoUrl: String?,
)
