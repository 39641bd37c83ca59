/*
 * Connects Dart code to Android notification handling over the "contour/notifications" method
 * channel, sending each call by method name to EitherNotifications or the system
 * NotificationManager. A tap target is read from the launching intent once and handed to Dart a
 * single time. Later taps arrive through onNewIntent and are pushed to Dart as "opened" calls.
 * Both paths apply the same checks to the intent extras.
 */
package dev.contour.contour_mobile

import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class ContourNotificationBridge
    (private val activity: MainActivity, engine: FlutterEngine) {
    private val channel = MethodChannel(
        engine.dartExecutor.binaryMessenger,
        "contour/notifications"
    )
    private val manager = activity.getSystemService(
        NotificationManager::class.java
    )
    // Holds the routing fields from the intent that launched the activity, or null when that
    // launch did not carry a valid notification target.
    private var initialTarget: Map<String, String>? =
        target(activity.intent)

    init {
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "initialize" -> {
                    EitherNotifications.createChannel(activity)
                    result.success(null)
                }

                "show" ->
                    (call.arguments as? Map<*, *>)
                        ?.entries
                        ?.associate { (key, value) ->
                            key.toString() to value.toString()
                        }
                        ?.let {
                            // A non-map argument skips display, but the trailing let still answers
                            // success, so Dart gets success even when nothing is shown.
                            EitherNotifications.show(
                                activity,
                                it
                            )
                        }
                        .let { result.success(null) }

                "setRecipient" -> {
                    EitherNotifications.setRecipient(
                        activity,
                        call.arguments as? String
                    )
                    result.success(null)
                }

                "cancelAll" -> {
                    manager.cancelAll()
                    result.success(null)
                }

                "initialTarget" -> {
                    result.success(initialTarget)
                    // Cleared after the first answer so a later call returns null and the same
                    // launch tap is not handled twice.
                    initialTarget = null
                }

                "settings" -> {
                    // Android 8.0 and later open the app's notification settings page directly;
                    // older versions fall back to the app details screen.
                    val intent =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(
                                    Settings.EXTRA_APP_PACKAGE,
                                    activity.packageName
                                )
                        else
                            Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:${activity.packageName}")
                            )
                    activity.startActivity(intent)
                    result.success(null)
                }

                else -> result.notImplemented()
            }
        }
    }

    fun onNewIntent(intent: Intent) {
        target(intent)?.let {
            // Taps that reach an already running activity are pushed to Dart at once instead of
            // waiting to be polled.
            channel.invokeMethod("opened", it)
        }
    }

    private fun target(intent: Intent?): Map<String, String>? {
        intent ?: return null
        val keys =
            listOf(
                "workspaceId",
                "conversationId",
                "recipientUserId",
                "eventId"
            )
        val result =
            keys.associateWith {
                // The return leaves target itself, so one missing extra yields null rather than a
                // partial map.
                intent.getStringExtra(it) ?: return null
            }
        // Accepted only when every value is 1 to 200 characters and conversationId parses as a
        // Long of at least 1; for example "0" or "abc" gives null.
        return result.takeIf {
            it.values.all { text ->
                text.isNotEmpty() && text.length <= 200
            } &&
                it["conversationId"]
                    ?.toLongOrNull()
                    ?.let { id -> id >= 1 } == true
        }
    }
}
