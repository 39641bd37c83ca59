/*
 * One test per job in shared/JOBS.md, through MainActivity, the bridge and the receiver as the app
 * joins them (Start plays Dart and the push sender), then the rules those jobs rest on.
 */
package dev.contour.contour_mobile

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Runs each notification job through a fresh Start, which launches MainActivity, plays the Dart
 * side over the "contour/notifications" channel and sends push broadcasts, and then reads back the
 * posted notifications, their tap intents and the calls pushed to Dart. The helpers build launch
 * intents from string extras, ready the app by launching it, granting POST_NOTIFICATIONS and
 * setting recipient "u1", and render each active notification as "title / text". The last tests
 * pin the rules that the jobs rely on: payload validation, the permission gate and display text
 * cleaning.
 */
@RunWith(RobolectricTestRunner::class)
class ContourNotificationsTest {
    private val start = Start()
    private val app = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(NotificationManager::class.java)
    /**
     * These four routing fields are what a tap intent and initialTarget are expected to carry, and
     * what EitherNotificationPayload.target returns for a valid message.
     */
    private val fields = mapOf("workspaceId" to "w1", "conversationId" to "7", "recipientUserId" to "u1", "eventId" to "e1")
    /**
     * The expiry is given far ahead, so in the shown tests the message is only refused when a test
     * changes it; previewVersion "1" makes it a preview push.
     */
    private val message = fields + mapOf("previewVersion" to "1", "title" to "Ann", "body" to "Hi", "expiresAt" to "9999999999")

    private fun intent(extras: Map<String, String>) =
        Intent(Intent.ACTION_MAIN).apply { extras.forEach { (key, value) -> putExtra(key, value) } }

    private fun launch(extras: Map<String, String> = emptyMap()) = start.launch(intent(extras))

    /**
     * The order matters: the permission and the recipient are set only after launch, so that the
     * channel handler is registered when setRecipient is sent.
     */
    private fun ready() {
        launch()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        start.send("setRecipient", "u1")
    }

    private fun shown() = manager.activeNotifications.map {
        "${it.notification.extras.getCharSequence(Notification.EXTRA_TITLE)} / ${it.notification.extras.getCharSequence(Notification.EXTRA_TEXT)}"
    }

    @Test
    fun appStartCreatesTheBridge() {
        launch()
        assertNull(start.send("initialTarget", null))
    }

