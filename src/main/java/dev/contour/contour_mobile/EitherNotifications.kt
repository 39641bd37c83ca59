/*
 * Posts message notifications and tracks which user they belong to. setRecipient saves the current
 * recipient in private preferences, and show reads it back so EitherNotificationPayload.target
 * drops messages addressed to anyone else. Both are synchronized on this object, so a recipient
 * change and a post cannot interleave. show builds a private notification with a generic public
 * version and a tap intent that reopens MainActivity with the routing fields as extras.
 */
package dev.contour.contour_mobile

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

object EitherNotifications {
    private const val channelId = "contour_messages"
    private const val preferences = "either_notification_recipient"

    @Synchronized
    fun setRecipient(
        context: Context,
        recipient: String?
    ) {
        val prefs =
            context.getSharedPreferences(
                preferences,
                Context.MODE_PRIVATE
            )
        // Any change of recipient, including to or from null, clears every posted notification so
        // an earlier user's messages do not stay visible.
        if (prefs.getString("recipient", null) != recipient) {
            context.getSystemService(
                NotificationManager::class.java
            ).cancelAll()
        }
        // Only values of 1 to 100 characters are kept; anything else stores null, which show reads
        // as no recipient, so every message is then rejected.
        prefs.edit()
            .putString(
                "recipient",
                recipient?.takeIf {
                    it.length in 1..100
                }
            ).apply()
    }

    fun createChannel(context: Context) {
        if (
            Build.VERSION.SDK_INT >=
            Build.VERSION_CODES.O
        ) {
            // Creating a channel whose id already exists does not reset settings the user changed,
            // so show can call this before every post.
            NotificationChannel(
                channelId,
                "Сообщения",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Новые сообщения в Either"
                lockscreenVisibility =
                    Notification.VISIBILITY_PRIVATE
                setShowBadge(true)
            }.let {
                context
                    .getSystemService(
                        NotificationManager::class.java
                    )
                    .createNotificationChannel(it)
            }
        }
    }

    /**
     * Turns control and bidirectional formatting characters into spaces, collapses whitespace
     * runs, trims, then cuts to limit; for example "Hi", two newlines, then " there" becomes "Hi
     * there".
     */
    private fun display(
        value: String?,
        limit: Int
    ): String =
        value.orEmpty()
            .replace(controls, " ")
            .replace(spaces, " ")
            .trim()
            .take(limit)

    @Suppress("DEPRECATION")
    private fun builder(context: Context) =
        if (
            Build.VERSION.SDK_INT >=
            Build.VERSION_CODES.O
        )
            Notification.Builder(
                context,
                channelId
            )
        else
            Notification.Builder(context)

    @Synchronized
    fun show(
        context: Context,
        raw: Map<String, String>
    ) {
        // On Android 13 and later, posting without the runtime permission is skipped outright.
        if (
            Build.VERSION.SDK_INT >=
            Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        val recipient =
            context
                .getSharedPreferences(
                    preferences,
                    Context.MODE_PRIVATE
                )
                .getString("recipient", null)
        val target =
            EitherNotificationPayload
                .target(
                    raw,
                    recipient,
                    System.currentTimeMillis() / 1000
                ) ?: return
        // Messages whose previewVersion is not "1" show fixed generic text instead of their own
        // title and body.
        val avoidPreview =
            raw["previewVersion"] != "1"
        createChannel(context)
        // Recipient, workspace and event together name the notification, so a repeat of the same
        // event replaces the earlier one instead of stacking.
        val identifier =
            "${target["recipientUserId"]}:" +
                "${target["workspaceId"]}:" +
                target["eventId"]
        // The mask keeps the hash non-negative; the same value is the notification id and the
        // PendingIntent request code.
        val code =
            identifier.hashCode() and
                0x3fffffff
        // A per-identifier action keeps each PendingIntent distinct, since Android ignores extras
        // when matching them; the flags send a tap to the running activity through onNewIntent.
        val intent =
            Intent(
                context,
                MainActivity::class.java
            ).setAction(
                "either.notification.$identifier"
            ).addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
        target.forEach { (key, value) -> intent.putExtra(key, value) }
        val tap =
            PendingIntent.getActivity(
                context,
                code,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or
                    PendingIntent.FLAG_IMMUTABLE
            )
        // Shown instead of the full notification on a secure lock screen, hiding sender and text.
        val public =
            builder(context)
                .setSmallIcon(
                    R.drawable.ic_notification
                )
                .setContentTitle("Either")
                .setContentText(
                    "Новое сообщение"
                )
                .setVisibility(
                    Notification.VISIBILITY_PUBLIC
                )
                .build()
        val title =
            if (avoidPreview) "Either"
            else
                display(raw["title"], 64)
                    .ifEmpty { "Either" }
        val body =
            if (avoidPreview)
                "Новое сообщение в рабочем пространстве"
            else
                display(raw["body"], 230)
                    .ifEmpty {
                        "Новое сообщение"
                    }
        val builder =
            builder(context)
                .setSmallIcon(
                    R.drawable.ic_notification
                )
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(
                    Notification.BigTextStyle()
                        .bigText(body)
                )
                .setContentIntent(tap)
                .setAutoCancel(true)
                .setVisibility(
                    Notification.VISIBILITY_PRIVATE
                )
                .setPublicVersion(public)
                .setCategory(
                    Notification.CATEGORY_MESSAGE
                )
        try {
            context
                .getSystemService(
                    NotificationManager::class.java
                )
                .notify(
                    identifier,
                    code,
                    builder.build()
                )
        } catch (_: SecurityException) {
            // Posting is not permitted; the notification is dropped.
        }
    }

    /**
     * Matches C0 and C1 control characters plus the embedding, override and isolate marks, which
     * could reorder how text is shown.
     */
    private val controls =
        Regex(
            "[\\p{Cc}\\u202A-\\u202E" +
                "\\u2066-\\u2069]"
        )
    private val spaces =
        Regex("\\s+")
}
