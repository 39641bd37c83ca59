/*
 * Stand-in for the Firebase messaging plugin's push receiver (no registry serves it): it does no
 * Firebase work, it only logs that it took the message and its extras.
 */
package io.flutter.plugins.firebase.messaging

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

open class FlutterFirebaseMessagingReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Log.i(TAG, "took message ${intent.extras}")
    }

    companion object {
        const val TAG = "FlutterFirebaseMessaging"
    }
}
