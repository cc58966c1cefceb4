package nexus.call.utils

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.io.File
import kotlinx.coroutines.launch
import nexus.call.NexusCall
import nexus.call.R
import nexus.call.getCallKit
import nexus.call.helpers.lookupCall
import nexus.call.methods.notifications.ByeNotify
import nexus.call.ui.CallActivity
import nexus.core.NCPCore

/**
 * The call notification: it opens the call screen and offers answer and decline for a ringing
 * call, or hang up for a running one. Its buttons come back to a receiver registered while the
 * notification is up.
 */
class NotificationUtils private constructor(context: Context) {
    private val context: Context = context.applicationContext
    val notificationManager: NotificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private var receiverRegistered = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val callId = intent.getStringExtra(EXTRA_CALL_ID) ?: return
            val manager = getCallKit(NCPCore.getInstance()).callManager
            val call = manager.lookupCall(callId) ?: return
            manager.scope.launch {
                when (intent.action) {
                    ACTION_ANSWER -> {
                        context.startActivity(callScreen(call))
                        call.answer(true, false)
                    }
                    ACTION_DECLINE -> call.end(ByeNotify.DisconnectReason.busy)
                    ACTION_HANG_UP -> call.end(ByeNotify.DisconnectReason.normal)
                }
            }
        }
    }

    fun getCallNotification(call: NexusCall, title: String, avatar: String?, showAnswer: Boolean): Notification {
        createChannel(context)
        registerReceiver()
        val text = when {
            !showAnswer -> context.getString(if (call.incoming) R.string.in_call else R.string.out_call)
            call.type.isVideo() -> context.getString(R.string.in_video_call)
            else -> context.getString(R.string.in_call)
        }
        val open = PendingIntent.getActivity(
            context, call.id.hashCode(), callScreen(call), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_call_notify)
            .setContentTitle(title)
            .setContentText(text)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setOngoing(true)
            .setContentIntent(open)
        avatar?.takeIf { it.isNotEmpty() && File(it).exists() }?.let {
            builder.setLargeIcon(BitmapFactory.decodeFile(it))
        }
        if (showAnswer) {
            builder.setFullScreenIntent(open, true)
                .addAction(R.drawable.ic_call_notify, context.getString(R.string.answer), action(call, ACTION_ANSWER))
                .addAction(R.drawable.ic_call_notify_end, context.getString(R.string.decline), action(call, ACTION_DECLINE))
        } else {
            builder.addAction(R.drawable.ic_call_notify_end, context.getString(R.string.hang_up), action(call, ACTION_HANG_UP))
        }
        return builder.build()
    }

    fun cancelNotification() {
        notificationManager.cancel(NOTIFICATION_ID)
    }

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    private fun registerReceiver() {
        if (receiverRegistered) return
        val filter = IntentFilter().apply {
            addAction(ACTION_ANSWER)
            addAction(ACTION_DECLINE)
            addAction(ACTION_HANG_UP)
        }
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        receiverRegistered = true
    }

    fun unregisterReceiver() {
        if (!receiverRegistered) return
        context.unregisterReceiver(receiver)
        receiverRegistered = false
    }

    private fun callScreen(call: NexusCall) = Intent(context, CallActivity::class.java)
        .putExtra(CallActivity.LOCAL_CALL_ID, call.id)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    private fun action(call: NexusCall, action: String): PendingIntent = PendingIntent.getBroadcast(
        context,
        (action + call.id).hashCode(),
        Intent(action).setPackage(context.packageName).putExtra(EXTRA_CALL_ID, call.id),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    companion object {
        const val NOTIFICATION_ID = 5555
        private const val CHANNEL_ID = "nexus_calls"
        private const val EXTRA_CALL_ID = "EXTRA_CALL_ID"
        private const val ACTION_ANSWER = "nexus.call.ACTION_ANSWER"
        private const val ACTION_DECLINE = "nexus.call.ACTION_DECLINE"
        private const val ACTION_HANG_UP = "nexus.call.ACTION_HANG_UP"

        @SuppressLint("StaticFieldLeak")
        private var instance: NotificationUtils? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): NotificationUtils =
            instance?.takeIf { it.context === context.applicationContext } ?: NotificationUtils(context).also { instance = it }

        /**
         * The notification a call service starts with, before the call's details are loaded.
         */
        @JvmStatic
        fun getNotificationForO(context: Context): Notification {
            createChannel(context)
            return NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_call_notify)
                .setContentTitle(context.getString(R.string.app_name_notification_call))
                .setContentText(context.getString(R.string.connecting))
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setOngoing(true)
                .build()
        }

        private fun createChannel(context: Context) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            val channel = NotificationChannel(
                CHANNEL_ID, context.getString(R.string.app_name_notification_call), NotificationManager.IMPORTANCE_HIGH
            )
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
        }
    }
}
