package com.prirator.mirage.core.logic

/** Minimal person info the profile screen needs (name/photo). */
data class ProfilePerson(val id: String, val name: String, val photoUrl: String? = null)
