/*
 * Builds and posts the app's chat notifications and keeps the Android notification channels they
 * are posted to. Construction creates the call channels and makes sure the four chat channels
 * exist, under ids kept in Prefs. Each update method swaps one of those chat channels for a fresh
 * one carrying the current preferences. notifyAppSingle posts one notification per chat under a
 * random id, and groupNotifications posts a single summary under a fixed id. notificationsIds
 * links each chat id to its last notification id; the cancel methods and the openChannelId setter
 * use it to remove a chat's notification.
 */
package us.jalrelin.app.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.AudioAttributes
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput

import java.util.Random
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import nexus.chat.models.ChannelObject
import nexus.core.util.Logger

import us.jalrelin.app.MainApplication
import us.jalrelin.app.MainController
import us.jalrelin.app.Prefs
import us.jalrelin.app.R
import us.jalrelin.app.getInstance
import us.jalrelin.app.ui.MainActivity
import us.jalrelin.app.utils.AndroidUtils

/**
 * Used as a process-wide singleton through the companion getInstance. All chat notifications,
 * single and summary, share one group key, so the system bundles them under the summary that
 * groupNotifications posts.
 */
class AppNotificationManager {
    private val TAG = "AppNotificationManager"
    /**
     * Group key shared by every chat notification and the summary; the summary only collects
     * children posted with this same key.
     */
    private val NOTIFICATION_GROUP_KEY = "NOTIFICATION_GROUP_KEY"
    private val CALL_NOTIFICATION_CHANNEL = "CALL_NOTIFICATION_CHANNEL"
    private val OUT_CALL_NOTIFICATION_CHANNEL = "OUT_CALL_NOTIFICATION_CHANNEL"
    /**
     * Starts as a fixed default id and is replaced by the UUID stored under "pref_chat_channel_id"
     * once channels are set up. The other three chat channel fields below work the same way with
     * their own Prefs keys.
     */
    private var DM_NOTIFY_CHANNEL = "CHAT_NOTIFICATION_CHANNEL"
    private var GROUP_NOTIFY_CHANNEL = "GROUP_CHAT_NOTIFICATION_CHANNEL"
    private var CHANNEL_NOTIFY_CHANNEL = "CHANNEL_NOTIFY_CHANNEL"
    private var IN_APP_NOTIFY_CHANNEL = "IN_APP_NOTIFICATION_CHANNEL"
    private var APP_NOTIFICATION_CHANNEL = "APP_NOTIFICATION_CHANNEL"
    private lateinit var nm: NotificationManagerCompat
    /**
     * Maps a chat's channelId to the notification id last posted for it. After a summary is posted
     * the value is CHAT_NOTIFICATION_ID, which notifyAppSingle reads as "pick a new random id".
     */
    var notificationsIds = HashMap<String, Int>()
    /**
     * Fixed id for the group summary. It lies outside the 1..1000 range that notifyAppSingle draws
     * from, so the summary never shares an id with a single chat notification.
     */
    private val CHAT_NOTIFICATION_ID = 20202

    /**
     * Starts at -1 so the first setBadge call always goes through, because a real badge count is
     * never negative.
     */
    private var lastBadgeCount = -1

    /**
     * Stays null if the system service lookup in init fails. The notify paths then set sound and
     * vibration without checking the ringer mode.
     */
    private var audioManager: AudioManager? = null

    /**
     * Setting this marks a chat as open. Any notification posted for that chat is cancelled off
     * the main thread, but its entry stays in notificationsIds, so a later notifyAppSingle for
     * that chat reuses the same id.
     */
    var openChannelId: String? = null
        set(value) {
            field = value
            // The lookup and cancel run in a new IO coroutine, so the setter returns before the
            // notification is actually gone.
            CoroutineScope(Dispatchers.IO).launch {
                value?.let {
                    notificationsIds[it]?.let { id ->
                        cancelNotification(id, false)
                    }
                }
            }
        }

    init {
        // Requires MainApplication.getInstance() to be non-null already; otherwise the !! throws
        // and the singleton is never built. Channel setup runs here, once, on first use of
        // getInstance.
        nm = NotificationManagerCompat.from(MainApplication.getInstance()!!)
        createOrUpdateNotificationChannel()
        try {
            // A failure here is only logged. audioManager then stays null, and the notify methods
            // fall back to their branch without a ringer check.
            audioManager =
                MainApplication.getInstance()!!
                    .getSystemService(Context.AUDIO_SERVICE) as AudioManager
        } catch (e: Exception) {
            Logger.log((TAG + "init"), e.message ?: e.toString(),true)
        }
    }