    @Test
    fun initializeCreatesTheChannel() {
        launch()
        assertNull(start.send("initialize", null))
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("contour_messages").importance)
    }

    @Test
    fun showPostsATapThatReopensTheAppWithTheRoutingFields() {
        ready()
        // A non-map argument still answers null, and the assertions below show that it posts
        // nothing.
        assertNull(start.send("show", "not a map"))
        assertNull(start.send("show", message))
        assertEquals(listOf("Ann / Hi"), shown())
        val tap = shadowOf(manager.activeNotifications.single().notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals(fields, fields.keys.associateWith { tap.getStringExtra(it) })
    }

    @Test
    fun setRecipientChangeCancelsAndOutOfRangeIsStoredAsNull() {
        ready()
        start.send("show", message)
        // Setting the same recipient again keeps the notification shown; only a change cancels.
        assertNull(start.send("setRecipient", "u1"))
        assertEquals(1, shown().size)
        // At 101 characters the recipient is out of range, so it is stored as null, which counts
        // as a change and cancels the shown notification; a show addressed to that same long id
        // then posts nothing.
        val long = "u".repeat(101)
        start.send("setRecipient", long)
        assertEquals(0, shown().size)
        start.send("show", message + ("recipientUserId" to long))
        assertEquals(0, shown().size)
    }

    @Test
    fun cancelAllCancelsEveryNotification() {
        ready()
        start.send("show", message)
        // A different eventId gives a second notification rather than replacing the first, so two
        // are active.
        start.send("show", message + ("eventId" to "e2"))
        assertEquals(2, shown().size)
        assertNull(start.send("cancelAll", null))
        assertEquals(0, shown().size)
    }

    @Test
    fun initialTargetIsGivenOnceAndRejectsBadExtras() {
        launch(fields)
        assertEquals(fields, start.send("initialTarget", null))
        // The initial target is consumed by the first call, so the second call answers null.
        assertNull(start.send("initialTarget", null))
        // Each bad set is rejected: eventId missing or empty, a 201-character workspaceId, a
        // conversationId of "0" or one that is not numeric.
        val bad = listOf(fields - "eventId", fields + ("eventId" to ""), fields + ("workspaceId" to "w".repeat(201)),
            fields + ("conversationId" to "0"), fields + ("conversationId" to "x"))
        for (extras in bad) {
            launch(extras)
            assertNull(extras.toString(), start.send("initialTarget", null))
        }
    }

    @Test
    fun settingsOpensTheAppNotificationSettings() {
        launch()
        assertNull(start.send("settings", null))
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, opened.action)
        assertEquals(app.packageName, opened.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }

    @Test
    fun anyOtherMethodIsNotImplemented() {
        launch()
        assertSame(BinaryMessenger.NOT_IMPLEMENTED, start.send("nothing", null))
    }

    @Test
    fun tapWhileRunningPushesOpenedToDartOnlyForAValidTarget() {
        ready()
        start.send("show", message)
        // The first intent is the real tap intent of the shown notification; the second has an
        // invalid conversationId, so only one "opened" call with the four fields is expected to
        // reach Dart.
        start.activity!!.newIntent(shadowOf(manager.activeNotifications.single().notification.contentIntent).savedIntent)
        start.activity!!.newIntent(intent(fields + ("conversationId" to "x")))
        assertEquals(listOf("opened" to fields), start.messenger()!!.sentToDart.map { it.second.method to it.second.arguments })
    }

    @Test
    fun previewPushIsPostedByTheReceiver() {
        ready()
        start.push(message)
        assertEquals(listOf("Ann / Hi"), shown())
    }

    @Test
    fun otherPushGoesToTheFirebaseReceiver() {
        ready()
        start.push(message - "previewVersion")
        assertEquals(0, shown().size)
        assertEquals(1, ShadowLog.getLogsForTag(FlutterFirebaseMessagingReceiver.TAG).count { "eventId=e1" in it.msg })
    }

    @Test
    fun payloadTargetRejectsEachBrokenRule() {
        val broken = listOf(message - "eventId", message + ("eventId" to ""), message + ("workspaceId" to "w".repeat(201)),
            message + ("conversationId" to "0"), message + ("conversationId" to "x"), message - "expiresAt",
            message + ("expiresAt" to "1000"))
        // With now at 1000, an expiresAt of 1000 is already expired, and a missing expiresAt is
        // rejected for this version-1 message.
        broken.forEach { assertNull(it.toString(), EitherNotificationPayload.target(it, "u1", 1000)) }
        // A null, empty or different recipient yields no target even for a valid message.
        listOf(null, "", "u2").forEach { assertNull(it, EitherNotificationPayload.target(message, it, 1000)) }
        // With previewVersion "2", target returns the routing fields even without title, body or
        // expiresAt.
        assertEquals(fields, EitherNotificationPayload.target(fields + ("previewVersion" to "2"), "u1", 1000))
    }

    @Test
    fun showWithoutPermissionPostsNothing() {
        // The recipient is set but the permission is never granted, so show must post nothing.
        launch()
        start.send("setRecipient", "u1")
        start.send("show", message)
        assertEquals(0, shown().size)
    }

    @Test
    fun textIsGenericUnlessPreviewAndCleanedForDisplay() {
        ready()
        // Version "2" is not a preview, so the title and body are replaced by the generic
        // workspace text.
        start.send("show", message + ("previewVersion" to "2"))
        // Format and control characters are dropped and whitespace runs are collapsed to one
        // space, so the title becomes "A b" followed by t's and is cut to 64 characters in all;
        // the 300-character body is cut to 230.
        start.send("show", message + mapOf("eventId" to "e2", "title" to "\u202EA\u0000\n\n b" + "t".repeat(70), "body" to "x".repeat(300)))
        // Once cleaned, this title and body are empty, so the fallback title and the shorter
        // generic text are shown.
        start.send("show", message + mapOf("eventId" to "e3", "title" to " \u2066 ", "body" to "\t"))
        assertEquals(
            setOf("Either / Новое сообщение в рабочем пространстве", "A b" + "t".repeat(61) + " / " + "x".repeat(230), "Either / Новое сообщение"),
            shown().toSet()
        )
    }
}
