/*
 * A serializable record of one reminder for a set within a festival. Both instants go through
 * InstantSerializer, and case stores which ReminderRule.Case applied.
 */
package com.prirator.mirage.reminders

import com.prirator.mirage.core.logic.ReminderRule
import com.prirator.mirage.core.model.InstantSerializer
import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * When walkMinutes or finished is missing from the input, decoding uses their defaults of null and
 * false.
 */
@Serializable
data class HeldReminder(
    val festivalId: String,
    val setId: String,
    @Serializable(with = InstantSerializer::class) val startsAt: Instant,
    @Serializable(with = InstantSerializer::class) val fireAt: Instant,
    val case: ReminderRule.Case,
    val walkMinutes: Int? = null,
    val finished: Boolean = false,
)
