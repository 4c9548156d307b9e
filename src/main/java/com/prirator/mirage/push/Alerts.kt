/*
 * The notification channels alerts post to, and posting one: a push alert or a set reminder in the
 * push data shape. Tapping it opens the app with PushService.ACTION_OPEN, the open token and the
 * whitelisted data keys, which PushService.open reads back.
 */
package com.prirator.mirage.push

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import com.prirator.mirage.R

/** Friends' alerts and set alerts (reminders, saved-set changes) on channels of their own. */
enum class AlertChannel(val id: String, val title: String) {
    Friends("friends", "Friends"),
    Sets("sets", "Sets"),
}

/** Creates every alert channel; creating one that exists changes nothing. */
fun createAlertChannel(context: Context) {
    val manager = context.getSystemService(NotificationManager::class.java)!!
    for (channel in AlertChannel.entries) {
        manager.createNotificationChannel(NotificationChannel(channel.id, channel.title, NotificationManager.IMPORTANCE_HIGH))
    }
}

/** Posts [data]'s title and body on [channel], tagged so a later alert for the same thing replaces it. */
fun postAlert(context: Context, data: Map<String, String>, channel: AlertChannel) {
    val app = context.applicationContext
    val tag = PushService.alertTag(data)
    val open = app.packageManager.getLaunchIntentForPackage(app.packageName)?.apply {
        action = PushService.ACTION_OPEN
        putExtra(PushService.EXTRA_OPEN_TOKEN, PushService.openToken(app))
        for (key in PushService.DATA_KEYS) data[key]?.let { putExtra(key, it) }
    }
    // Each tag gets its own request code, so alerts for different things keep their own extras.
    val tap = open?.let {
        PendingIntent.getActivity(app, tag.hashCode(), it, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }
    val body = data["body"].orEmpty()
    val notification = Notification.Builder(app, channel.id)
        .setContentTitle(data["title"])
        .setContentText(body)
        .setStyle(Notification.BigTextStyle().bigText(body))
        .setSmallIcon(R.drawable.ic_notification)
        .setContentIntent(tap)
        .setAutoCancel(true)
        .build()
    app.getSystemService(NotificationManager::class.java)!!.notify(tag, 0, notification)
}
