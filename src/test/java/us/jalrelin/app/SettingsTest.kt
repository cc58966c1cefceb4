package us.jalrelin.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.AbsListView
import android.widget.TextView
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.UUID
import nexus.appui.Theme
import nexus.appui.Themes
import nexus.chatui.chatBackgroundColor
import nexus.chatui.messagelist.MessageListFragment
import nexus.chatui.msgTextSize
import nexus.core.NCPCore
import nexus.core.util.FieldKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers
import stubserver.Session
import stubserver.notification
import stubserver.obj
import stubserver.profileJson
import stubserver.s
import us.jalrelin.app.app.AppFcmMessagingService
import us.jalrelin.app.ui.MainActivity
import us.jalrelin.app.ui.lock.LockActivity
import us.jalrelin.app.ui.login.StartScreenFragment
import us.jalrelin.app.ui.profile.ProfileFragment

/** A5 and the settings jobs (A14-A26), each from a signed-in user on the main screen. */
class SettingsTest : AppTest() {
    /** Signs a new account in; returns the activity on the main screen, once its socket is up, and the account id. */
    private fun signIn(phone: String): Pair<MainActivity, String> {
        val activity = signedIn(phone)
        val id = server.accountId(phone)!!
        waitFor("the socket") { server.online(id) }
        return activity to id
    }

    /** The MainActivity the app started after a logout, brought up as Android would. */
    private fun restarted(old: MainActivity): MainActivity {
        var next: Intent? = null
        waitFor("the restart") { shadowOf(old).nextStartedActivity?.also { next = it } != null }
        return Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
    }

    private fun assertLoggedOutWith(old: MainActivity, title: Int) {
        waitFor("the logout") { NCPCore.getInstance().currentAccount == null }
        val again = restarted(old)
        assertTrue(again.fragments().any { it is StartScreenFragment })
        waitFor("the reason") { again.withText(again.getString(title)) != null }
    }

    @Test
    fun sessionEndedByTheServerLogsOut() {
        val (activity, id) = signIn("+12025550171")
        server.terminateSession(server.sessionIds(id).single())
        assertLoggedOutWith(activity, R.string.auth_expired)
    }

    @Test
    fun deletedAccountLogsOut() {
        val (activity, id) = signIn("+12025550172")
        server.deleteAccount(id)
        assertLoggedOutWith(activity, R.string.info)
        assertEquals(null, server.accountId("+12025550172"))
    }

