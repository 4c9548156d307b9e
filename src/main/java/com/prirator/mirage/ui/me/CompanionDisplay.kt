package com.prirator.mirage.ui.me

/** One companion row to render: resolved display name, photo URL, and shared seconds. */
data class CompanionDisplay(val id: String, val name: String, val photoUrl: String?, val seconds: Int)
