/*
 * Keeps a foreground service running for an active call, holding a partial CPU wake lock and
 * showing a call notification. The companion's getInstance builds the start intent. On Android 12+
 * with the app in the background, it defers the start through an exact alarm 3 seconds later when
 * that permission is granted. onCreate subscribes to call updates and posts a first notification.
 * onStartCommand and later updates both feed start, which resolves a title and avatar on an IO
 * coroutine and hands them to startNotify on the main thread. An empty call list stops the
 * service, and onDestroy then disposes the subscription and releases the wake lock.
 */
package nexus.call.ui

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log

import androidx.core.content.ContextCompat

import java.util.Calendar

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import nexus.call.NexusCall
import nexus.call.R
import nexus.call.getCallKit
import nexus.call.helpers.CallState
import nexus.call.helpers.lookupCall
import nexus.call.utils.CallUtils
import nexus.call.utils.NotificationUtils
import nexus.chat.getChatKit
import nexus.core.NCPCore
import nexus.core.util.Logger

class CallService : Service() {
    /**
     * Becomes true once a call has a positive connectedAt. While it is false, every call update
     * re-runs start so the notification follows the call's state; once true, further updates are
     * ignored.
     */
    private var callStarted = false
    private var cpuWakelock: PowerManager.WakeLock? = null
    /**
     * Holds the disposer of the call updates subscription so onDestroy can end it; it is cleared
     * after use so it runs only once.
     */
    private var disposeCallUpdates: (() -> Unit)? = null
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        try {

            //PowerManager objectuudan CPU PARTIAL_WAKE_LOCK oluşturulur
            val powereManager = getSystemService(POWER_SERVICE) as PowerManager?
            if (powereManager != null) {
                cpuWakelock = powereManager.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK, "nexus:CallServiceWakeLock"
                )
                // Held until onDestroy releases it, keeping the CPU awake while the call is
                // active.
                cpuWakelock?.acquire()
            }
        } catch (e: Exception) {
            Log.d(TAG, "onCreate: wakeLock", e)
        }

        val callUpdatesSubscription = getCallKit(NCPCore.getInstance()).callUpdates
            .subscribe({ calls: List<NexusCall?> ->
                if (calls.isEmpty()) {
                    // An empty list means no call remains, so the service stops itself, which
                    // leads to onDestroy and its cleanup.
                    stopSelf()
                } else {
                    // Only the first call in the list drives the notification.
                    calls.firstOrNull()?.let {
                        if (!callStarted) {
                            // A null connectedAt counts as 0, so a call that has not connected
                            // leaves callStarted false; connectedAt 5000 gives true.
                            callStarted = (it.connectedAt ?: 0L) > 0L
                            if (callStarted) {
                                start(it, false)
                            } else {
                                // For an unconnected call, the answer action is shown only while
                                // it is ringing; any other state gets a notification without it.
                                if (it.state == CallState.ringing) {
                                    start(it, true)
                                } else {
                                    start(it, false)
                                }
                            }
                        }
                    }
                }
            }, { })
        disposeCallUpdates = { callUpdatesSubscription.dispose() }

        // Posting a notification at once meets the foreground requirement for a service started
        // with startForegroundService, before the call details are loaded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                val notification = NotificationUtils.getNotificationForO(this)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Android 11+ declares both phone call and microphone types; Android 10
                    // declares phone call only.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        this@CallService.startForeground(
                            SERVICE_ID,
                            notification,
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                        )
                    } else {
                        startForeground(
                            SERVICE_ID,
                            notification,
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
                        )
                    }
                } else {
                    startForeground(99787, notification)
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        intent.getStringExtra(EXTRA_CALL_ID)?.let {
            val incoming = intent.getBooleanExtra(EXTRA_INCOMING, false)
            if (incoming) {
                // Incoming calls open CallActivity here only on API 21 and lower; outgoing calls
                // always open it.
                if (Build.VERSION.SDK_INT <= 21) {
                    CallActivity.getInstance(this, it)
                }
            } else {
                CallActivity.getInstance(this, it)
            }

            // A call id that no longer resolves leaves the notification as it is. Otherwise
            // showAnswer is the inverse of whether the call has connected.
            getCallKit(NCPCore.getInstance()).callManager.lookupCall(it)?.let { callObject ->
                callStarted = (callObject.connectedAt ?: 0L) > 0L
                start(callObject, !callStarted)
            }
        }
        // Not sticky: if the system kills the process, the service is not recreated until a new
        // start intent arrives.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        disposeCallUpdates?.invoke()
        disposeCallUpdates = null
        // Passing true also removes the call notification when leaving the foreground state.
        stopForeground(true)
        cpuWakelock?.release()
    }

    private fun start(callObject: NexusCall, showAnswer: Boolean) {
        Log.d(TAG, "start: ")
        try {
            // The channel lookup is synchronous, so it runs on IO, and only the notification step
            // switches back to Main.
            CoroutineScope(Dispatchers.IO).launch {
                if (callObject.type.isConference) {
                    val channel = getChatKit(NCPCore.getInstance())
                        .channel.getByChannelIdSync(callObject.type.callChannelId ?: return@launch)

                    // If the channel is not found, the generic conference title and an empty
                    // avatar are used instead.
                    channel?.let {
                        withContext(Dispatchers.Main) {
                            startNotify(
                                callObject,
                                it.title ?: getString(R.string.conference_call),
                                it.localThumbUrl ?: "",
                                showAnswer
                            )
                        }
                    } ?: withContext(Dispatchers.Main) {
                        startNotify(
                            callObject,
                            getString(R.string.conference_call),
                            "",
                            showAnswer
                        )
                    }
                } else {
                    // For a one-to-one call, the other party is the first participant whose
                    // account id differs from the current account's. If none differs, no
                    // notification is posted.
                    callObject.participants.firstOrNull {
                        it.account?.accountId != NCPCore.getInstance().currentAccount?.accountId
                    }?.let {
                        withContext(Dispatchers.Main) {

                            startNotify(
                                callObject,
                                it.account?.displayName ?: getString(R.string.user),
                                it.account?.displayAvatar ?: "",
                                showAnswer
                            )

                        }
                    }
                }
            }
        } catch (ex: Exception) {
            Logger.log("CallService.start", ex.message ?: ex.toString(), true)
        }
    }

    fun startNotify(
        callObject: NexusCall,
        displayName: String,
        avatar: String,
        showAnswer: Boolean
    ) {
        try {
            // Every call reuses SERVICE_ID, so repeated calls replace the one foreground
            // notification instead of adding new ones.
            val notification =
                NotificationUtils.getInstance(this@CallService)
                    .getCallNotification(callObject, displayName, avatar, showAnswer)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    this@CallService.startForeground(
                        SERVICE_ID,
                        notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                    )
                } else {
                    this@CallService.startForeground(
                        SERVICE_ID,
                        notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
                    )
                }
            } else {
                this@CallService.startForeground(SERVICE_ID, notification)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    companion object {
        private const val TAG = "CallService"
        private const val EXTRA_CALL_ID = "EXTRA_CALL_ID"
        private const val EXTRA_INCOMING = "EXTRA_INCOMING"
        private const val SERVICE_ID = 99898
        /**
         * It returns nothing; it only starts the service, passing the call id and incoming flag as
         * extras.
         */
        fun getInstance(context: Context, localCallId: String, inComing: Boolean) {
            val intent = Intent(context, CallService::class.java).apply {
                putExtra(EXTRA_CALL_ID, localCallId)
                putExtra(EXTRA_INCOMING, inComing)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On Android 12+ a background app can be blocked from starting a foreground
                // service directly. When exact alarms are permitted, an alarm delivers the start
                // instead.
                if (CallUtils.appInBackground(context) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)) {
                    // The alarm time is 3 seconds from now, so a current time of t ms gives t +
                    // 3000.
                    val calendar = Calendar.getInstance().apply {
                        timeInMillis = System.currentTimeMillis()
                        add(Calendar.SECOND, 3)
                    }
                    if (ContextCompat.checkSelfPermission(
                            context,
                            "android.permission.SCHEDULE_EXACT_ALARM"
                        ) == PackageManager.PERMISSION_GRANTED
                    ) {
                        // Request code 0 with FLAG_UPDATE_CURRENT means a later schedule reuses
                        // the same PendingIntent and overwrites its extras with the newest call
                        // id.
                        val intentForeground = PendingIntent.getForegroundService(
                            context,
                            0,
                            intent,
                            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                        )
                        val alarmManager =
                            context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                        // RTC_WAKEUP with the allow-while-idle variant fires even in Doze and
                        // wakes the device.
                        alarmManager.setExactAndAllowWhileIdle(
                            AlarmManager.RTC_WAKEUP,
                            calendar.timeInMillis,
                            intentForeground
                        )
                        // Returning here keeps the service from also being started directly.
                        return
                    }
                }
                // Reached on Android 8 to 11, when the app is in the foreground, or when the exact
                // alarm permission is missing.
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }
    }
}
