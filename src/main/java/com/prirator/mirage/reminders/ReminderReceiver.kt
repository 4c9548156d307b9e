/*
 * Handles a fired reminder alarm. It reads the festival, set and planned start from the intent and
 * passes them to the app's reminder scheduler. If that returns words, it posts a notification on
 * the sets channel.
 */
package com.prirator.mirage.reminders

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.prirator.mirage.MirageApplication
import com.prirator.mirage.push.AlertChannel
import com.prirator.mirage.push.PushService
import com.prirator.mirage.push.postAlert
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Receives a due reminder's alarm, advances the chain one step and posts the notification.
 *
 * The alarm is inexact, so it may arrive a little late.
 */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val festivalId = intent.getStringExtra(ReminderScheduler.EXTRA_FESTIVAL_ID) ?: return
        val setId = intent.getStringExtra(ReminderScheduler.EXTRA_SET_ID) ?: return
        // A missing start time drops the alarm, so the zero default of getLongExtra is never taken
        // as a real instant.
        if (!intent.hasExtra(ReminderScheduler.EXTRA_STARTS_AT)) return
        val startsAt = Instant.ofEpochMilli(intent.getLongExtra(ReminderScheduler.EXTRA_STARTS_AT, 0))

        val reminders = (context.applicationContext as MirageApplication).services.reminders
        // goAsync keeps the broadcast alive while delivery runs on the IO dispatcher. finish sits
        // in the finally block, so it runs even on an early return or a failure.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val words = reminders.deliver(festivalId, setId, startsAt) ?: return@launch
                postAlert(context, PushService.reminderData(festivalId, setId, words.title, words.body), AlertChannel.Sets)
            } finally {
                pending.finish()
            }
        }
    }
}
