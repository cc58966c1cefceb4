/*
 * Builds the app-wide controller that starts UI theming, tracks whether any activity is visible,
 * decides when the app lock is due, wires the messaging, call, billing, passport and wallet kits
 * to their delegates, and turns batches of incoming messages into system notifications. The
 * companion keeps process-wide flags; `leftApp` and `appInBackground` feed the lock check and the
 * preview choice. Message batches pass through `notifyQueue`, which shows at most one batch per
 * 3000 ms window. `showNotify` then builds one conversation notification per channel on an IO
 * coroutine, plus one summary.
 */
package us.jalrelin.app

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.PowerManager
import android.util.Log

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.graphics.drawable.IconCompat
import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide

import io.reactivex.rxjava3.plugins.RxJavaPlugins

import java.io.File
import java.util.ArrayList
import java.util.HashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import nexus.appui.AppUIController
import nexus.appui.utils.AppPermissionUtils
import nexus.billing.getBillingKit
import nexus.call.getCallKit
import nexus.call.helpers.CallType
import nexus.call.ui.dialpad.DialPadActivity
import nexus.chat.getChatKit
import nexus.chat.models.ChannelObject
import nexus.chat.models.MessageObject
import nexus.chatui.ChatPlanRoute
import nexus.chatui.ChatUiController
import nexus.core.NCPCore
import nexus.core.controllers.AccountController
import nexus.core.controllers.getAccount
import nexus.core.controllers.requestGetProfileTask
import nexus.core.methods.publicmethods.PublicCall
import nexus.core.models.AccountObject
import nexus.passport.getPassportKit
import nexus.wallet.getWalletKit
import nexus.wallet.ui.dialogs.TopUpDialog

import us.jalrelin.app.app.AppDispatchQueue
import us.jalrelin.app.app.AppForeground
import us.jalrelin.app.app.AppNotificationManager
import us.jalrelin.app.app.ShortcutManager
import us.jalrelin.app.ui.MainActivity
import us.jalrelin.app.utils.AndroidUtils
import us.jalrelin.app.utils.AppUtils
import us.jalrelin.app.utils.ImageUtils

/**
 * Built once for the application. The constructor stores itself in `instance`, sets UI density and
 * theme, starts startup loading in the background, registers lifecycle callbacks, reads screen
 * state and installs the RxJava error handler. `accountSwitched` must run after a session exists,
 * because it wires delegates on `NCPCore.getInstance()`.
 */
