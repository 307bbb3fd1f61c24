/*
 * Drives MyFirebaseMessagingService under Robolectric by handing it raw receive intents, then
 * checks the notifications it posts and the Slack reports that reach StubServer. Message data
 * arrives as intent extras, as Play services would deliver it.
 */
package com.sytevel.MPOFAFA

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class MessagingTest {

    private val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
    private val notifications get() = shadowOf(service.getSystemService(NotificationManager::class.java)).allNotifications
    /**
     * Only messages from this topic, built from the WEB_ID and CURRENCY settings, become
     * notifications, as the next two tests show.
     */
    private val topic = "/topics/${Config.env.get("WEB_ID")}-${Config.env.get("CURRENCY")}"

    // Google Play services' part: it hands each message to the service as this intent.
    private fun deliver(vararg extras: Pair<String, String>) =
        service.handleIntent(Intent("com.google.android.c2dm.intent.RECEIVE").apply { extras.forEach { putExtra(it.first, it.second) } })

    @Test
    fun topicMessageBecomesANotificationThatOpensTheApp() {
        deliver("from" to topic, "title" to "Promo", "desc" to "Bonus today")
        val notification = notifications.single()
        assertEquals("Promo", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Bonus today", notification.extras.getString(Notification.EXTRA_TEXT))
        val open = shadowOf(notification.contentIntent).savedIntent
        assertEquals(SplashscreenActivity::class.java.name, open.component!!.className)
        // NEW_TASK is required because the notification starts the app from outside any activity.
        assertTrue(open.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun otherSendersAreIgnored() {
        deliver("from" to "/topics/99-USD", "title" to "Promo", "desc" to "Bonus today")
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun deletedMessagesAndSendErrorsReachSlack() {
        // The server must be up before the reports are sent, since a failed webhook call is
        // dropped without trace.
        StubServer.start()
        StubServer.reports.clear()
        deliver("message_type" to "deleted_messages")
        deliver("message_type" to "send_error", "google.message_id" to "m1", "error" to "SERVICE_NOT_AVAILABLE")
        // Reports go out on background threads, so waitFor runs the main looper until both of them
        // have been recorded.
        waitFor { StubServer.reports.size == 2 }
        assertTrue(StubServer.reports.any { it.contains("onDeletedMessages") })
        assertTrue(StubServer.reports.any { it.contains("onSendError") && it.contains("SERVICE_NOT_AVAILABLE") })
    }
}
