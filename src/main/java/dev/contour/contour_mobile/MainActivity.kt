/*
 * Hosts the Flutter engine and creates the notification bridge once that engine is configured.
 */
package dev.contour.contour_mobile

import android.content.Intent
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterFragmentActivity() {
    private var notifications: ContourNotificationBridge? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        notifications = ContourNotificationBridge(this, flutterEngine)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return the newest intent; the bridge stays null until the
        // engine is configured, so earlier intents are not forwarded.
        setIntent(intent)
        notifications?.onNewIntent(intent)
    }
}
