/*
 * The start: runs the app under Robolectric, its host, and plays the user, the Dart side and the
 * push sender from a file, one line at a time (the README lists the lines):
 *   mvn -q test -Dtest=Start -Dcalls=FILE
 * Its name keeps it out of the default test run.
 */
package dev.contour.contour_mobile

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.service.notification.StatusBarNotification
import io.flutter.plugin.common.MethodCall
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingReceiver
import java.io.File
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

/**
 * Drives the app under Robolectric from a script of lines named by the calls property, standing in
 * for the user, the Dart side and the push sender, and prints what each line changed. run
 * dispatches each line to launch, call, push, tap or the permission grant, then changes() compares
 * the active notifications with the previous snapshot, drains started activities, the calls sent
 * to Dart and new Firebase receiver logs. activity, posted, newest and logs persist from line to
 * line, so a tap acts on the notification last reported as posted. ContourNotificationsTest reuses
 * launch, send, push and messenger directly.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(NotificationManager::class.java)
    /**
     * This is null before start and after stop; tap uses it to choose between delivering a new
     * intent and launching again.
     */
    internal var activity: ActivityController<MainActivity>? = null
    /**
     * This is a snapshot of the active notifications keyed as "tag #id", compared with the next
     * one to report what was posted and what was cancelled.
     */
    private var posted = mapOf<String, StatusBarNotification>()
    /**
     * This is the most recently posted or reposted notification, the one that a "tap" line acts
     * on.
     */
    private var newest: StatusBarNotification? = null
    /**
     * This is the number of Firebase receiver log entries already printed, so each entry is
     * printed only once.
     */
    private var logs = 0

    @Test
    fun run() {
        // If the calls property is missing, File receives null and the run fails before any line
        // is read.
        File(System.getProperty("calls")).forEachLine { line ->
            if (line.isBlank()) return@forEachLine
            // Only the part before " {" is echoed, so JSON payloads are not printed back.
            println("> " + line.substringBefore(" {"))
            // The line is split into a command word and an optional rest: "call show {...}" gives
            // "call" and "show {...}", while "tap" gives a null rest.
            val (word, rest) = line.trim().split(" ", limit = 2).let { it[0] to it.getOrNull(1) }
            when (word) {
                "start" -> launch(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
                "call" -> call(rest!!.substringBefore(" "), rest.substringAfter(" ", "").ifEmpty { null })
                "push" -> push(strings(JSONObject(rest!!)))
                "grant" -> shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
                "tap" -> tap()
                "stop" -> activity?.pause()?.stop()?.destroy().also { activity = null }
                else -> println("  unknown line")
            }
            // This runs after every line, including an unknown one, so each effect is reported
            // under the line that caused it.
            changes()
        }
    }

    internal fun launch(intent: Intent) {
        // setClass sends any intent, including a tapped one, to MainActivity, and setup takes the
        // activity through create, start and resume so that the engine and channel exist.
        activity = Robolectric.buildActivity(MainActivity::class.java, intent.setClass(app, MainActivity::class.java)).setup()
    }

    /**
     * This is null when no activity runs, which call checks before sending.
     */
    internal fun messenger() = activity?.get()?.flutterEngine?.dartExecutor?.binaryMessenger

    private fun call(method: String, json: String?) {
        // A JSON object becomes a string map like a push payload, and any other JSON value passes
        // as parsed: `call setRecipient "u1"` sends the string u1.
        val arguments = json?.let { JSONTokener(it).nextValue() }.let { if (it is JSONObject) strings(it) else it }
        messenger() ?: return println("  no activity runs")
        println("  answer: " + send(method, arguments))
    }

    /** Plays Dart: sends the call over "contour/notifications" and returns the answer. */
    internal fun send(method: String, arguments: Any?) =
        messenger()!!.send("contour/notifications", MethodCall(method, arguments))

    /**
     * Every value is read with getString, so the result is a Map<String, String>.
     */
    private fun strings(json: JSONObject) = json.keys().asSequence().associateWith { json.getString(it) }

    /** Sends a push broadcast and waits a bounded time for the receivers' background work. */
    internal fun push(extras: Map<String, String>) {
        // The package limits delivery to this app's receivers.
        val intent = Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.packageName)
        extras.forEach { (key, value) -> intent.putExtra(key, value) }
        app.sendBroadcast(intent)
        // Idling the main looper runs the onReceive calls queued by the broadcast.
        shadowOf(Looper.getMainLooper()).idle()
        for (receiver in shadowOf(app).registeredReceivers.map { it.broadcastReceiver }) {
            // A receiver that went async finishes off the main thread, so its pending result is
            // awaited for up to 5 seconds; get throws if the work takes longer.
            if (shadowOf(receiver).wentAsync()) {
                shadowOf(shadowOf(receiver).originalPendingResult).future.get(5, TimeUnit.SECONDS)
            }
        }
    }

    private fun tap() {
        val tapped = newest ?: return println("  no notification")
        // The system cancels an auto-cancel notification and delivers its intent: to the running
        // activity through onNewIntent (single top), else to a new one.
        if (tapped.notification.flags and android.app.Notification.FLAG_AUTO_CANCEL != 0) {
            // This mirrors the system, which removes an auto-cancel notification when it is
            // tapped.
            manager.cancel(tapped.tag, tapped.id)
        }
        val intent = shadowOf(tapped.notification.contentIntent).savedIntent
        activity?.newIntent(intent) ?: launch(intent)
        // Clearing newest makes a second tap report that there is no notification until another
        // one is posted.
        newest = null
    }

    private fun changes() {
        val now = manager.activeNotifications.associateBy { "${it.tag} #${it.id}" }
        for ((key, status) in now) {
            // The comparison is by identity, so both a new key and a notification reposted under
            // an existing key count as posted.
            if (posted[key]?.notification !== status.notification) {
                val extras = status.notification.extras
                println("  posted $key ${status.notification.channelId}: " +
                    "${extras.getCharSequence("android.title")} / ${extras.getCharSequence("android.text")}")
                newest = status
            }
        }
        (posted.keys - now.keys).forEach { println("  cancelled $it") }
        posted = now
        while (true) {
            // The loop drains every queued started activity, such as the settings screen.
            val started = shadowOf(app).nextStartedActivity ?: break
            println("  started activity ${started.action} ${started.extras}")
        }
        // The list is cleared after printing, so each call to Dart is reported once.
        messenger()?.sentToDart?.apply { forEach { (channel, call) -> println("  to Dart on $channel: ${call.method} ${call.arguments}") } }?.clear()
        val firebase = ShadowLog.getLogsForTag(FlutterFirebaseMessagingReceiver.TAG)
        firebase.drop(logs).forEach { println("  firebase receiver: ${it.msg}") }
        logs = firebase.size
    }
}
