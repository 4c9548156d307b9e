package com.prirator.mirage.reminders

import com.prirator.mirage.core.logic.ReminderRule

/** A set that could get a notification: when it plays and whose attention it warrants. */
data class ReminderCandidate(
    val festivalId: String,
    val setId: String,
    val timeZone: String,
    val set: ReminderRule.SetInfo,
)
