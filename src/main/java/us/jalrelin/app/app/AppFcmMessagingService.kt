/*
 * Receives Firebase Cloud Messaging callbacks and passes them to the core. A changed registration
 * token clears the current account's pushSent flag and is handed to AndroidUtils.sendPushToken.
 * Each value in a message's data map is fed to the core network layer through socketReceivedData.
 */
package us.jalrelin.app.app

import android.text.TextUtils
import android.util.Log

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import nexus.core.NCPCore
import nexus.core.util.FieldKey
import nexus.core.util.Logger

import us.jalrelin.app.BuildConfig
import us.jalrelin.app.utils.AndroidUtils

class AppFcmMessagingService : FirebaseMessagingService() {

    override fun onNewToken(refreshedToken: String) {
        super.onNewToken(refreshedToken)
        Log.d(TAG, "onNewToken: ")
        // Empty tokens are ignored, and a token equal to the stored pushToken is not sent again.
        // With no current account, oldToken is null, so any non-empty token is sent, but the
        // pushSent flag is not touched.
        if (!TextUtils.isEmpty(refreshedToken)) {
            val oldToken = NCPCore.instance.currentAccount?.getStringPref(FieldKey.pushToken, "")
            if (refreshedToken != oldToken) {
                NCPCore.instance.currentAccount?.setBoolPref(FieldKey.pushSent, false)
                AndroidUtils.sendPushToken(refreshedToken)
            }
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        if (BuildConfig.DEBUG) {
            Log.d(TAG, "FCM_MESSAGE: " + remoteMessage.data)
        }
        // Keys are ignored. Each value is handled on its own, so a failing value is logged and the
        // remaining values are still processed.
        for ((_, v) in remoteMessage.data) {
            try {
                val net = NCPCore.instance.network
                net.socketReceivedData(v)
            } catch (e: Exception) {
                Logger.log("FirebaseMessageService.onMessageReceived", e, true)
            }
        }
    }

    companion object {

        private val TAG = "FirebaseMessageService"
    }
}
