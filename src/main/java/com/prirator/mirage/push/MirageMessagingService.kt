/*
 * Receives Firebase Cloud Messaging traffic: a new token goes to registration, a data message to
 * PushService.handle, an alert type also posts its notification, and every push lets the location
 * service repair tracking.
 */
package com.prirator.mirage.push

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.prirator.mirage.MirageApplication
import kotlinx.coroutines.runBlocking

class MirageMessagingService : FirebaseMessagingService() {
    private val services get() = (application as MirageApplication).services

    /** Runs on Firebase's worker thread, which may block until registration is done. */
    override fun onNewToken(token: String) {
        runBlocking<Unit> { services.push.registerToken(token) }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        if (PushService.isAlert(data)) postAlert(this, data, PushService.alertChannel(data))
        runBlocking<Unit> { services.push.handle(data) }
        services.location.ensureTracking(PushService.repairSource(data))
    }
}
