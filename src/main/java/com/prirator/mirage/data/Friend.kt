package com.prirator.mirage.data

/** Application-level friend; [groupIds] lists the groups shared with them. */
data class Friend(
    val id: String,
    val name: String,
    val photoUrl: String?,
    val groupIds: List<String>,
    val isDirect: Boolean = false,
)
