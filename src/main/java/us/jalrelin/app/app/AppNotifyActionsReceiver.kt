/*
 * Handles notification action broadcasts for a chat channel. An inline reply, if one is present,
 * is posted as a text message to the local channel id. The notification is then cancelled, and
 * messages up to the given max id are marked seen. EXTRA_ACTION is only logged; whether a reply is
 * sent depends only on whether RemoteInput results are present.
 */
package us.jalrelin.app.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.core.app.RemoteInput

import nexus.chat.getChatKit
import nexus.core.NCPCore

class AppNotifyActionsReceiver : BroadcastReceiver() {

    companion object {
        const val EXTRA_ACTION = "EXTRA_ACTION"
        const val ACTION_REPLY = "ACTION_REPLY"
        const val ACTION_READ = "ACTION_READ"
        const val EXTRA_CHANNEL_ID = "EXTRA_CHANNEL_ID"
        const val EXTRA_MAX_MSG_ID = "EXTRA_MAX_MSG_ID"
        const val EXTRA_REPLY_TEXT = "EXTRA_REPLY_TEXT"
        const val EXTRA_LOCAL_CHANNEL_ID = "EXTRA_LOCAL_CHANNEL_ID"
    }

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.getStringExtra(EXTRA_ACTION)
        Log.d("NotifyActionsReceiver", "onReceive: $action")
        // A broadcast with no channel id, or with a max message id of 0 (the default when the
        // extra is absent), is dropped before anything is cancelled or marked seen.
        val channelId = intent.getStringExtra(EXTRA_CHANNEL_ID) ?: return
        val lastMsgId = intent.getLongExtra(EXTRA_MAX_MSG_ID, 0L)
        if (lastMsgId == 0L) {
            return
        }

        val reply = RemoteInput.getResultsFromIntent(intent)
        if (reply != null) {
            val localChannelId = intent.getStringExtra(EXTRA_LOCAL_CHANNEL_ID)
            if (localChannelId != null) {
                val text = reply.getCharSequence(EXTRA_REPLY_TEXT)
                // Blank replies are not sent, but the notification is still cancelled and marked
                // seen below. The reply goes to the local channel id, while cancelling and marking
                // seen use channelId.
                if (text != null && text.toString().trim().length > 0) {
                    NCPCore.instance.getChatKit().message.addTextMessage(arrayOf(localChannelId), text.toString())
                }
            }
        }

        AppNotificationManager.getInstance().cancelNotification(channelId)
        NCPCore.instance.getChatKit().message.localMessageSeen(channelId, lastMsgId)
    }
}
