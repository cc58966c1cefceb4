/*
 * Stores the timestamp from the lastTs extra as the current account's lastNotifyMessageTs. A
 * missing, zero or negative value, or having no current account, leaves the stored value
 * unchanged.
 */
package us.jalrelin.app.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import nexus.chat.lastNotifyMessageTs
import nexus.core.NCPCore
import nexus.core.util.FieldKey

class AppNotificationReceiver : BroadcastReceiver() {

    companion object {
        const val  LAST_MSG_TS = "lastTs"
    }

    override fun onReceive(context: Context, intent: Intent) {
        val last = intent.getLongExtra(LAST_MSG_TS, 0L)
        Log.d("AppNotificationReceiver", "onReceive: $last")
        if (last > 0L) {
            NCPCore.instance.currentAccount?.setLongPref(FieldKey.lastNotifyMessageTs, last)
        }
    }
}