    /**
     * Does nothing below Android O, where channels do not exist. Each call channel is created only
     * when missing. Each chat channel is checked under its stored id and rebuilt through its
     * update method when the system has no channel by that id, for example on first run or after
     * the user deleted it.
     */
    private fun createOrUpdateNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channel sound, vibration and importance are fixed once a channel is created, so
            // edits to this block only take effect where this channel id does not exist yet.
            if (nm.getNotificationChannel(CALL_NOTIFICATION_CHANNEL) == null) {
                val callChannel = NotificationChannel(
                    CALL_NOTIFICATION_CHANNEL, AndroidUtils.getStringResource(R.string.app_name_notification_call), NotificationManager.IMPORTANCE_HIGH
                )
                val audioAttributes = AudioAttributes.Builder()
                audioAttributes.setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                audioAttributes.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                audioAttributes.setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                // A null sound URI makes the call channel silent while keeping high importance, so
                // call notifications can still pop up without the channel playing a tone.
                callChannel.setSound(null, audioAttributes.build())
                callChannel.enableVibration(false)
                callChannel.enableLights(true)
                callChannel.lightColor = AndroidUtils.getColorResource(R.color.colorPrimary)
                callChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                callChannel.setShowBadge(true)

                try {
                    nm.createNotificationChannel(callChannel)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // Same pattern as the incoming call channel, but at IMPORTANCE_DEFAULT, which shows
            // the notification without a heads-up popup.
            var callChannel = nm.getNotificationChannel(OUT_CALL_NOTIFICATION_CHANNEL)
            if (callChannel == null) {
                callChannel = NotificationChannel(
                    OUT_CALL_NOTIFICATION_CHANNEL,
                    AndroidUtils.getStringResource(R.string.app_name_notification_call),
                    NotificationManager.IMPORTANCE_DEFAULT
                )
                callChannel.enableVibration(false)
                callChannel.enableLights(true)
                callChannel.lightColor = AndroidUtils.getColorResource(R.color.colorPrimary)
                callChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                callChannel.setShowBadge(true)
                val audioAttributes = AudioAttributes.Builder()
                audioAttributes.setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                audioAttributes.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                audioAttributes.setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                callChannel.setSound(null, audioAttributes.build())
                try {
                    nm.createNotificationChannel(callChannel)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // The lookup uses the stored id (the field's value while none is stored). When nothing
            // is found, updateDmNotifySettings rebuilds the channel from preferences.
            DM_NOTIFY_CHANNEL = Prefs.getStringPref("pref_chat_channel_id", DM_NOTIFY_CHANNEL)!!
            var ncChannel = nm.getNotificationChannel(DM_NOTIFY_CHANNEL)
            if (ncChannel == null) {
                updateDmNotifySettings()
            }

            // The group, broadcast and in-app channels follow the same lookup-then-rebuild steps
            // as the DM channel above, each with its own Prefs key.
            GROUP_NOTIFY_CHANNEL =
                Prefs.getStringPref("pref_group_chat_channel_id", GROUP_NOTIFY_CHANNEL)!!
            ncChannel = nm.getNotificationChannel(GROUP_NOTIFY_CHANNEL)
            if (ncChannel == null) {
                updateGroupNotifySettings()
            }

            CHANNEL_NOTIFY_CHANNEL =
                Prefs.getStringPref("pref_channel_channel_id", CHANNEL_NOTIFY_CHANNEL)!!
            ncChannel = nm.getNotificationChannel(CHANNEL_NOTIFY_CHANNEL)
            if (ncChannel == null) {
                updateChannelNotifySettings()
            }

            IN_APP_NOTIFY_CHANNEL =
                Prefs.getStringPref("pref_in_app_channel_id", IN_APP_NOTIFY_CHANNEL)!!
            ncChannel = nm.getNotificationChannel(IN_APP_NOTIFY_CHANNEL)
            if (ncChannel == null) {
                updateInAppNotifySettings()
            }
        }
    }

    // Drops the stored channel and recreates it under a fresh id with the current preferences.
    fun updateDmNotifySettings() {
        // Reads the id currently in use; before anything is stored, the field's default id is the
        // fallback.
        DM_NOTIFY_CHANNEL =
            Prefs.getStringPref("pref_chat_channel_id", DM_NOTIFY_CHANNEL)!!
        var notificationChannel = nm.getNotificationChannel(
            DM_NOTIFY_CHANNEL
        )
        // Deleting a channel and recreating it under the same id would bring back its old
        // user-visible settings. That is why a fresh UUID follows.
        if (notificationChannel != null) {
            nm.deleteNotificationChannel(DM_NOTIFY_CHANNEL)
        }

        // Saving the new UUID right away keeps the next launch's createOrUpdateNotificationChannel
        // pointed at this channel instead of the deleted one.
        DM_NOTIFY_CHANNEL = UUID.randomUUID().toString()
        Prefs.setStringPref(
            "pref_chat_channel_id",
            DM_NOTIFY_CHANNEL
        )

        notificationChannel = NotificationChannel(
            DM_NOTIFY_CHANNEL,
            AndroidUtils.getStringResource(R.string.app_name_notification_chat),
            NotificationManager.IMPORTANCE_HIGH
        )
        val chatAlert =
            Prefs.getBoolPref("pref_chat_alert", true)
        // With the alert turned off, the channel is created with no sound at all. Vibration below
        // is still set from its own preference.
        if (chatAlert) {
            val chatSound = Prefs.getStringPref(
                "pref_chat_sound",
                Settings.System.DEFAULT_NOTIFICATION_URI.toString()
            )
            val audioAttributes = AudioAttributes.Builder()
            audioAttributes.setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
            audioAttributes.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            audioAttributes.setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
            notificationChannel.setSound(
                Uri.parse(chatSound),
                audioAttributes.build()
            )
        } else {
            // A null URI and null attributes give a silent channel.
            notificationChannel.setSound(null, null)
        }

        val chatVibrate = Prefs.getBoolPref(
            "pref_chat_vibrate",
            true
        )
        // Vibration defaults to on for direct chats; the in-app channel defaults to off.
        notificationChannel.enableVibration(chatVibrate)
        notificationChannel.enableLights(true)
        notificationChannel.lightColor = AndroidUtils.getColorResource(R.color.colorPrimary)
        notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        notificationChannel.setShowBadge(true)

        try {
            nm.createNotificationChannel(notificationChannel)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Same delete-and-recreate steps as updateDmNotifySettings, but with the group preference keys
     * and the group channel name.
     */
    fun updateGroupNotifySettings() {
        GROUP_NOTIFY_CHANNEL =
            Prefs.getStringPref("pref_group_chat_channel_id", GROUP_NOTIFY_CHANNEL)!!
        var notificationChannel = nm.getNotificationChannel(
            GROUP_NOTIFY_CHANNEL
        )
        if (notificationChannel != null) {
            nm.deleteNotificationChannel(GROUP_NOTIFY_CHANNEL)
        }

        // A new UUID is needed because sound and vibration cannot be changed on an existing
        // channel.
        GROUP_NOTIFY_CHANNEL = UUID.randomUUID().toString()
        Prefs.setStringPref(
            "pref_group_chat_channel_id",
            GROUP_NOTIFY_CHANNEL
        )

        notificationChannel = NotificationChannel(
            GROUP_NOTIFY_CHANNEL,
            AndroidUtils.getStringResource(R.string.app_name_notification_group),
            NotificationManager.IMPORTANCE_HIGH
        )
        // These "pref_group_chat_*" keys must match the ones notifyAppSingle and
        // groupNotifications read for group chats, so the channel and the builder agree.
        val chatAlert = Prefs.getBoolPref("pref_group_chat_alert", true)
        if (chatAlert) {
            val chatSound = Prefs.getStringPref(
                "pref_group_chat_sound",
                Settings.System.DEFAULT_NOTIFICATION_URI.toString()
            )
            val audioAttributes = AudioAttributes.Builder()
            audioAttributes.setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
            audioAttributes.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            audioAttributes.setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
            notificationChannel.setSound(
                Uri.parse(chatSound),
                audioAttributes.build()
            )
        } else {
            notificationChannel.setSound(null, null)
        }

        val chatVibrate = Prefs.getBoolPref(
            "pref_group_chat_vibrate",
            true
        )
        notificationChannel.enableVibration(chatVibrate)
        notificationChannel.enableLights(true)
        notificationChannel.lightColor = AndroidUtils.getColorResource(R.color.colorPrimary)
        notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        notificationChannel.setShowBadge(true)

        try {
            nm.createNotificationChannel(notificationChannel)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Same delete-and-recreate steps, for broadcast chats, under the "pref_chan_chat_*" keys.
     */
    fun updateChannelNotifySettings() {
        CHANNEL_NOTIFY_CHANNEL =
            Prefs.getStringPref("pref_channel_channel_id", CHANNEL_NOTIFY_CHANNEL)!!
        var notificationChannel = nm.getNotificationChannel(
            CHANNEL_NOTIFY_CHANNEL
        )
        if (notificationChannel != null) {
            nm.deleteNotificationChannel(CHANNEL_NOTIFY_CHANNEL)
        }

        CHANNEL_NOTIFY_CHANNEL = UUID.randomUUID().toString()
        Prefs.setStringPref(
            "pref_channel_channel_id",
            CHANNEL_NOTIFY_CHANNEL
        )

        notificationChannel = NotificationChannel(
            CHANNEL_NOTIFY_CHANNEL,
            AndroidUtils.getStringResource(R.string.app_name_notification_channel),
            NotificationManager.IMPORTANCE_HIGH
        )
        // notifyAppSingle and groupNotifications read the same keys when they post to this
        // channel.
        val chatAlert = Prefs.getBoolPref("pref_chan_chat_alert", true)
        if (chatAlert) {
            val chatSound = Prefs.getStringPref(
                "pref_chan_chat_sound",
                Settings.System.DEFAULT_NOTIFICATION_URI.toString()
            )
            val audioAttributes = AudioAttributes.Builder()
            audioAttributes.setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
            audioAttributes.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            audioAttributes.setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
            notificationChannel.setSound(
                Uri.parse(chatSound),
                audioAttributes.build()
            )
        } else {
            notificationChannel.setSound(null, null)
        }

        val chatVibrate = Prefs.getBoolPref(
            "pref_chan_chat_vibrate",
            true
        )
        notificationChannel.enableVibration(chatVibrate)
        notificationChannel.enableLights(true)
        notificationChannel.lightColor = AndroidUtils.getColorResource(R.color.colorPrimary)
        notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        notificationChannel.setShowBadge(true)

        try {
            nm.createNotificationChannel(notificationChannel)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Same steps for the channel used while the app is in the foreground. It has its own alert and
     * vibrate keys but shares the direct-chat sound.
     */
    fun updateInAppNotifySettings() {
        IN_APP_NOTIFY_CHANNEL =
            Prefs.getStringPref("pref_in_app_channel_id", IN_APP_NOTIFY_CHANNEL)!!
        var nc = nm.getNotificationChannel(
            IN_APP_NOTIFY_CHANNEL
        )
        if (nc != null) {
            nm.deleteNotificationChannel(IN_APP_NOTIFY_CHANNEL)
        }
        IN_APP_NOTIFY_CHANNEL = UUID.randomUUID().toString()
        Prefs.setStringPref(
            "pref_in_app_channel_id",
            IN_APP_NOTIFY_CHANNEL
        )

        nc = NotificationChannel(
            IN_APP_NOTIFY_CHANNEL,
            AndroidUtils.getStringResource(R.string.app_name_notification_in_app),
            NotificationManager.IMPORTANCE_HIGH
        )
        val chatAlert = Prefs.getBoolPref("pref_in_app_alert", true)
        if (chatAlert) {
            // The sound comes from the direct-chat key "pref_chat_sound", which is also what the
            // foreground branches of both notify methods read.
            val chatSound = Prefs.getStringPref(
                "pref_chat_sound",
                Settings.System.DEFAULT_NOTIFICATION_URI.toString()
            )
            val audioAttributes = AudioAttributes.Builder()
            audioAttributes.setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
            audioAttributes.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            audioAttributes.setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
            nc.setSound(
                Uri.parse(chatSound),
                audioAttributes.build()
            )
        } else {
            nc.setSound(null, null)
        }
        // The default is false, unlike the other chat channels, so in-app notifications do not
        // vibrate unless the user turns it on.
        val chatVibrate = Prefs.getBoolPref(
            "pref_in_app_vibrate",
            false
        )
        nc.enableVibration(chatVibrate)
        nc.enableLights(true)
        nc.lightColor = AndroidUtils.getColorResource(R.color.colorPrimary)
        nc.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        nc.setShowBadge(true)

        try {
            nm.createNotificationChannel(nc)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * When all is true, id is ignored: every notification of the app is removed and the whole id
     * map is cleared. Otherwise only the given id is cancelled and the map is left unchanged.
     * Exceptions are printed and swallowed.
     */
    fun cancelNotification(id: Int, all: Boolean) {
        try {
            if (all) {
                nm.cancelAll()
                notificationsIds.clear()
            } else {
                nm.cancel(id)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Cancels a chat's notification by looking up its channelId. An unknown chat returns quietly.
     */
    fun cancelNotification(channelId: String) {
        // When the mapped id is CHAT_NOTIFICATION_ID, this cancels the group summary, not a single
        // chat notification.
        val notificationId: Int = notificationsIds[channelId] ?: return
        Log.d(TAG, "cancelChatNotification: $channelId - $notificationId")
        cancelNotification(notificationId, false)
        // Removing the entry means the next notifyAppSingle for this chat draws a new random id.
        notificationsIds.remove(channelId)
    }

    /**
     * Creates a low-importance, private, badge-less channel the first time it is read on Android O
     * and later. It returns the same fixed id on every version, so callers can pass it to a
     * builder on any API level.
     */
    private val appChannel: String
        private get() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val notificationManager =
                    MainApplication.getInstance()!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                var notificationChannel =
                    notificationManager.getNotificationChannel(APP_NOTIFICATION_CHANNEL)
                // Built only when missing; a channel that already exists keeps whatever settings
                // it was created with.
                if (notificationChannel == null) {
                    notificationChannel = NotificationChannel(
                        APP_NOTIFICATION_CHANNEL,
                        AndroidUtils.getStringResource(R.string.app_name),
                        NotificationManager.IMPORTANCE_LOW
                    )
                    notificationChannel.enableLights(false)
                    notificationChannel.lockscreenVisibility = NotificationCompat.VISIBILITY_PRIVATE
                    notificationChannel.setShowBadge(false)
                    notificationManager.createNotificationChannel(notificationChannel)
                }
            }
            return APP_NOTIFICATION_CHANNEL
        }

    /**
     * Skips repeated counts. For example, calls with 3, 3, 5 apply only 3 and then 5. The first
     * call always applies because lastBadgeCount starts at -1.
     */
    fun setBadge(count: Int) {
        if (lastBadgeCount == count) return
        lastBadgeCount = count
        AppNotificationBadge.applyCount(count)
    }

    /**
     * Posts or updates one chat's notification. It has an open action, inline reply, mark-as-read
     * and a delete intent. The channel comes from whether the app is in the background and from
     * the chat's type. The notification id is recorded in notificationsIds only after notify
     * succeeds and only when notifications are enabled.
     */
    fun notifyAppSingle(
        channel: ChannelObject,
        maxMsgId: Long,
        maxMsgTs: Long,
        unReadMessages: Int,
        title: String?,
        text: String?,
        messagingStyle: NotificationCompat.MessagingStyle?,
        `when`: Long,
        bitmap: Bitmap?
    ) {
        val channelId = channel.channelId
        // A chat without its own id (or one shown under the group summary) gets a random one.
        var notificationId = notificationsIds[channelId]
        if (notificationId == null) notificationId = CHAT_NOTIFICATION_ID
        // This covers both a chat never seen before and one last shown under the summary. In both
        // cases a new id is drawn so the summary at CHAT_NOTIFICATION_ID is not overwritten.
        if (notificationId == CHAT_NOTIFICATION_ID) {
            var newId: Int
            do {
                // Draws from 1..1000 and redraws while the value is already in use. For example,
                // with ids {5, 17} in the map, a draw of 17 is redrawn and a draw of 42 is kept.
                // Once the map holds 1000 entries, the first draw is taken even if it is in use.
                newId = Random().nextInt(1000) + 1
            } while (notificationsIds.containsValue(newId) && notificationsIds.size < 1000)
            notificationId = newId
        }
        val intent = Intent(MainApplication.getInstance()!!, MainActivity::class.java)
        // The random part makes each action string unique. PendingIntents are matched by their
        // intent's action, so every notification gets its own one-shot open intent, even though
        // all of them use request code 0.
        intent.action =
            "ACTION_OPEN_CHAT_BY_ID" + Math.random() + Int.MAX_VALUE
        intent.flags =
            Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.putExtra("EXTRA_LOCAL_CHANNEL_ID", channelId)
        // Android S and later require a mutability flag on every PendingIntent; below S, only
        // FLAG_ONE_SHOT is passed.
        val contentIntent: PendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getActivity(
                MainApplication.getInstance(), 0, intent,
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_MUTABLE
            )
        } else {
            PendingIntent.getActivity(
                MainApplication.getInstance(), 0, intent,
                PendingIntent.FLAG_ONE_SHOT
            )
        }

        val notificationChannel: String
        val chatAlert: Boolean
        val chatVibrate: Boolean
        val chatSound: String?
        if (MainController.appInBackground) {
            // A chat that is both broadcast and group goes to the broadcast channel, because
            // isBroadcast is checked first. The preference keys read in each branch are the same
            // ones the matching update method used to build that channel.
            if (channel.isBroadcast) {
                notificationChannel = CHANNEL_NOTIFY_CHANNEL
                chatAlert = Prefs.getBoolPref("pref_chan_chat_alert", true)
                chatVibrate = Prefs.getBoolPref("pref_chan_chat_vibrate", true)
                chatSound = Prefs.getStringPref(
                    "pref_chan_chat_sound",
                    Settings.System.DEFAULT_NOTIFICATION_URI.toString()
                )
            } else if (channel.isGroup) {
                notificationChannel = GROUP_NOTIFY_CHANNEL
                chatAlert = Prefs.getBoolPref("pref_group_chat_alert", true)
                chatVibrate = Prefs.getBoolPref("pref_group_chat_vibrate", true)
                chatSound = Prefs.getStringPref(
                    "pref_group_chat_sound",
                    Settings.System.DEFAULT_NOTIFICATION_URI.toString()
                )
            } else {
                notificationChannel = DM_NOTIFY_CHANNEL
                chatAlert = Prefs.getBoolPref("pref_chat_alert", true)
                chatVibrate = Prefs.getBoolPref("pref_chat_vibrate", true)
                chatSound = Prefs.getStringPref(
                    "pref_chat_sound",
                    Settings.System.DEFAULT_NOTIFICATION_URI.toString()
                )
            }
        } else {
            // While the app is in the foreground, every chat type goes to the in-app channel with
            // the in-app alert and vibrate keys and the direct-chat sound.
            notificationChannel = IN_APP_NOTIFY_CHANNEL
            chatAlert = Prefs.getBoolPref("pref_in_app_alert", true)
            chatVibrate = Prefs.getBoolPref("pref_in_app_vibrate", false)
            chatSound = Prefs.getStringPref(
                "pref_chat_sound",
                Settings.System.DEFAULT_NOTIFICATION_URI.toString()
            )
        }
        // On Android O and later, the channel's own sound, vibration and importance take
        // precedence over the builder's sound, vibrate and priority values. Those builder values
        // mainly matter on older versions.
        val mBuilder =
            NotificationCompat.Builder(MainApplication.getInstance()!!, notificationChannel)
        mBuilder.setSmallIcon(R.drawable.app_notification)
        mBuilder.setAutoCancel(true)
        mBuilder.setNumber(unReadMessages)
        mBuilder.setContentTitle(title)
        mBuilder.setContentText(text)
        mBuilder.setContentIntent(contentIntent)
        mBuilder.setGroupSummary(false)
        // With GROUP_ALERT_SUMMARY the children posted here stay silent and only the group summary
        // alerts.
        mBuilder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY)
        mBuilder.setWhen(`when`)
        mBuilder.setLargeIcon(bitmap)
        mBuilder.setStyle(messagingStyle)
        mBuilder.setCategory(NotificationCompat.CATEGORY_MESSAGE)
        mBuilder.setGroup(NOTIFICATION_GROUP_KEY)
        mBuilder.priority = NotificationCompat.PRIORITY_HIGH
        mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        mBuilder.color = AndroidUtils.getColorResource(R.color.colorPrimary)
        // With chatAlert off, no sound or vibration is set on the builder at all.
        if (chatAlert) {
            if (audioManager != null) {
                try {
                    val ringerMode: Int = audioManager!!.ringerMode
                    // Sound is attached only in normal ringer mode, so silent and vibrate modes
                    // get no builder sound. The vibration pattern below is set whatever the ringer
                    // mode.
                    if (AudioManager.RINGER_MODE_NORMAL == ringerMode) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            mBuilder.setSound(Uri.parse(chatSound))
                        } else {
                            mBuilder.setSound(Uri.parse(chatSound), AudioManager.STREAM_NOTIFICATION)
                        }
                    }
                    // The pattern {0, 1000} starts at once and vibrates for one second. {0, 0}
                    // sets an explicit no-vibration pattern.
                    if (chatVibrate) {
                        mBuilder.setVibrate(longArrayOf(0, 1000))
                    } else {
                        mBuilder.setVibrate(longArrayOf(0, 0))
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "notifyAppSingle: ", e)
                }
            } else {
                // Without an AudioManager the ringer mode cannot be checked, so sound is always
                // attached. Vibration is set only when enabled; when disabled, no pattern is set.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mBuilder.setSound(Uri.parse(chatSound))
                } else {
                    mBuilder.setSound(Uri.parse(chatSound), AudioManager.STREAM_NOTIFICATION)
                }
                if (chatVibrate) mBuilder.setVibrate(longArrayOf(0, 1000))
            }
        }

        // The reply intent carries channel.id as EXTRA_LOCAL_CHANNEL_ID and channelId as
        // EXTRA_CHANNEL_ID. The open intent above puts channelId under EXTRA_LOCAL_CHANNEL_ID
        // instead.
        val replyIntent = Intent(MainApplication.getInstance()!!, AppNotifyActionsReceiver::class.java)
        replyIntent.action = "ACTION_REPLY"
        replyIntent.putExtra("EXTRA_LOCAL_CHANNEL_ID", channel.id)
        replyIntent.putExtra("EXTRA_CHANNEL_ID", channelId)
        replyIntent.putExtra("EXTRA_MAX_MSG_ID", maxMsgId)
        val remoteInput = RemoteInput.Builder("EXTRA_REPLY_TEXT")
            .setLabel(AndroidUtils.getStringResource(R.string.reply))
            .build()
        // The request code is the notification id, so each chat gets its own reply PendingIntent,
        // and FLAG_UPDATE_CURRENT refreshes EXTRA_MAX_MSG_ID on repost. It must be mutable on S
        // and later so the system can add the typed reply text.
        val replyPendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getBroadcast(
                MainApplication.getInstance(),
                notificationId,
                replyIntent,
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        } else {
            PendingIntent.getBroadcast(
                MainApplication.getInstance(),
                notificationId,
                replyIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        }
        // The action label uses the chat title in one of two phrasings, one for direct messages
        // and one for every other chat type.
        val replyToString = if (channel.isDirectMessage)
            MainApplication.getInstance()!!.resources.getString(R.string.reply_to_user, title)
        else MainApplication.getInstance()!!.resources.getString(R.string.reply_to_group, title)
        val replyAction = NotificationCompat.Action.Builder(
            R.drawable.ic_reply_black_24dp, replyToString, replyPendingIntent
        ).setAllowGeneratedReplies(true).addRemoteInput(remoteInput).build()
        mBuilder.addAction(replyAction)

        // This intent has no action, while the reply intent does. They share the request code and
        // target class, but the different action keeps them two separate PendingIntents.
        val readIntent = Intent(MainApplication.getInstance()!!, AppNotifyActionsReceiver::class.java)
        readIntent.putExtra("EXTRA_ACTION", "ACTION_READ")
        readIntent.putExtra("EXTRA_CHANNEL_ID", channelId)
        readIntent.putExtra("EXTRA_MAX_MSG_ID", maxMsgId)
        val readPendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getBroadcast(
                MainApplication.getInstance(),
                notificationId,
                readIntent,
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        } else {
            PendingIntent.getBroadcast(
                MainApplication.getInstance(),
                notificationId,
                readIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        }
        // The mark-as-read semantic action lets the system and wearables recognise this button as
        // marking the chat read.
        val readAction = NotificationCompat.Action.Builder(
            R.drawable.ic_status_delivered, MainApplication.getInstance()!!
                .getString(nexus.chatui.R.string.mark_as_read), readPendingIntent
        ).setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ)
            .build()
        mBuilder.addAction(readAction)

        // This uses the fixed request code 1, the same as the summary's delete intent. With
        // FLAG_UPDATE_CURRENT, each post overwrites the "lastTs" extra on one shared
        // PendingIntent.
        val dismissIntent = Intent(MainApplication.getInstance()!!, AppNotificationReceiver::class.java)
        dismissIntent.putExtra("lastTs", maxMsgTs)
        val dismiss: PendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getBroadcast(
                MainApplication.getInstance(),
                1,
                dismissIntent,
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        } else {
            PendingIntent.getBroadcast(
                MainApplication.getInstance(),
                1,
                dismissIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        }
        mBuilder.setDeleteIntent(dismiss)
        // When notifications are disabled, nothing is posted and the chat's id mapping is not
        // updated.
        if (nm.areNotificationsEnabled()) {
            try {
                nm.notify(notificationId, mBuilder.build())
                // The mapping is recorded only after notify returns, so a failed post leaves the
                // earlier id in place.
                notificationsIds[channelId!!] = notificationId
            } catch (e: Exception) {
                Logger.log("notifyAppSingle: ", e)
            }
        } else {
            Log.e(TAG, "notifyAppSingle: NOTIFICATIONS_DISABLED")
        }
    }

    /**
     * Posts the group summary under the fixed CHAT_NOTIFICATION_ID and maps channelId to it. The
     * channel is chosen from a type string instead of a ChannelObject. Because the summary alerts
     * under GROUP_ALERT_SUMMARY, its sound and vibration are what users hear for the bundled
     * group.
     */
    fun groupNotifications(
        channelId: String,
        channelType: String,
        unreadMessagesCount: Int,
        title: String?,
        lastTs: Long
    ) {
        // Unlike notifyAppSingle, this open intent has no chat id extra and no unique action, so
        // tapping the summary just opens MainActivity.
        val intent = Intent(MainApplication.getInstance()!!, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK
        val contentIntent: PendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getActivity(
                MainApplication.getInstance(), 0, intent,
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_MUTABLE
            )
        } else {
            PendingIntent.getActivity(
                MainApplication.getInstance(), 0,
                intent, PendingIntent.FLAG_ONE_SHOT
            )
        }

        val notificationChannel: String
        val chatSound: String?
        val chatVibrate: Boolean
        val chatAlert: Boolean
        if (MainController.appInBackground) {
            // "Store" and "Group" both use the group channel, "Broadcast" uses the broadcast
            // channel, and any other string, including an unknown one, falls through to the
            // direct-chat channel.
            when (channelType) {
                "Store", "Group" -> {
                    notificationChannel = GROUP_NOTIFY_CHANNEL
                    chatAlert = Prefs.getBoolPref("pref_group_chat_alert", true)
                    chatVibrate = Prefs.getBoolPref("pref_group_chat_vibrate", true)
                    chatSound = Prefs.getStringPref(
                        "pref_group_chat_sound", Settings.System.DEFAULT_NOTIFICATION_URI.toString()
                    )
                }

                "Broadcast" -> {
                    notificationChannel = CHANNEL_NOTIFY_CHANNEL
                    chatAlert = Prefs.getBoolPref("pref_chan_chat_alert", true)
                    chatVibrate = Prefs.getBoolPref("pref_chan_chat_vibrate", true)
                    chatSound = Prefs.getStringPref(
                        "pref_chan_chat_sound", Settings.System.DEFAULT_NOTIFICATION_URI.toString()
                    )
                }

                else -> {
                    notificationChannel = DM_NOTIFY_CHANNEL
                    chatAlert = Prefs.getBoolPref("pref_chat_alert", true)
                    chatVibrate = Prefs.getBoolPref("pref_chat_vibrate", true)
                    chatSound = Prefs.getStringPref(
                        "pref_chat_sound", Settings.System.DEFAULT_NOTIFICATION_URI.toString()
                    )
                }
            }
        } else {
            // In the foreground the summary uses the in-app channel and keys, the same as single
            // notifications.
            notificationChannel = IN_APP_NOTIFY_CHANNEL
            chatAlert = Prefs.getBoolPref("pref_in_app_alert", true)
            chatVibrate = Prefs.getBoolPref("pref_in_app_vibrate", false)
            chatSound = Prefs.getStringPref(
                "pref_chat_sound", Settings.System.DEFAULT_NOTIFICATION_URI.toString()
            )
        }
        val mBuilder =
            NotificationCompat.Builder(MainApplication.getInstance()!!, notificationChannel)
        mBuilder.setContentTitle(title)
        mBuilder.setDefaults(NotificationCompat.DEFAULT_LIGHTS)
        mBuilder.setSmallIcon(R.drawable.app_notification)
        mBuilder.setAutoCancel(true)
        mBuilder.setNumber(unreadMessagesCount)
        mBuilder.setContentIntent(contentIntent)
        mBuilder.setGroup(NOTIFICATION_GROUP_KEY)
        // Marks this as the summary for NOTIFICATION_GROUP_KEY, so the single chat notifications
        // are bundled under it.
        mBuilder.setGroupSummary(true)
        mBuilder.color = AndroidUtils.getColorResource(R.color.colorPrimary)
        mBuilder.setCategory(NotificationCompat.CATEGORY_MESSAGE)
        // The inbox style carries only the title as summary text; no lines are added.
        mBuilder.setStyle(NotificationCompat.InboxStyle().setSummaryText(title))
        mBuilder.setLights(AndroidUtils.getColorResource(R.color.color_ligth), 1000, 1000)
        mBuilder.priority = NotificationCompat.PRIORITY_MAX
        mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        val dismissIntent = Intent(MainApplication.getInstance()!!, AppNotificationReceiver::class.java)
        dismissIntent.putExtra("lastTs", lastTs)
        val dismiss: PendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getBroadcast(
                MainApplication.getInstance(),
                1,
                dismissIntent,
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        } else {
            PendingIntent.getBroadcast(
                MainApplication.getInstance(),
                1,
                dismissIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        }
        mBuilder.setDeleteIntent(dismiss)
        // Same sound and vibration rules as in notifyAppSingle: sound only in normal ringer mode
        // when the AudioManager is available, and a vibration pattern from the vibrate preference.
        if (chatAlert) {
            if (audioManager != null) {
                try {
                    val ringerMode = audioManager?.ringerMode
                    if (ringerMode != null && AudioManager.RINGER_MODE_NORMAL == ringerMode) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            mBuilder.setSound(Uri.parse(chatSound))
                        } else {
                            mBuilder.setSound(Uri.parse(chatSound), AudioManager.STREAM_NOTIFICATION)
                        }
                    } else ringerMode
                    if (chatVibrate) {
                        mBuilder.setVibrate(longArrayOf(0, 1000))
                    } else {
                        mBuilder.setVibrate(longArrayOf(0, 0))
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mBuilder.setSound(Uri.parse(chatSound))
                } else {
                    mBuilder.setSound(Uri.parse(chatSound), AudioManager.STREAM_NOTIFICATION)
                }
                if (chatVibrate) {
                    mBuilder.setVibrate(longArrayOf(0, 1000))
                }
            }
        }
        // The id is mapped before notify is called, so the mapping stays even if the post then
        // throws.
        if (nm.areNotificationsEnabled()) {
            try {
                // Mapping the chat to the summary id makes its next notifyAppSingle draw a fresh
                // random id instead of overwriting the summary.
                notificationsIds[channelId] = CHAT_NOTIFICATION_ID
                nm.notify(CHAT_NOTIFICATION_ID, mBuilder.build())
            } catch (e: Exception) {
                Logger.log("groupNotifications: ", e)
            }
        } else {
            Log.e(TAG, "notifyAppSingle: NOTIFICATIONS_DISABLED")
        }
    }

    companion object {

        @Volatile
        private var instance: AppNotificationManager? = null

        @JvmStatic
        fun getInstance(): AppNotificationManager {
            // Double-checked locking: the first check skips the lock once the instance exists. The
            // second check, inside the lock, stops two threads that both passed the first check
            // from each building an instance.
            if (instance == null) {
                synchronized(AppNotificationManager::class.java) {
                    // The constructor's init block runs here, so channel setup and the
                    // AudioManager lookup happen under the class lock on first use.
                    if (instance == null) instance = AppNotificationManager()
                }
            }
            return instance!!
        }
    }
}