    @Test
    fun suspendedSessionTellsTheUser() {
        val (activity, id) = signIn("+12025550173")
        server.suspendSession(server.sessionIds(id).single())
        waitFor("the suspension") { activity.withText(activity.getString(R.string.session_suspended)) != null }
        activity.click(activity.getString(R.string.exit))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun privacyRuleIsSetOnTheServer() {
        val (activity, id) = signIn("+12025550174")
        activity.tap(activity.getString(R.string.confidentiality))
        val confident = follow(activity)
        confident.tap(confident.getString(R.string.last_seen_online))
        val privacy = follow(confident)
        privacy.tap(privacy.getString(R.string.nobody))
        waitFor("the rule on the server") { server.accounts[id]?.privacy?.get("status")?.visibility == "NOBODY" }
    }

    @Test
    fun languageIsSentToTheSession() {
        val (activity, id) = signIn("+12025550176")
        activity.tap(activity.getString(R.string.lang))
        activity.tap(activity.getString(R.string.lang_ru))
        waitFor("the language on the server") { server.sessions[server.sessionIds(id).single()]?.lang == "ru" }
    }

    @Test
    fun autoDeleteIsSetOnTheServer() {
        val (activity, id) = signIn("+12025550800")
        waitFor("the account settings") { NCPCore.getInstance().currentAccount?.config?.supportAccountId != null }
        activity.tap(activity.getString(R.string.confidentiality))
        val confident = follow(activity)
        waitFor("the current period") { confident.withText("6 " + confident.getString(R.string.month)) != null }
        confident.tap(confident.getString(R.string.if_away))
        confident.pick("1 " + confident.getString(R.string.year))
        confident.click(confident.getString(R.string.ok))
        waitFor("the period on the server") { server.accounts[id]?.autoDeleteDays == 365 }
        waitFor("the period on screen") { confident.withText("1 " + confident.getString(R.string.year)) != null }
    }

    @Test
    fun appearanceIsKept() {
        val (activity, _) = signIn("+12025550802")
        activity.tap(activity.getString(R.string.appearance))
        val appearance = follow(activity)
        appearance.tap(appearance.getString(R.string.fill_color))
        val colors = follow(appearance)
        waitFor("the colours") { colors.shown().any { it is us.jalrelin.app.ui.widgets.rows.RowColorItem } }
        colors.shown().first { it is us.jalrelin.app.ui.widgets.rows.RowColorItem }.performClick()
        returnResult(colors, appearance)
        assertEquals(0xFFFF7700.toInt(), NCPCore.getInstance().currentAccount!!.getIntPref(FieldKey.chatBackgroundColor, 0))
        // the message text size, dragged to the largest
        val seek = appearance.shown().filterIsInstance<android.widget.SeekBar>().single()
        val y = seek.height / 2f
        fun touch(action: Int, x: Float) = seek.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, x, y, 0))
        touch(android.view.MotionEvent.ACTION_DOWN, 1f)
        touch(android.view.MotionEvent.ACTION_MOVE, seek.width / 2f)
        touch(android.view.MotionEvent.ACTION_MOVE, seek.width - 1f)
        touch(android.view.MotionEvent.ACTION_UP, seek.width - 1f)
        assertEquals(26, NCPCore.getInstance().currentAccount!!.getIntPref(FieldKey.msgTextSize, 16))
        appearance.tap(appearance.getString(nexus.appui.R.string.dark))
        assertEquals(Themes.Dark, Prefs.getTheme())
        assertEquals(Themes.Dark, Theme.currentTheme())
        assertTrue(MainController.reCreate)
    }

    @Test
    fun dataAndCallSettingsAreKept() {
        val (activity, _) = signIn("+12025550803")
        val account = NCPCore.getInstance().currentAccount!!
        activity.tap(activity.getString(R.string.data_storage))
        val data = follow(activity)
        data.tap(data.getString(R.string.save_to_gallery_text))
        assertTrue(account.getBoolPref(FieldKey.saveMediaToGallery, false))
        data.tap(data.getString(R.string.document))
        data.pick(data.getString(R.string.auto_download_wifi))
        data.click(data.getString(R.string.ok))
        assertTrue(account.getBoolPref(FieldKey.autoDownFileWiFi, false))
        waitFor("the download rule on screen") { data.withText(data.getString(R.string.auto_download_wifi)) != null }
        data.tap(data.getString(R.string.reset_auto_download))
        assertTrue(!account.getBoolPref(FieldKey.autoDownFileWiFi, true))
        activity.tap(activity.getString(R.string.call_settings))
        val calls = follow(activity)
        calls.tap(calls.getString(R.string.format_number))
        assertTrue(account.getBoolPref(FieldKey.formatNumber, false))
    }

    @Test
    fun profileHubRefreshesAndInvites() {
        val (activity, id) = signIn("+12025550804")
        synchronized(server.lock) { server.accounts[id]!!.firstName = "Renamed" }
        // the pull on the profile reaches the screen as its refresh listener
        (activity.fragments().first { it is ProfileFragment } as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitFor("the name from the server") { activity.withText("Renamed") != null }
        activity.tap(activity.getString(R.string.invite_friends))
        val chooser = generateSequence { shadowOf(activity).nextStartedActivity }.first { it.action == Intent.ACTION_CHOOSER }
        val invite = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, invite.action)
        assertTrue(invite.getStringExtra(Intent.EXTRA_TEXT)!!.isNotEmpty())
        waitFor("the invitation on the server") {
            synchronized(server.lock) {
                val device = server.sessions[server.sessionIds(id).single()]!!.deviceId
                server.exported.any { it.s("deviceID") == device && it.getAsJsonObject("event")?.s("name") == "InviteFriend" }
            }
        }
    }

    @Test
    fun profileHubOpensSavedMessagesAndSupport() {
        val (activity, _) = signIn("+12025550805")
        activity.tap(activity.getString(R.string.saved_messages))
        waitFor("the saved messages chat") { activity.fragments().any { it is MessageListFragment } }
        activity.onBackPressedDispatcher.onBackPressed()
        waitFor("the profile") { activity.fragments().none { it is MessageListFragment } }
        waitFor("the account settings") { NCPCore.getInstance().currentAccount?.config?.supportAccountId != null }
        activity.tap(activity.getString(R.string.help))
        waitFor("the support chat") { activity.fragments().any { it is MessageListFragment } && activity.withText("Support") != null }
    }

    @Test
    fun pushTokenIsSentAndPushesAreHandled() {
        val (activity, id) = signIn("+12025550806")
        val token = FirebaseMessaging.getInstance().token.result
        val session = server.sessionIds(id).single()
        waitFor("the push token on the server") { server.sessions[session]?.pushToken == token }
        assertEquals(3, server.sessions[session]?.pushTokenType)
        val push = synchronized(server.lock) {
            server.accounts[id]!!.firstName = "Pushed"
            notification("account.set.profile.notification", server.profileJson(server.accounts[id]!!, id))
        }
        Robolectric.buildService(AppFcmMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage(mapOf("message" to push)))
        waitFor("the pushed name") { activity.withText("Pushed") != null }
        // a token Firebase renews goes to the session too
        Robolectric.buildService(AppFcmMessagingService::class.java).create().get().onNewToken("renewed-token")
        waitFor("the renewed token on the server") { server.sessions[session]?.pushToken == "renewed-token" }
    }

    @Test
    fun pushForAnotherSessionIsReportedAsWrongDevice() {
        val (_, id) = signIn("+12025550818")
        val other = synchronized(server.lock) { server.newSession(server.accounts[id]!!) { null }.also { it.pushToken = "other-device" } }
        val wakeup = obj("method" to "wakeup", "params" to JsonObject(), "metadata" to obj("accountID" to id, "sessionID" to other.id)).toString()
        Robolectric.buildService(AppFcmMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage(mapOf("message" to wakeup)))
        waitFor("the other session's pushes to stop") { synchronized(server.lock) { other.pushToken == null } }
    }

    @Test
    fun locationIsReportedToTheSession() {
        // a device with its location on, and the app allowed to read it
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val manager = app.getSystemService(LocationManager::class.java)!!
        shadowOf(manager).setLocationEnabled(true)
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val (_, id) = signIn("+12025550807")
        manager.allProviders.forEach { provider ->
            shadowOf(manager).simulateLocation(Location(provider).apply { latitude = 38.8977; longitude = -77.0365; time = System.currentTimeMillis() })
        }
        waitFor("the location on the server") { server.sessions[server.sessionIds(id).single()]?.geo == (-77.0365 to 38.8977) }
    }

    @Test
    fun passcodeLockTrustsTheDeviceAndLocksOnReturn() {
        val phone = "+12025550808"
        val (activity, id) = signIn(phone)
        activity.tap(activity.getString(R.string.confidentiality))
        val confident = follow(activity)
        confident.tap(confident.getString(R.string.passcode_lock))
        val intro = follow(confident)
        intro.click(intro.getString(R.string.use_code))
        val edit = follow(intro)
        repeat(2) {
            "2580".forEach { d -> edit.click(d.toString()) }
            shadowOf(edit).clickMenuItem(55)
        }
        val trust = follow(edit)
        waitFor("a code for the device") { synchronized(server.lock) { server.codes.values.any { it.accountId == id } } }
        val code = synchronized(server.lock) { server.codes.values.single { it.accountId == id }.code }
        // a mistyped code is refused and may be typed again
        trust.field(trust.getString(R.string.code)).setText("%04d".format((code.toInt() + 1) % 10000))
        shadowOf(trust).clickMenuItem(101)
        waitFor("the refusal") { trust.withText(trust.getString(R.string.error_confirm_code)) != null }
        trust.click(trust.getString(R.string.ok))
        trust.field(trust.getString(R.string.code)).setText(code)
        shadowOf(trust).clickMenuItem(101)
        waitFor("the trusted session") { server.sessions[server.sessionIds(id).single()]?.trusted == true }
        waitFor("the lock on") { MainController.isLockEnabled }
        // the user leaves the app and comes back to it
        listOf(trust, edit, intro, confident).forEach { it.controller().pause().stop().destroy() }
        activity.controller().pause().stop()
        activity.controller().restart().start().resume()
        val lock = follow(activity)
        assertTrue(lock is LockActivity)
        "1111".forEach { d -> lock.click(d.toString()) }
        assertTrue(!lock.isFinishing)
        "2580".forEach { d -> lock.click(d.toString()) }
        waitFor("the unlock") { lock.isFinishing }
        assertTrue(shadowOf(lock).resultIntent.getBooleanExtra("result", false))
    }

    @Test
    fun chatNotificationIsRepliedToAndMarkedRead() {
        val bob = Party("+12025550810", "Bob")
        val (activity, id) = signIn("+12025550809")
        // message texts stay out of notifications shown while the app is open
        activity.tap(activity.getString(R.string.notifications))
        val settings = follow(activity)
        val preview = settings.shown().filterIsInstance<TextView>().last { it.text == settings.getString(R.string.message_preview) }
        (preview.parent.parent as View).performClick()
        assertTrue(!Prefs.getBoolPref("pref_in_app_preview", true))
        val channelId = bob.ask("channel.create", obj("channelType" to "DM", "recipients" to listOf(id), "visibility" to "private")).s("id")!!
        bob.write(channelId, "Are you there?")
        val messageId = bob.messages(channelId).first { it.s("body") == "Are you there?" }.s("id")!!
        val manager = shadowOf(activity.getSystemService(android.app.NotificationManager::class.java))
        fun fromBob() = manager.allNotifications.firstOrNull {
            NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(it)?.conversationTitle?.toString() == "Bob"
        }
        waitFor("the notification") { fromBob() != null }
        val notification = fromBob()!!
        assertEquals(activity.getString(R.string.new_message),
            NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notification)!!.messages.last().text.toString())
        val reply = NotificationCompat.getAction(notification, 0)!!
        val answer = Intent()
        RemoteInput.addResultsToIntent(reply.remoteInputs!!, answer, android.os.Bundle().apply { putCharSequence(reply.remoteInputs!![0].resultKey, "Yes, here") })
        reply.actionIntent!!.send(activity, 0, answer)
        waitFor("Bob to have the reply") { bob.messages(channelId).any { it.s("body") == "Yes, here" } }
        val read = (0 until NotificationCompat.getActionCount(notification)).map { NotificationCompat.getAction(notification, it)!! }
            .first { it.semanticAction == NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ }
        read.actionIntent!!.send()
        waitFor("the message read on the server") {
            bob.ask("message.get.status", obj("channelId" to channelId, "id" to messageId)).getAsJsonArray("accountIds")
                .any { it.asJsonObject.s("accountID") == id && it.asJsonObject.get("status").asInt == 3 }
        }
        // a tap on the notification opens its chat
        notification.contentIntent.send()
        val opened = Robolectric.buildActivity(MainActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        waitFor("the chat") { opened.fragments().any { it is MessageListFragment } && opened.withText("Are you there?") != null }
        // the open chat's messages are not notified
        activity.getSystemService(android.app.NotificationManager::class.java)!!.cancelAll()
        bob.write(channelId, "Still here?")
        waitFor("the new message in the chat") { opened.withText("Still here?") != null }
        assertEquals(null, fromBob())
    }

    @Test
    fun sharedTextGoesToTheChosenChat() {
        val bob = Party("+12025550812", "Bob")
        val (_, id) = signIn("+12025550811")
        val channelId = bob.ask("channel.create", obj("channelType" to "DM", "recipients" to listOf(id), "visibility" to "private")).s("id")!!
        bob.write(channelId, "Send me the link")
        val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://example.org/a")
        val main = Robolectric.buildActivity(MainActivity::class.java, share).setup().get()
        val picker = follow(main)
        picker.click("Bob")
        returnResult(picker, main)
        waitFor("Bob to have the shared text") { bob.messages(channelId).any { it.s("body") == "https://example.org/a" } }
        waitFor("the chat") { main.fragments().any { it is MessageListFragment } }
    }

    @Test
    fun launcherShortcutsOpenRecentChats() {
        val bob = Party("+12025550814", "Bob")
        val carol = Party("+12025550815", "Carol")
        val (activity, id) = signIn("+12025550813")
        val bobChat = bob.ask("channel.create", obj("channelType" to "DM", "recipients" to listOf(id), "visibility" to "private")).s("id")!!
        bob.write(bobChat, "Hi from Bob")
        val club = carol.ask("channel.create", obj("channelType" to "GROUP", "title" to "Club", "recipients" to listOf(id))).s("id")!!
        activity.click(activity.getString(R.string.tab_chats))
        waitFor("both chats") { activity.withText("Hi from Bob") != null && activity.withText("Club") != null }
        // a chat gone (Carol takes the user out of her group) renews the shortcuts
        carol.ask("channel.update", obj("id" to club, "recipientsRemove" to listOf(id)))
        val context = RuntimeEnvironment.getApplication()
        waitFor("Bob's shortcut") { ShortcutManagerCompat.getDynamicShortcuts(context).any { it.id == bobChat } }
        val shortcut = ShortcutManagerCompat.getDynamicShortcuts(context).single { it.id == bobChat }
        assertEquals("Bob", shortcut.shortLabel.toString())
        val opened = Robolectric.buildActivity(MainActivity::class.java, shortcut.intent).setup().get()
        waitFor("Bob's chat") { opened.fragments().any { it is MessageListFragment } && opened.withText("Hi from Bob") != null }
    }

    @Test
    fun debugScreenResyncsChats() {
        val bob = Party("+12025550817", "Bob")
        val (activity, id) = signIn("+12025550816")
        val channelId = bob.ask("channel.create", obj("channelType" to "DM", "recipients" to listOf(id), "visibility" to "private")).s("id")!!
        bob.write(channelId, "Before the resync")
        val version = activity.shown().filterIsInstance<TextView>().first { it.text.contains(" v2.1.0") }
        repeat(11) { version.performClick() }
        val debug = follow(activity)
        debug.tap(debug.getString(R.string.log_to_file))
        assertTrue(Prefs.getBoolPref(Prefs.KEY_LOG_TO_FILE, false))
        debug.tap(debug.getString(R.string.sync_chats))
        debug.click(debug.getString(R.string.ok))
        waitFor("the resync") { debug.withText(debug.getString(R.string.chat_sync_started)) != null }
        debug.click(debug.getString(R.string.ok))
        activity.click(activity.getString(R.string.tab_chats))
        waitFor("the chat after the resync") { activity.withText("Bob") != null }
    }

    /** The controller Robolectric drives this activity with, to take it through its lifecycle as Android would. */
    @Suppress("UNCHECKED_CAST")
    private fun Activity.controller(): ActivityController<Activity> = ReflectionHelpers.getField(shadowOf(this), "controller")

    /** Picks the row with this text in the list of the dialog on top. */
    private fun Activity.pick(text: String) {
        waitFor("'$text' in a list") { withText(text) != null }
        var v: View = withText(text)!!
        while (v.parent !is AbsListView) v = v.parent as View
        val list = v.parent as AbsListView
        val position = list.getPositionForView(v)
        list.performItemClick(v, position, list.getItemIdAtPosition(position))
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300))
    }

    /** Hands the result [child] finished with to the activity that started it, as the system does. */
    private fun returnResult(child: Activity, parent: Activity) {
        waitFor("the result") { child.isFinishing }
        shadowOf(parent).receiveResult(child.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300))
    }
}
