/*
 * Turns changes in the set of gatherings the wearer is inside into one-off notifications. On each
 * change after the first, it keeps the trackable gatherings that are in that set and compares them
 * with the set stored in shared preferences. It overwrites that stored set, then polls the guest
 * count for each gathering not already noticed. For every poll that succeeds, it posts a
 * notification worded by sharingText. reset empties the stored set, and sharingText handles the
 * singular and plural wording.
 */
package com.prirator.mirage.location

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.util.Log
import androidx.core.content.edit
import com.prirator.mirage.R
import com.prirator.mirage.core.model.FriendsResponse
import com.prirator.mirage.data.ApiClient
import com.prirator.mirage.data.Fetched
import com.prirator.mirage.data.GatheringStore
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

/**
 * Posts a notice when the wearer arrives at a gathering. Watches the set of gatherings
 * they're inside; for a trackable one that wasn't noticed before, it polls the friends
 * endpoint for the guest count and posts a notice naming the gathering and that count.
 */
class SharingNotice(
    context: Context,
    location: LocationService,
    private val gatherings: GatheringStore,
    private val api: ApiClient,
    scope: CoroutineScope,
) {
    private val app = context.applicationContext
    /**
     * Holds only the noticed-id set under KEY_NOTICED, so clearing the file in reset forgets every
     * notice.
     */
    private val prefs = app.getSharedPreferences("com.prirator.mirage.sharing", Context.MODE_PRIVATE)

    init {
        scope.launch {
            // Drop the first emission: it's the already-known set, not a fresh arrival.
            location.insideGrounds.drop(1).collect { changed(it) }
        }
    }

    /** Forgets the noticed gatherings, so current ones get a notice again. */
    fun reset() {
        prefs.edit { clear() }
    }

    private suspend fun changed(inside: Set<String>) {
        val now = Instant.now()
        val trackableNow = gatherings.trackable(now).filter { it.id in inside }
        // The stored set is copied rather than kept as returned, and the empty default covers the
        // first run.
        val noticed = prefs.getStringSet(KEY_NOTICED, emptySet())!!.toSet()
        // The stored set is overwritten before any poll, so leaving a gathering drops its id and a
        // later re-entry gets noticed again. A gathering whose poll fails is still marked noticed.
        prefs.edit { putStringSet(KEY_NOTICED, trackableNow.map { it.id }.toSet()) }
        // Example: noticed {a} and trackable-inside {a, b} means only b is polled and posted, and
        // the stored set becomes {a, b}.
        for (gathering in trackableNow.filter { it.id !in noticed }) {
            val guests = guestsHere(gathering.id) ?: continue
            post(gathering.id, sharingText(gathering.name, guests))
        }
    }

    /** Guests at [id] from a fresh friends poll, else null (also null on a failed poll). */
    private suspend fun guestsHere(id: String): Int? = try {
        // Any result other than Fetched.Fresh yields null, so no notice is posted for it.
        val fresh = api.friends(id, null)
        ((fresh as? Fetched.Fresh<*>)?.value as FriendsResponse?)?.friends?.size
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation isn't swallowed by the general catch below.
        throw e
    } catch (e: Exception) {
        Log.e(TAG, "Friends poll for the sharing notice of $id failed", e)
        null
    }

    private fun post(id: String, text: String) {
        val manager = app.getSystemService(NotificationManager::class.java)!!
        // Runs on every post, and creating a channel whose id already exists doesn't add a second
        // one.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, "Events", NotificationManager.IMPORTANCE_DEFAULT),
        )
        // Tapping the notice opens the app.
        val tap = app.packageManager.getLaunchIntentForPackage(app.packageName)?.let {
            // When the package has no launch intent, tap stays null and the notice opens nothing.
            PendingIntent.getActivity(app, 0, it, PendingIntent.FLAG_IMMUTABLE)
        }
        val notification = Notification.Builder(app, CHANNEL)
            .setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(tap)
            .setAutoCancel(true)
            .build()
        // Keyed by gathering so a later notice for it replaces an earlier one.
        manager.notify(id, 0, notification)
    }

    companion object {
        private const val TAG = "SharingNotice"
        private const val CHANNEL = "events"
        private const val KEY_NOTICED = "noticed"
    }
}

/** The notice text: "You're at 〈gathering〉. N guests are here." */
fun sharingText(name: String, guests: Int): String = when (guests) {
    // Example: 0 guests gives only "You're at Hall." while 3 gives "You're at Hall. 3 guests are
    // here."
    0 -> "You're at $name."
    1 -> "You're at $name. 1 guest is here."
    else -> "You're at $name. $guests guests are here."
}
