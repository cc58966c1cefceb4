package us.jalrelin.app.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import us.jalrelin.app.MainController

/**
 * Keeps MainController.isScreenOn in step with the screen turning on and off.
 */
class AppScreenReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_SCREEN_ON -> MainController.isScreenOn = true
            Intent.ACTION_SCREEN_OFF -> MainController.isScreenOn = false
        }
    }
}
