/*
 * Keeps OS alarms in step with the reminder book. plan and deliver ask the ReminderBook for
 * changes, then cancel and arm alarms to match, and reset cancels every reminder the book gives
 * back. All three hold the book's lock, so book updates and the alarm calls that follow them never
 * interleave. Each alarm is a broadcast pending intent keyed by festival and set, which
 * ReminderReceiver hands back to deliver.
 */
package com.prirator.mirage.reminders

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.prirator.mirage.core.logic.ReminderRule
import com.prirator.mirage.data.Disk
import com.prirator.mirage.data.PackStore
import com.prirator.mirage.data.SavedSetsStore
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Owns the device's pending reminders and the alarms behind them — the thin layer between
 * [ReminderRule]'s pure planning and the OS's alarm machinery.
 */
class ReminderScheduler(
    private val context: Context,
    disk: Disk,
    private val scope: CoroutineScope,
    private val packs: PackStore,
    private val saved: SavedSetsStore,
) {
    private val book = ReminderBook(disk)
    private val alarms = context.getSystemService(AlarmManager::class.java)!!

    fun plan(reason: PlanReason) {
        scope.launch(Dispatchers.IO) {
            synchronized(book) {
                // valueOf needs PlanReason and ReminderRule.Reason to share constant names.
                // Candidates come from the current packs and saved sets. Cancels run before arms,
                // so a reminder that is both cancelled and re-armed ends up armed.
                val changes = book.plan(ReminderRule.Reason.valueOf(reason.name), Instant.now(), candidates())
                changes.cancel.forEach(::cancel)
                changes.arm.forEach(::arm)
            }
        }
    }

    /**
     * Unlike plan, this runs on the caller's thread.
     */
    fun reset() = synchronized(book) {
        book.reset().forEach(::cancel)
    }

    /** Delivers a fired reminder: returns the words for its notification, and arms the next step. */
    internal fun deliver(festivalId: String, setId: String, plannedStart: Instant): ReminderRule.Words? =
        synchronized(book) {
            // The fired set is looked up against the current packs and saved sets at delivery
            // time.
            val candidate = ReminderBook.candidate(festivalId, setId, packs.pairs.value, saved.saved.value)
            val delivery = book.deliver(festivalId, setId, plannedStart, Instant.now(), candidate)
            delivery.changes.cancel.forEach(::cancel)
            delivery.changes.arm.forEach(::arm)

            delivery.words
        }

    private fun candidates() = ReminderBook.candidates(packs.pairs.value, saved.saved.value)

    private fun arm(h: HeldReminder) {
        // Every alarm uses request code 0, so the intent's URI tells them apart.
        // FLAG_UPDATE_CURRENT replaces the extras of an existing intent for the same set.
        val pending = PendingIntent.getBroadcast(
            context,
            0,
            intent(h),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        // Fires at the wall-clock time fireAt and may wake the device even while idle.
        alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, h.fireAt.toEpochMilli(), pending)
    }

    private fun cancel(h: HeldReminder) {
        // FLAG_NO_CREATE returns null when no matching intent exists, so cancelling a reminder
        // that was never armed does nothing.
        val pending = PendingIntent.getBroadcast(
            context,
            0,
            intent(h),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
        ) ?: return
        alarms.cancel(pending)
        pending.cancel()
    }

    /**
     * The (festival, set) pair rides in the URI: pending intents are matched by `filterEquals`,
     * which ignores extras, so without it alarms for different sets would share one pending intent.
     */
    private fun intent(h: HeldReminder) = Intent(context, ReminderReceiver::class.java)
        .setAction(ACTION_FIRE)
        .setData(Uri.Builder().scheme("mirage-reminder").appendPath(h.festivalId).appendPath(h.setId).build())
        .putExtra(EXTRA_FESTIVAL_ID, h.festivalId)
        .putExtra(EXTRA_SET_ID, h.setId)
        .putExtra(EXTRA_STARTS_AT, h.startsAt.toEpochMilli())

    companion object {
        const val ACTION_FIRE = "com.prirator.mirage.reminders.FIRE"
        const val EXTRA_FESTIVAL_ID = "festival_id"
        const val EXTRA_SET_ID = "set_id"
        const val EXTRA_STARTS_AT = "starts_at"
    }
}
