/*
 * Serializable record of one group and its members; only myLevel is encoded and decoded through
 * LevelSerializer.
 */
package com.prirator.mirage.core.model

import kotlinx.serialization.Serializable

@Serializable
data class Group(
    val id: String,
    val name: String,
    val code: String,
    val inviteUrl: String,
    @Serializable(with = LevelSerializer::class)
    val myLevel: Level,
    val members: List<Member>,
)
