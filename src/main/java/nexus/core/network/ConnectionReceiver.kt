/*
 * While an account is present, this reacts to connectivity broadcasts by asking the core network
 * object to re-check its active connection when a network is available.
 */
package nexus.core.network

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.util.Log

import nexus.core.NCPCore
import nexus.core.util.Logger
import nexus.core.util.Utils

/**
 * With the default false, the first connectivity broadcast only sets the flag and triggers no
 * check.
 */
class ConnectionReceiver(var connect: Boolean = false) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (NCPCore.instance.getCurrentAccount() != null) {
            try {
                if (ConnectivityManager.CONNECTIVITY_ACTION == intent.action) {
                    val connection = Utils.isNetworkAvailable(context)
                    Log.i("ConnectionReceiver", "connection = : $connection")

                    // Only re-check the connection once a previous change has been seen
                    if (connection && connect) {
                        NCPCore.instance.getNetwork().checkActiveConnection()
                    }
                    connect = true
                }
            } catch (e: Exception) {
                // Any exception is logged and not rethrown.
                Logger.log("ConnectionReceiver:onReceive", e)
            }
        }
    }
}
