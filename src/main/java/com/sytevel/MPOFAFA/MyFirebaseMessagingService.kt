/*
 * Shows a system notification for each Firebase message sent to the topic built from WEB_ID and
 * CURRENCY, and ignores messages from anywhere else. Title and text come from the message's data
 * payload. Tapping the notification restarts the app at SplashscreenActivity in a fresh task.
 * Failures while building the notification, deleted messages and send errors are all reported
 * through Slack.log with the web id and currency.
 */
package com.sytevel.MPOFAFA

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import java.util.UUID

class MyFirebaseMessagingService : FirebaseMessagingService() {
    @SuppressLint("MissingPermission")
    override fun onNewToken(token: String) {
        super.onNewToken(token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        // The sender must equal "/topics/<WEB_ID>-<CURRENCY>"; for example WEB_ID "12" and
        // CURRENCY "IDR" give "/topics/12-IDR".
        if (remoteMessage.from != "/topics/${Config.env.get("WEB_ID")}-${Config.env.get("CURRENCY")}") return else {
            try {
                // A missing key gives null, so that part of the notification is left empty.
                val title = remoteMessage.data["title"]
                val desc = remoteMessage.data["desc"]

                val intent = Intent(this, SplashscreenActivity::class.java)
                // NEW_TASK with CLEAR_TASK discards the existing task, so a tap always starts from
                // the splash screen.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                // Request code 0 with FLAG_UPDATE_CURRENT means all these notifications share one
                // PendingIntent, updated in place.
                val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The app name serves as both channel id and name; creating a channel that
                    // already exists does not reset the user's settings for it.
                    val channel = NotificationChannel(getString(R.string.app_name), getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH)
                    val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                    notificationManager.createNotificationChannel(channel)
                }

                // Uses the same channel id. Priority, sound and vibration apply directly only
                // below Android O, where channels do not exist. The vibration pattern is a 0 ms
                // wait, 200 ms on, 100 ms off and 200 ms on.
                val notification = NotificationCompat.Builder(this, getString(R.string.app_name))
                        .setSmallIcon(R.drawable.notification_icon)
                        .setContentTitle(title)
                        .setContentText(desc)
                        .setStyle(NotificationCompat.BigTextStyle().bigText(desc))
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setContentIntent(pendingIntent)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setVibrate(longArrayOf(0, 200, 100, 200))
                        .setAutoCancel(true)

                val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                // A random id keeps each notification separate instead of replacing the previous
                // one.
                notificationManager.notify(UUID.randomUUID().hashCode(), notification.build())
            } catch (e: Exception) {
                Slack.log("*File*\nonMessageReceived in MyFirebaseMessagingService\n*Message*\n$e\n*Web Id*\n${Config.env.get("WEB_ID")}\n*Currency*\n${Config.env.get("CURRENCY")}")
            }
        }
    }

    override fun onDeletedMessages() {
        super.onDeletedMessages()
        Slack.log("*File*\nonDeletedMessages in MyFirebaseMessagingService\n*Message*\nDevice not registered\n*Web Id*\n${Config.env.get("WEB_ID")}\n*Currency*\n${Config.env.get("CURRENCY")}")
    }

    override fun onSendError(messageId: String, exception: Exception) {
        super.onSendError(messageId, exception)
        Slack.log("*File*\nonSendError in MyFirebaseMessagingService\n*Message*\nInvalid server key: $exception\n*Web Id*\n${Config.env.get("WEB_ID")}\n*Currency*\n${Config.env.get("CURRENCY")}")
    }
}
