/*
 * Intercepts Firebase message broadcasts whose previewVersion is "1" and posts them through
 * EitherNotifications on one background thread; any other message goes to the Flutter Firebase
 * receiver unchanged. goAsync keeps the broadcast open until the work finishes or is refused.
 */
package dev.contour.contour_mobile

import android.content.Context
import android.content.Intent
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingReceiver
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class EitherMessagingReceiver :
    FlutterFirebaseMessagingReceiver() {
    override fun onReceive(
        context: Context,
        intent: Intent
    ) {
        if (intent.getStringExtra(
                "previewVersion"
            ) != "1"
        ) {
            super.onReceive(context, intent)
            return
        }
        val raw =
            listOf(
                "workspaceId",
                "conversationId",
                "recipientUserId",
                "eventId",
                "previewVersion",
                "title",
                "body",
                "expiresAt"
            ).associateWith {
                // Absent extras become empty strings, which EitherNotificationPayload.target then
                // rejects as empty.
                intent.getStringExtra(it).orEmpty()
            }
        val pending = goAsync()
        try {
            executor.execute {
                try {
                    EitherNotifications.show(
                        context.applicationContext,
                        raw
                    )
                } finally {
                    // finish runs even if show throws, so the broadcast is released on that path
                    // too.
                    pending.finish()
                }
            }
        } catch (_: RejectedExecutionException) {
            // With the single thread busy and 32 jobs queued, the executor refuses more work; the
            // message is dropped and the broadcast released.
            pending.finish()
        }
    }

    companion object {
        /**
         * Held in the companion, so all receiver instances share it and posts run one at a time in
         * arrival order.
         */
        private val executor =
            ThreadPoolExecutor(
                1,
                1,
                0,
                TimeUnit.SECONDS,
                ArrayBlockingQueue(32)
            )
    }
}