class MainController(context: Application) {
    companion object {
        private const val TAG = "MainController"

        /**
         * Assigned in the constructor, so reading it before the controller is built throws an
         * uninitialized-property error.
         */
        lateinit var instance: MainController

        @Volatile
        var isScreenOn: Boolean = false
        @JvmStatic
        var localChanged: Boolean = false
        @JvmStatic
        var reCreate: Boolean = false
        @JvmField
        @Volatile
        var stageQueue: AppDispatchQueue = AppDispatchQueue("stageQueue")
        /**
         * Starts true, so with lock mode "at_once" a freshly started process counts as having left
         * the app. `onActivityStopped` sets it back to true whenever the last visible activity
         * stops.
         */
        @JvmStatic
        var leftApp: Boolean = true

        /**
         * Read by `showNotify` to choose between the in-app preview setting and the background
         * preview settings.
         */
        @JvmStatic
        var appInBackground: Boolean = true

        /**
         * Uses the external cache only when the storage state is unknown or starts with
         * `MEDIA_MOUNTED`, which also matches the read-only mounted state. Otherwise, or when that
         * returns null or throws, it falls back to the internal cache directory.
         */
        @JvmStatic
        val appCacheDir: File
            get() {
                var state: String? = null
                try {
                    state = Environment.getExternalStorageState()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                if (state == null || state.startsWith(Environment.MEDIA_MOUNTED)) {
                    try {
                        val file = MainApplication.instance.externalCacheDir
                        if (file != null) {
                            return file
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                try {
                    val file = MainApplication.instance.cacheDir
                    if (file != null) {
                        return file
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return File("")
            }

        @JvmStatic
        val filesDirFixed: File
            get() {
                // Asks for `filesDir` up to 10 times (attempts 0 to 9), returning on the first
                // non-null result.
                for (attempt in 0..9) {
                    val filesDir = MainApplication.instance.filesDir
                    if (filesDir != null) {
                        return filesDir
                    }
                }
                // Builds `<dataDir>/files` by hand and creates it with `mkdirs`, so callers get an
                // existing directory even when `filesDir` kept returning null.
                try {
                    val info: ApplicationInfo = MainApplication.instance.applicationInfo
                    val path = File(info.dataDir, "files")
                    path.mkdirs()
                    return path
                } catch (e: Exception) {
                    Log.e(TAG, "getFilesDirFixed: ", e)
                }
                return File("/data/data/us.jalrelin.tamos/files")
            }

        @JvmStatic
        val isLockEnabled: Boolean
            get() {
                return Prefs.getBoolPref("pref_use_pass", false)
            }

        @JvmStatic
        val isLockTime: Boolean
            get() {
                // True only when the stored lock type equals "app_wallet", which is also the
                // default when nothing is stored.
                val lockType = Prefs.getStringPref("pref_lock_type", "app_wallet") == "app_wallet"

                return if (lockType && isLockEnabled) {

                    // Each timed option becomes seconds and then milliseconds. For example, "5min"
                    // gives 300 s, so the lock is due once more than 300000 ms have passed since
                    // `pref_auto_lock_time`. An unknown value leaves the delay at 0, so any
                    // elapsed time locks. A stored time of 0 always locks.
                    val autoLock: String? = Prefs.getStringPref("pref_auto_lock", "at_once")

                    var timeOutDelay = 0
                    when (autoLock) {
                        "at_once" -> {
                            // In "at_once" mode the stored time is ignored; the lock is due
                            // exactly when the app has been left.
                            return leftApp
                        }

                        "1min" -> {
                            timeOutDelay = 60
                        }

                        "5min" -> {
                            timeOutDelay = 60 * 5
                        }

                        "1hour" -> {
                            timeOutDelay = 60 * 60
                        }

                        "5hour" -> {
                            timeOutDelay = 60 * 60 * 5
                        }

                        "disable" -> {
                            return false
                        }
                    }
                    val timeOut = timeOutDelay * 1000L
                    val time = Prefs.getLongPref("pref_auto_lock_time", 0L)

                    return System.currentTimeMillis() - time > timeOut
                } else {
                    false
                }
            }

    }

    private val listener: AppForeground.Listener = AppForegroundListener()

    /**
     * Counts activities between onStart and onStop. Moving 0 to 1 means foreground, and 1 to 0
     * means background.
     */
    private var activityReferences = 0
    private var isActivityChangingConfigurations = false

    init {
        instance = this
        // Set before `AppUIController.initialize` so any size conversions during UI setup use the
        // real screen density.
        AndroidUtils.density = context.resources.displayMetrics.density

        val currApp = Constants.currentApplication
        AppUIController.initialize(
            MainApplication.instance,
            Prefs.getTheme(),
            AppUtils.getFont(),
            currApp.mainColor, currApp.mainColorDark,
            AppUIDelegateImpl()
        )

        // Not awaited: construction finishes while display size and notification setup are still
        // loading on the IO pool.
        CoroutineScope(Dispatchers.IO).launch {
            loadStartupData()
        }

        context.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

            }

            override fun onActivityStarted(activity: Activity) {
                // A first start right after a rotation is not logged as foreground, because the
                // stopped activity was only changing configuration.
                activityReferences++
                if (activityReferences == 1 && !isActivityChangingConfigurations) {
                    Log.d(TAG, "onActivityStarted: FOREGROUND")
                }
            }

            override fun onActivityResumed(activity: Activity) {
            }

            override fun onActivityPaused(activity: Activity) {
            }

            override fun onActivityStopped(activity: Activity) {
                // Recorded before the decrement, so a stop caused by rotation or a theme change is
                // not treated as leaving the app.
                isActivityChangingConfigurations = activity.isChangingConfigurations
                activityReferences--
                if (activityReferences == 0 && !isActivityChangingConfigurations) {
                    if (isLockEnabled) {
                        val autoLock: String? = Prefs.getStringPref("pref_auto_lock", "at_once")

                        // Only "at_once" marks the app as left. Timed modes keep their stored
                        // time, so their countdown is unaffected by this stop.
                        if ("at_once" == autoLock) {
                            leftApp = true
                            Prefs.setLongPref("pref_auto_lock_time", 0L)
                        }
                    }
                    Log.d(TAG, "onActivityStopped: BACKGROUND")
                }
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            }

            override fun onActivityDestroyed(activity: Activity) {
            }
        })


        try {
            val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            // Failures are ignored, so `isScreenOn` keeps its default of false.
            isScreenOn = pm.isInteractive
        } catch (ignored: Exception) {

        }

        AppForeground.init(context).addListener(listener)
        // Routes RxJava errors that no subscriber receives to `RxErrorHandler` instead of the
        // default handler.
        RxJavaPlugins.setErrorHandler(RxErrorHandler)
    }

    /**
     * Reinitializes chat UI at once, then waits 500 ms on the UI thread before binding network,
     * call, billing, passport, wallet and chat delegates and subscribing to session,
     * account-deletion and push-token events.
     */
    fun accountSwitched() {
        ChatUiController.initialize(
            MainApplication.instance,
            ChatUiDelegateImpl(this)
        )

        MainApplication.runOnUIThread({
            NCPCore.getInstance().network
                .setDelegate(NetworkDelegateImpl())

            getCallKit(NCPCore.getInstance()).callManager
                .setCallDelegate(MainApplication.instance, CallKitDelegateImpl(this))

            getBillingKit(NCPCore.getInstance()).controller
                .setDelegate(BillingDelegateImpl(this))

            getPassportKit(NCPCore.getInstance()).controller
                .delegate = PassportDelegateImpl()

            getWalletKit(NCPCore.getInstance()).controller
                .delegate = WalletDelegateImpl()

            // Shortcut updates for deleted channels are subscribed only on Android 10 (Q) and
            // later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                getChatKit(NCPCore.getInstance()).channelUpdates
                    .filter(DeleteChannelPredicate)
                    .subscribe(ShortcutUpdateConsumer, ChannelUpdateErrorConsumer
                    )
            }
            getChatKit(NCPCore.getInstance())
                .delegate = ChatDelegateImpl(this)

            NCPCore.getInstance().sessionUnauthorizedEvent
                .subscribe(SessionUnauthorizedHandler(this), SessionUnauthorizedErrorHandler)

            NCPCore.getInstance().accountDeletedEvent
                .subscribe(AccountDeletedHandler(this), AccountDeletedErrorHandler)

            NCPCore.getInstance()
                .syncPushTokenEvent = SyncPushTokenProvider
        }, 500)
    }

    /**
     * PSDN calls that have a number open the dial pad and need no microphone permission. Other
     * calls need record-audio permission (checked with request code 55) unless `ignorePermission`
     * is set. A peer-to-peer call throws if `account` is null. A conference call uses `channelId`,
     * and any other type does nothing.
     */
    fun newCall(
        context: Activity,
        type: PublicCall.CallType,
        video: Boolean,
        account: AccountObject?,
        number: String?,
        channelId: String?,
        ignorePermission: Boolean = false,
        planRoute: ChatPlanRoute?
    ) {
        if (type == PublicCall.CallType.peer2PSDN && number != null) {
            DialPadActivity.getInstance(
                context,
                "ACTION_OPEN_NUMBER",
                number
            )
        } else if (AppPermissionUtils.checkRecordAudioPermission(
                context,
                55
            ) || ignorePermission
        ) {
            val callType: CallType = when (type) {
                PublicCall.CallType.peer2peer -> {
                    CallType.Peer2Peer(account!!, video)
                }

                (PublicCall.CallType.conference) -> {
                    CallType.Conference(channelId = channelId, displayName = null)
                }

                else -> return
            }

            // Started on a new IO scope that is not tied to the activity, so the call starts even
            // if the caller finishes first.
            CoroutineScope(Dispatchers.IO).launch {
                startCall(callType)
            }
        }
    }

    /**
     * Fills the display size and creates the notification channels before the first screen needs
     * them.
     */
    private suspend fun loadStartupData() {
        ImageUtils.checkDisplaySize(MainApplication.instance, null)
        AppNotificationManager.getInstance()
    }

    private suspend fun startCall(callType: CallType) {
        getCallKit(NCPCore.getInstance()).callManager.startCall(callType)
    }

    fun openTopUp(activity: Activity, profileSourceId: String?) {
        TopUpDialog.getInstance(activity)
            .show(profileSourceId)
    }

    /**
     * Rechecks the display size before letting the UI layer react. Any exception is logged and not
     * rethrown.
     */
    fun onConfigurationChanged(newConfig: Configuration) {
        try {
            ImageUtils.checkDisplaySize(MainApplication.instance, newConfig)
            AppUIController.onConfigurationChanged(newConfig)
        } catch (e: Exception) {
            Log.e(TAG, "onConfigurationChanged: ", )
        }
    }

    /**
     * Clears shortcuts and notification 0, logs the chat UI out, and wipes all preferences. When
     * an activity is given, it then opens `MainActivity` in a fresh task, discarding the old back
     * stack.
     */
    fun logout(activity: Activity?) {
        ShortcutManager.removeAllShortcuts(MainApplication.instance)
        AppNotificationManager.getInstance()
            .cancelNotification(0, true)

        ChatUiController.logout()
        Prefs.resetAll()
        if (activity != null) {
            val intent = Intent(activity, MainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            activity.startActivity(intent)
        }
    }

    /**
     * Adds the fragment on top of the container instead of replacing it. The null-named back-stack
     * entry lets Back pop it.
     */
    fun pushFragment(
        activity: AppCompatActivity,
        containerId: Int,
        fragment: Fragment,
        tag: String
    ) {
        activity.supportFragmentManager
            .beginTransaction()
            .setReorderingAllowed(true)
            .add(containerId, fragment, tag)
            .addToBackStack(null)
            .commit()
    }


/////////////////////////////////////////////////////////////
// Notifications

    @Volatile
    private var lastNotifyTime: Long = 0

    /**
     * True while a `showNotify` coroutine runs; a new batch arriving meanwhile is queued even
     * after 3000 ms.
     */
    @Volatile
    private var notifyInProgress = false

    /**
     * Holds the latest batch waiting for the delayed show. Non-null means a delayed show is
     * already scheduled.
     */
    @Volatile
    private var queuedChannels: HashMap<ChannelObject, ArrayList<MessageObject>>? = null

    /**
     * Example: a batch at t=0 shows at once. A batch at t=1000 is stored and a show is scheduled
     * for t=4000. A batch at t=2000 replaces the stored map without scheduling again, so t=4000
     * shows only the t=2000 map.
     */
    fun notifyQueue(channels: HashMap<ChannelObject, ArrayList<MessageObject>>) {
        if (System.currentTimeMillis() - lastNotifyTime > 3000 && !notifyInProgress) {
            queuedChannels = null
            showNotify(channels)
            return
        }
        // Otherwise one delayed show is scheduled 3000 ms later; it shows the map of the latest
        // call made before it runs.
        if (queuedChannels == null) {
            // The runnable reads `queuedChannels` when it runs, not when it was scheduled. If an
            // immediate show cleared it, nothing happens.
            MainApplication.runOnUIThread({
                queuedChannels?.let {
                    queuedChannels = null
                    showNotify(it)
                }
            }, 3000)
        }
        queuedChannels = channels
    }

    private fun showNotify(channels: HashMap<ChannelObject, ArrayList<MessageObject>>) {
        lastNotifyTime = System.currentTimeMillis()
        notifyInProgress = true
        CoroutineScope(Dispatchers.IO).launch {

            /* new message details */
            var unreadMessagesCount = 0
            var avatar: String? = null
            var title: String? = null
            var text: String? = null
            var icon: Bitmap? = null
            var ts: Long = 0

            /* open chat details */
            val openChatId =
                AppNotificationManager.getInstance().openChannelId
            // Notification 0 is cancelled before the per-channel notifications are rebuilt.
            AppNotificationManager.getInstance()
                .cancelNotification(0, true)

            // The chat currently open on screen gets no notification. A channel with no messages
            // left after filtering is skipped too.
            for (message in channels) {
                val channel = message.key

                if (channel.channelId == openChatId) continue

                // Messages whose `announce` is "silenced" are dropped. They add nothing to the
                // count or the notification.
                val notSeen = message.value.filter {
                    it.announce != "silenced"
                }

                if (notSeen.isEmpty()) {
                    Log.d(TAG, "showNotify: new message list is empty")
                    continue
                }

                if (channel.isDirectMessage) {
                    // The owner may still be the nameless stand-in kept while its profile is on
                    // the way: the profile is asked for first, so the notification names the sender.
                    var owner = channel.owner
                    if (owner?.displayName == null) channel.ownerId?.let { id ->
                        getAccount(NCPCore.getInstance()).requestGetProfileTask(arrayOf(id))
                        NCPCore.getInstance().database.run { owner = AccountObject.findBy(this, id) }
                    }
                    title = owner?.displayName
                    avatar = owner?.localThumbUrl

                    if (title.isNullOrEmpty()) {
                        title = MainApplication.instance.getString(R.string.user)
                    }
                } else {
                    // An untitled group or broadcast gets the generic "channel" or "group" string.
                    // When there is no thumbnail, the channel's file URL is used as the avatar.
                    title = channel.title
                    avatar = channel.localThumbUrl

                    if (title.isNullOrEmpty()) {
                        title =
                            MainApplication.instance.getString(if (channel.isBroadcast) R.string.channel else R.string.group)
                    }

                    if (avatar == null) {
                        avatar = channel.localFileUrl
                    }
                }

                val style = NotificationCompat.MessagingStyle(
                    Person.Builder()
                        .setIcon(
                            IconCompat.createWithBitmap(
                                ImageUtils.getAvatar(
                                    avatar,
                                    title
                                )
                            )
                        )
                        .setName(title)
                        .build()
                )
                // `maxId` restarts for each channel, but `ts` is declared outside the loop. It
                // therefore carries the newest timestamp seen across all channels handled so far.
                var maxId: Long = 0
                val chatMessages = StringBuilder()
                var previewMessage =
                    Prefs.getBoolPref("pref_chat_preview", true)

                // In the background, groups use the group preview setting and broadcasts the
                // channel one, while direct chats keep the general one. In the foreground, only
                // the in-app preview setting counts.
                if (appInBackground) {
                    if (channel.isGroup) {
                        previewMessage =
                            Prefs.getBoolPref("pref_group_chat_preview", true)
                    } else if (channel.isBroadcast) {
                        previewMessage =
                            Prefs.getBoolPref("pref_chan_chat_preview", true)
                    }
                } else {
                    previewMessage =
                        Prefs.getBoolPref("pref_in_app_preview", true)
                }

                // Only the newest 10 messages are added to the conversation style. The count below
                // still uses every unfiltered message.
                for (msg in notSeen.takeLast(10)) {
                    maxId = maxOf(maxId, msg.messageId)
                    ts = maxOf(ts, msg.createdAt)
                    val userBuilder = Person.Builder()
                        .setImportant(true)

                    // With previews off, each message shows the generic "new message" text instead
                    // of its content.
                    text = if (previewMessage) msg.fullText
                    else MainApplication.instance.getString(R.string.new_message)

                    if (channel.isDirectMessage) {
                        userBuilder.setIcon(
                            IconCompat.createWithBitmap(
                                ImageUtils.getAvatar(
                                    avatar,
                                    title
                                )
                            )
                        )

                        style.setGroupConversation(false)
                    } else {
                        // In group conversations, each message gets its author's name and avatar.
                        // An author not found synchronously is shown with a null name and a
                        // generated avatar.
                        val account: AccountController =
                            getAccount(NCPCore.getInstance())
                       val author =
                            account.getAccountByIdSync(msg.ownerId)

                        var postTitle: String? = null
                        var postPhoto: String? = null;
                        if (author != null) {
                            postTitle = author.displayName
                            postPhoto = author.localThumbUrl
                        }

                        userBuilder.setName(postTitle)
                        userBuilder.setIcon(
                            IconCompat.createWithBitmap(
                                ImageUtils.getAvatar(
                                    postPhoto,
                                    postTitle
                                )
                            )
                        )

                        style.setGroupConversation(true)
                    }

                    val message = NotificationCompat.MessagingStyle.Message(
                        text,
                        msg.createdAt,
                        userBuilder.build()
                    )

                    if (msg.isMedia()) {
                        if (msg.localThumbUrl != null) {
                            // get() blocks until the thumbnail file is downloaded, so this must
                            // stay off the main thread. A thumbnail not on disk yet fails it; the
                            // message is then notified without its picture.
                            val file = runCatching {
                                Glide.with(MainApplication.instance)
                                    .downloadOnly()
                                    .load(msg.localThumbUrl)
                                    .submit()
                                    .get()
                            }.getOrNull()

                            // Attaches the thumbnail as an image so the messaging style can show
                            // it inline. Without a file, the message keeps text only.
                            if (file != null) message.setData(
                                "image/",
                                AndroidUtils.getFileUri(
                                    file
                                )
                            )
                        }
                    }

                    style.addMessage(message)
                }

                style.conversationTitle = title
                // Example: 15 unfiltered messages show 10 lines but add 15 to the count that the
                // summary uses.
                unreadMessagesCount += notSeen.size

                icon = ImageUtils.getAvatar(avatar, title);
                // Posting is switched to the main thread. Building the style, including the
                // blocking thumbnail download, stays on IO.
                withContext(Dispatchers.Main) {
                    AppNotificationManager.getInstance().notifyAppSingle(
                        channel, maxId, ts, notSeen.size, title, chatMessages.toString(), style, ts, icon
                    )
                }
            }

            // The summary takes the first key of a HashMap, and HashMap iteration order is not
            // defined. The channel it is tied to is therefore any one of the batch.
            val values = channels.keys.firstOrNull()

            // No summary is shown when that channel is the open chat, has no messages, or when
            // every channel was skipped or filtered out.
            if (values != null && values.channelId != openChatId
                && channels[values] != null && channels[values]!!.isNotEmpty() && unreadMessagesCount > 0
            ) {
                // Example: 7 messages from 2 chats fill the format with the quantity strings for 7
                // messages and 2 chats. `channels.size` counts every channel in the batch,
                // including skipped ones.
                text = String.format(
                    AndroidUtils.getStringResource(R.string.notification_messages_text),
                    MainApplication.instance.resources.getQuantityString(
                        R.plurals.notification_messages,
                        unreadMessagesCount,
                        unreadMessagesCount
                    ),
                    MainApplication.instance.resources.getQuantityString(
                        R.plurals.notification_from_chats,
                        channels.size,
                        channels.size
                    )
                )

                // Uses the channel id, or the object id when the channel id is null, as the group
                // key for the summary.
                withContext(Dispatchers.Main) {
                    AppNotificationManager.getInstance().groupNotifications(
                        values.channelId ?: values.id, values.channelType, unreadMessagesCount, text, ts
                    )
                }
            }

            // Cleared once every channel and the summary have been handled, or the build fails.
            notifyInProgress = false;
        }.invokeOnCompletion { notifyInProgress = false }

    }

}
