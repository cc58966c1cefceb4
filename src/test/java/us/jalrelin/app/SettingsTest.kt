/*
 * Checks, each from a freshly signed-in account, how the app stays connected and how its settings
 * reach the stub server or its local preferences. Tests tap rows to open settings screens and
 * build each started activity with follow. They confirm changes by polling the server's account
 * and session records, taking its lock where a record is read or changed, or by reading account
 * preferences, Prefs, Theme and MainController. returnResult hands a child screen's result back to
 * its parent, and controller drives activities through pause, stop and restart where leaving the
 * app matters. Pushes, notifications, shares and shortcuts come in as Android would deliver them.
 */
package us.jalrelin.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.net.Uri
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import java.io.File
import nexus.chatui.chatBackground
import nexus.chatui.utils.ChatImageUtils
import nexus.core.controllers.FileController
import nexus.core.controllers.file
import nexus.core.util.Logger
import org.junit.After
import us.jalrelin.app.ui.lock.SettingsLockActivity
import us.jalrelin.app.ui.widgets.rows.RowBackgroundItem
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
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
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
import org.robolectric.shadows.ShadowDialog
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

/** Staying connected and in sync, and the settings, each from a signed-in user on the main screen. */
class SettingsTest : AppTest() {
    /** Signs a new account in; returns the activity on the main screen, once its socket is up, and the account id. */
    private fun signIn(phone: String): Pair<MainActivity, String> {
        val activity = signedIn(phone)
        // The server looks the account up by phone, so a test can address that account's records
        // and sessions on the server.
        val id = server.accountId(phone)!!
        waitFor("the socket") { server.online(id) }
        return activity to id
    }

    /** The MainActivity the app started after a logout, brought up as Android would. */
    private fun restarted(old: MainActivity): MainActivity {
        var next: Intent? = null
        // nextStartedActivity hands out one recorded start at a time; the wait keeps the first one
        // that appears, the restart after logout, because Robolectric only records it.
        waitFor("the restart") { shadowOf(old).nextStartedActivity?.also { next = it } != null }
        return Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
    }

    private fun assertLoggedOutWith(old: MainActivity, title: Int) {
        // Logout shows first in the core: currentAccount becomes null before the restarted screen
        // is built and checked.
        waitFor("the logout") { NCPCore.getInstance().currentAccount == null }
        val again = restarted(old)
        // The restarted app must open on the start screen, and the reason is found there as the
        // text of the given string resource.
        assertTrue(again.fragments().any { it is StartScreenFragment })
        waitFor("the reason") { again.withText(again.getString(title)) != null }
    }

    @Test
    fun sessionEndedByTheServerLogsOut() {
        val (activity, id) = signIn("+12025550171")
        // single() fails the test unless the account has exactly one session. Ending that one
        // session on the server must log the app out with the expired-session reason.
        server.terminateSession(server.sessionIds(id).single())
        assertLoggedOutWith(activity, R.string.auth_expired)
    }

    @Test
    fun deletedAccountLogsOut() {
        val (activity, id) = signIn("+12025550172")
        server.deleteAccount(id)
        assertLoggedOutWith(activity, R.string.info)
        // After deletion the phone number no longer maps to any account on the server.
        assertEquals(null, server.accountId("+12025550172"))
    }

    @Test
    fun suspendedSessionTellsTheUser() {
        val (activity, id) = signIn("+12025550173")
        // A suspended session is no logout: the app stays signed in and shows a notice, and its
        // Exit button finishes the activity.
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
        // Confidentiality opens one activity and the last-seen row another. The server keeps
        // privacy rules by key, and the last-seen choice is stored under status with visibility
        // NOBODY.
        waitFor("the rule on the server") { server.accounts[id]?.privacy?.get("status")?.visibility == "NOBODY" }
    }

    @Test
    fun languageIsSentToTheSession() {
        val (activity, id) = signIn("+12025550176")
        activity.tap(activity.getString(R.string.lang))
        activity.tap(activity.getString(R.string.lang_ru))
        // The language belongs to the session record, not to the account, so the check reads this
        // account's one session.
        waitFor("the language on the server") { server.sessions[server.sessionIds(id).single()]?.lang == "ru" }
    }

    @Test
    fun autoDeleteIsSetOnTheServer() {
        val (activity, id) = signIn("+12025550800")
        // The period screen depends on the account config. A non-null supportAccountId is taken as
        // the sign that the config has arrived before the screen opens.
        waitFor("the account settings") { NCPCore.getInstance().currentAccount?.config?.supportAccountId != null }
        activity.tap(activity.getString(R.string.confidentiality))
        val confident = follow(activity)
        // The period shown before any change is six months. The wait also shows that the screen
        // has loaded its value before the row is tapped.
        waitFor("the current period") { confident.withText("6 " + confident.getString(R.string.month)) != null }
        confident.tap(confident.getString(R.string.if_away))
        confident.pick("1 " + confident.getString(R.string.year))
        confident.click(confident.getString(R.string.ok))
        // One year must be stored on the server as 365 days, and the screen must then show the new
        // period.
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
        // The first colour row is tapped. The colour screen then finishes, and its result goes
        // back to the appearance screen, which saves the colour.
        waitFor("the colours") { colors.shown().any { it is us.jalrelin.app.ui.widgets.rows.RowColorItem } }
        colors.shown().first { it is us.jalrelin.app.ui.widgets.rows.RowColorItem }.performClick()
        returnResult(colors, appearance)
        // 0xFFFF7700 is a Long literal in Kotlin, above the Int range. toInt() gives the signed
        // Int form, the form the preference holds.
        assertEquals(0xFFFF7700.toInt(), NCPCore.getInstance().currentAccount!!.getIntPref(FieldKey.chatBackgroundColor, 0))
        // the message text size, dragged to the largest
        val seek = appearance.shown().filterIsInstance<android.widget.SeekBar>().single()
        val y = seek.height / 2f
        // MotionEvent.obtain with zero times and zero meta state makes synthetic touches along the
        // bar's vertical middle. The drag goes down near the left end, through the middle, and up
        // one pixel short of the right edge, so the bar ends at its maximum.
        fun touch(action: Int, x: Float) = seek.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, x, y, 0))
        touch(android.view.MotionEvent.ACTION_DOWN, 1f)
        touch(android.view.MotionEvent.ACTION_MOVE, seek.width / 2f)
        touch(android.view.MotionEvent.ACTION_MOVE, seek.width - 1f)
        touch(android.view.MotionEvent.ACTION_UP, seek.width - 1f)
        // At the bar's maximum the stored message text size must be 26. The 16 is only the default
        // returned when no value is stored.
        assertEquals(26, NCPCore.getInstance().currentAccount!!.getIntPref(FieldKey.msgTextSize, 16))
        appearance.tap(appearance.getString(nexus.appui.R.string.dark))
        // the app draws in the dark colours from then on
        assertEquals(Theme.getColor(Themes.Dark, Theme.key_mainBackground), Theme.getColor(Theme.key_mainBackground))
        assertEquals(Themes.Dark, Prefs.getTheme())
        assertEquals(Themes.Dark, Theme.currentTheme())
        // Choosing dark must change the palette at once: Theme's current main background equals
        // the dark theme's, and Prefs and Theme both report Dark. MainController.reCreate must be
        // set as well.
        assertTrue(MainController.reCreate)
        // the screen comes back dark, its title in the action bar's text colour
        val title = (follow(appearance) as androidx.appcompat.app.AppCompatActivity).supportActionBar!!.title as android.text.Spanned
        // The appearance screen starts itself anew. single() fails unless its title carries
        // exactly one colour span, and that span must use the action bar text colour of the
        // current theme.
        assertEquals(Theme.getColor(Theme.key_actionBarText), title.getSpans(0, title.length, android.text.style.ForegroundColorSpan::class.java).single().foregroundColor)
    }

    @Test
    fun dataAndCallSettingsAreKept() {
        val (activity, _) = signIn("+12025550803")
        val account = NCPCore.getInstance().currentAccount!!
        activity.tap(activity.getString(R.string.data_storage))
        val data = follow(activity)
        data.tap(data.getString(R.string.save_to_gallery_text))
        // Each toggle writes the account preference at once. The default passed when reading is
        // the opposite of the expected value, so a missing key fails the check.
        assertTrue(account.getBoolPref(FieldKey.saveMediaToGallery, false))
        data.tap(data.getString(R.string.document))
        data.pick(data.getString(R.string.auto_download_wifi))
        data.click(data.getString(R.string.ok))
        assertTrue(account.getBoolPref(FieldKey.autoDownFileWiFi, false))
        waitFor("the download rule on screen") { data.withText(data.getString(R.string.auto_download_wifi)) != null }
        // a tick taken back with Cancel is not saved by a later OK
        data.tap(data.getString(R.string.document))
        data.pick(data.getString(R.string.auto_download_mobile))
        // Cancel drops the mobile tick. The dialog is then opened again and closed with OK
        // untouched, and the mobile setting must still read off.
        data.click(data.getString(R.string.cancel))
        data.tap(data.getString(R.string.document))
        data.click(data.getString(R.string.ok))
        assertTrue(!account.getBoolPref(FieldKey.autoDownFileMobile, true))
        data.tap(data.getString(R.string.reset_auto_download))
        // Reset must turn Wi-Fi auto-download off again, after the earlier OK had turned it on.
        assertTrue(!account.getBoolPref(FieldKey.autoDownFileWiFi, true))
        // Call settings is a row of the main screen's profile, so it is tapped on the first
        // activity, not on the data screen.
        activity.tap(activity.getString(R.string.call_settings))
        val calls = follow(activity)
        calls.tap(calls.getString(R.string.format_number))
        assertTrue(account.getBoolPref(FieldKey.formatNumber, false))
    }

    @Test
    fun profileHubRefreshesAndInvites() {
        val (activity, id) = signIn("+12025550804")
        // The name changes only in the server's account record, under its lock, so the name on
        // screen can only come from what the app asks for.
        synchronized(server.lock) { server.accounts[id]!!.firstName = "Renamed" }
        // the pull on the profile reaches the screen as its refresh listener
        (activity.fragments().first { it is ProfileFragment } as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitFor("the name from the server") { activity.withText("Renamed") != null }
        activity.tap(activity.getString(R.string.invite_friends))
        // Started intents are popped until the chooser; any other start the tap made is skipped.
        // If no chooser was started, first() throws and the test fails. The chooser carries the
        // send intent as EXTRA_INTENT.
        val chooser = generateSequence { shadowOf(activity).nextStartedActivity }.first { it.action == Intent.ACTION_CHOOSER }
        val invite = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, invite.action)
        assertTrue(invite.getStringExtra(Intent.EXTRA_TEXT)!!.isNotEmpty())
        // The server keeps exported events. The invite must show up as one named InviteFriend
        // whose deviceID is the device of this account's one session.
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
        // The help row depends on the support account id in the config, so the test waits for it
        // to arrive before tapping.
        waitFor("the account settings") { NCPCore.getInstance().currentAccount?.config?.supportAccountId != null }
        activity.tap(activity.getString(R.string.help))
        // The support chat is known by an open MessageListFragment together with a Support text on
        // screen.
        waitFor("the support chat") { activity.fragments().any { it is MessageListFragment } && activity.withText("Support") != null }
    }

    @Test
    fun pushTokenIsSentAndPushesAreHandled() {
        val (activity, id) = signIn("+12025550806")
        // Task.result is read directly, so the token task must already be complete in the test
        // host. The session must then hold that same token.
        val token = FirebaseMessaging.getInstance().token.result
        val session = server.sessionIds(id).single()
        waitFor("the push token on the server") { server.sessions[session]?.pushToken == token }
        assertEquals(3, server.sessions[session]?.pushTokenType)
        // Under the lock the name is changed and a profile notification is built from the server's
        // own profile JSON. The app gets it through the messaging service as the message data
        // field, as a push would come, and the new name must reach the screen.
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
        // A second session of the same account with a push token of its own. The wakeup's metadata
        // names this second session, not the app's own.
        val other = synchronized(server.lock) { server.newSession(server.accounts[id]!!) { null }.also { it.pushToken = "other-device" } }
        val wakeup = obj("method" to "wakeup", "params" to JsonObject(), "metadata" to obj("accountID" to id, "sessionID" to other.id)).toString()
        Robolectric.buildService(AppFcmMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage(mapOf("message" to wakeup)))
        // The server clears the other session's push token in answer to the app's report; the wait
        // watches for that, under the server lock.
        waitFor("the other session's pushes to stop") { synchronized(server.lock) { other.pushToken == null } }
    }

    @Test
    fun locationIsReportedToTheSession() {
        // a device with its location on, and the app allowed to read it
        val app = RuntimeEnvironment.getApplication()
        // Permissions and the GPS provider are set before signing in, so the app may read the
        // location from the start of the session.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val manager = app.getSystemService(LocationManager::class.java)!!
        shadowOf(manager).setLocationEnabled(true)
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val (_, id) = signIn("+12025550807")
        // A fix is simulated on every provider the manager lists, so whichever provider the app
        // listens to gets one.
        manager.allProviders.forEach { provider ->
            shadowOf(manager).simulateLocation(Location(provider).apply { latitude = 38.8977; longitude = -77.0365; time = System.currentTimeMillis() })
        }
        // The server stores geo as a pair with longitude first: the -77.0365 longitude set above
        // comes before the 38.8977 latitude.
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
        // The four digits are typed twice on the app's keypad, to set and then to confirm, each
        // time followed by the screen's menu item with id 55.
        repeat(2) {
            "2580".forEach { d -> edit.click(d.toString()) }
            shadowOf(edit).clickMenuItem(55)
        }
        val trust = follow(edit)
        // Turning the lock on makes the server issue a code for this account. The test reads it
        // from the server's code table, and single() fails unless exactly one was issued.
        waitFor("a code for the device") { synchronized(server.lock) { server.codes.values.any { it.accountId == id } } }
        val code = synchronized(server.lock) { server.codes.values.single { it.accountId == id }.code }
        // a mistyped code is refused and may be typed again
        trust.field(trust.getString(R.string.code)).setText("%04d".format((code.toInt() + 1) % 10000))
        shadowOf(trust).clickMenuItem(101)
        waitFor("the refusal") { trust.withText(trust.getString(R.string.error_confirm_code)) != null }
        trust.click(trust.getString(R.string.ok))
        trust.field(trust.getString(R.string.code)).setText(code)
        shadowOf(trust).clickMenuItem(101)
        // Only the right code marks the session trusted on the server, and MainController must
        // then report the lock as enabled.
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
        // The last text with the preview title is taken, and its row, two parents up, takes the
        // tap that turns the in-app preview off.
        val preview = settings.shown().filterIsInstance<TextView>().last { it.text == settings.getString(R.string.message_preview) }
        (preview.parent.parent as View).performClick()
        assertTrue(!Prefs.getBoolPref("pref_in_app_preview", true))
        val channelId = bob.ask("channel.create", obj("channelType" to "DM", "recipients" to listOf(id), "visibility" to "private")).s("id")!!
        bob.write(channelId, "Are you there?")
        val messageId = bob.messages(channelId).first { it.s("body") == "Are you there?" }.s("id")!!
        val manager = shadowOf(activity.getSystemService(android.app.NotificationManager::class.java))
        // The other party's notification is found by its MessagingStyle conversation title.
        // Notifications without that style give null and never match.
        fun fromBob() = manager.allNotifications.firstOrNull {
            NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(it)?.conversationTitle?.toString() == "Bob"
        }
        waitFor("the notification") { fromBob() != null }
        val notification = fromBob()!!
        // With the in-app preview off, the last line must show the generic new-message text
        // instead of what was written.
        assertEquals(activity.getString(R.string.new_message),
            NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notification)!!.messages.last().text.toString())
        // The first action is taken as the reply. Its remote input's answer goes into an empty
        // intent under the input's result key, and the pending intent is sent with it, as Android
        // does for an inline reply.
        val reply = NotificationCompat.getAction(notification, 0)!!
        val answer = Intent()
        RemoteInput.addResultsToIntent(reply.remoteInputs!!, answer, android.os.Bundle().apply { putCharSequence(reply.remoteInputs!![0].resultKey, "Yes, here") })
        reply.actionIntent!!.send(activity, 0, answer)
        waitFor("Bob to have the reply") { bob.messages(channelId).any { it.s("body") == "Yes, here" } }
        // The mark-as-read action is found by its semantic action, not by its place among the
        // actions.
        val read = (0 until NotificationCompat.getActionCount(notification)).map { NotificationCompat.getAction(notification, it)!! }
            .first { it.semanticAction == NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ }
        read.actionIntent!!.send()
        // The server's status list for the message must hold this account with status 3.
        waitFor("the message read on the server") {
            bob.ask("message.get.status", obj("channelId" to channelId, "id" to messageId)).getAsJsonArray("accountIds")
                .any { it.asJsonObject.s("accountID") == id && it.asJsonObject.get("status").asInt == 3 }
        }
        // a tap on the notification opens its chat
        notification.contentIntent.send()
        // The content intent's start is recorded on the first activity; a new MainActivity built
        // from that intent must open the chat with the message.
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
        // A plain-text share starts MainActivity with ACTION_SEND. That activity starts a chat
        // picker, and the pick, returned to it, sends the text to that chat and opens it.
        val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://example.org/a")
        val main = Robolectric.buildActivity(MainActivity::class.java, share).setup().get()
        val picker = follow(main)
        picker.click("Bob")
        returnResult(picker, main)
        waitFor("Bob to have the shared text") { bob.messages(channelId).any { it.s("body") == "https://example.org/a" } }
        waitFor("the chat") { main.fragments().any { it is MessageListFragment } }
    }

    @Test
    fun sharedPhotoGoesToTheChosenChatButTheAppsOwnFilesStay() {
        val bob = Party("+12025560307", "Bob")
        val (_, id) = signIn("+12025560306")
        val channelId = bob.dm(id)
        bob.write(channelId, "Send me the photo")
        fun jpeg(file: File) = file.apply {
            outputStream().use { android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888)
                .apply { eraseColor(android.graphics.Color.GREEN) }.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, it) }
        }
        fun share(file: File) = Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))
        // a file of the app's own is not taken in
        val own = Robolectric.buildActivity(MainActivity::class.java, share(jpeg(File(RuntimeEnvironment.getApplication().filesDir, "own.jpg")))).setup().get()
        assertEquals(own.getString(R.string.unsupported_content), org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        assertEquals(null, generateSequence { shadowOf(own).nextStartedActivity }.firstOrNull { it.component != null })
        // a photo from elsewhere on the device goes to the chat picked
        val photo = jpeg(File.createTempFile("beach", ".jpg").apply { deleteOnExit() })
        val main = Robolectric.buildActivity(MainActivity::class.java, share(photo)).setup().get()
        val picker = follow(main)
        picker.click("Bob")
        returnResult(picker, main)
        // The message must carry an image whose fileId is among the files the server holds, so the
        // photo was uploaded and not only referenced.
        waitFor("Bob to have the photo") {
            bob.messages(channelId).any { m -> m.getAsJsonObject("media")?.getAsJsonObject("image")?.s("fileId") in server.files }
        }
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
        // The shortcuts are read only after the user has left the group. The renewed list must
        // hold one for the direct chat, keyed by its channel id and labelled with the sender's
        // name, and its intent must open that chat.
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
        // The profile text containing " v2.1.0" is found, and eleven taps on it open the debug
        // screen as a new activity.
        val version = activity.shown().filterIsInstance<TextView>().first { it.text.contains(" v2.1.0") }
        repeat(11) { version.performClick() }
        val debug = follow(activity)
        debug.tap(debug.getString(R.string.log_to_file))
        assertTrue(Prefs.getBoolPref(Prefs.KEY_LOG_TO_FILE, false))
        // Resync asks for confirmation first, then shows that the sync has started, which also
        // needs an OK.
        debug.tap(debug.getString(R.string.sync_chats))
        debug.click(debug.getString(R.string.ok))
        waitFor("the resync") { debug.withText(debug.getString(R.string.chat_sync_started)) != null }
        debug.click(debug.getString(R.string.ok))
        activity.click(activity.getString(R.string.tab_chats))
        // After the resync the direct chat must be in the chat list again under the sender's name.
        waitFor("the chat after the resync") { activity.withText("Bob") != null }
    }

    @Test
    fun debugScreenSendsTheLogs() {
        val (activity, _) = signIn("+12025560300")
        // The logs go to the bugReportEmail of the account config, so the test waits until the
        // config holds one.
        waitFor("the account settings") { NCPCore.getInstance().currentAccount?.config?.bugReportEmail != null }
        val version = activity.shown().filterIsInstance<TextView>().first { it.text.contains(" v2.1.0") }
        repeat(11) { version.performClick() }
        val debug = follow(activity)
        debug.tap(debug.getString(R.string.log_to_file))
        // what the app logs from here on goes to its log files: the settings asked for again
        debug.tap(debug.getString(R.string.sync_settings))
        // With file logging on, the settings request gets logged to a .logs folder in the
        // documents directory. A file longer than 10 bytes shows that something was written, not
        // only that a file was created.
        val logs = File(NCPCore.getInstance().file.getDir(FileController.FileType.DOCUMENTS), ".logs")
        waitFor("a log file") { logs.listFiles()?.any { it.length() > 10 } == true }
        debug.tap(debug.getString(R.string.send_logs))
        debug.tap(debug.getString(R.string.send_with_email))
        val chooser = generateSequence { shadowOf(debug).nextStartedActivity }.first { it.action == Intent.ACTION_CHOOSER }
        val mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        // The mail data is a URI whose scheme-specific part is the recipient address.
        assertEquals("bugs@jalrelin.test", mail.data!!.schemeSpecificPart)
        // handed out by the app's file provider, with leave to read them
        val files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The chooser must grant read access through its clip data, one clip item for each
        // attached file.
        assertTrue(chooser.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0 && chooser.clipData!!.itemCount == files.size)
        // Each attachment must be a content URI that opens through the resolver and whose text
        // contains a '#'.
        assertTrue(files.isNotEmpty() && files.all { it.scheme == "content" && debug.contentResolver.openInputStream(it)!!.reader().readText().contains("#") })
    }

    @Test
    fun wallpaperIsPickedFromTheLibraryAndKept() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        val (activity, _) = signIn("+12025560301")
        activity.tap(activity.getString(R.string.appearance))
        val appearance = follow(activity)
        appearance.tap(appearance.getString(R.string.wallpaper_lib))
        val library = follow(appearance)
        // The first wallpaper row, or null while the list is still loading.
        fun Activity.first() = shown().filterIsInstance<RowBackgroundItem>().firstOrNull()
        waitFor("the wallpapers") { library.first() != null }
        library.first()!!.performClick()
        // the picture comes from the stand-in, then shows in the preview with its Set button
        library.click(library.getString(R.string.set))
        // The account preference holds the path of the downloaded picture, and the file there must
        // not be empty.
        val picked = NCPCore.getInstance().currentAccount!!.getStringPref(FieldKey.chatBackground, null)!!
        assertTrue(File(picked).length() > 0)
        waitFor("the picked wallpaper marked") { library.first()!!.checked.isShown }
        // The picture is copied to wallpaper.jpg in MainController.filesDirFixed. The copy is
        // matched to the picked file by length.
        val kept = File(MainController.filesDirFixed, "wallpaper.jpg")
        waitFor("the chat wallpaper") { kept.length() == File(picked).length() }
        // Once the library is destroyed, the wallpaper must be loaded into ChatImageUtils' cache
        // for the chats.
        library.controller().pause().stop().destroy()
        waitFor("the wallpaper loaded for the chats") { ChatImageUtils.getCachedWallpaper() != null }
        // the library opened again marks the wallpaper in use
        appearance.tap(appearance.getString(R.string.wallpaper_lib))
        val again = follow(appearance)
        waitFor("the wallpaper marked again") { again.first()?.checked?.isShown == true }
        // a reset brings the default background back
        again.controller().pause().stop().destroy()
        appearance.tap(appearance.getString(R.string.reset_bg_settings))
        // Reset stores an empty path instead of removing the key: the read with a null default
        // gives back the empty string.
        assertEquals("", NCPCore.getInstance().currentAccount!!.getStringPref(FieldKey.chatBackground, null))
        appearance.controller().pause().stop()
        // After the appearance screen stops, the cached wallpaper must be gone.
        waitFor("no wallpaper for the chats") { ChatImageUtils.getCachedWallpaper() == null }
    }

    @Test
    fun wallpaperLibraryLeftDuringADownloadOpensNoPreview() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        val (activity, _) = signIn("+12025560341")
        activity.tap(activity.getString(R.string.appearance))
        val appearance = follow(activity)
        appearance.tap(appearance.getString(R.string.wallpaper_lib))
        val library = follow(appearance)
        waitFor("the wallpapers") { library.shown().any { it is RowBackgroundItem } }
        // The library is destroyed straight after a row is tapped, before the picture can arrive.
        library.shown().filterIsInstance<RowBackgroundItem>().first().performClick()
        library.controller().pause().stop().destroy()
        // the stand-in has time to send the picture; the closed screen must not show it
        runCatching { waitFor("a preview", 5) { ShadowDialog.getLatestDialog()?.isShowing == true } }
        assertTrue(ShadowDialog.getLatestDialog()?.isShowing != true)
    }

    @Test
    fun chatBackgroundIsPickedFromTheGallery() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        // A 90 by 160 pixel JPEG written to the app's cache directory serves as the gallery photo.
        val photo = File(app.cacheDir, "beach.jpg").apply {
            outputStream().use { android.graphics.Bitmap.createBitmap(90, 160, android.graphics.Bitmap.Config.ARGB_8888)
                .apply { eraseColor(android.graphics.Color.CYAN) }.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, it) }
        }
        val (activity, _) = signIn("+12025560305")
        activity.tap(activity.getString(R.string.appearance))
        val appearance = follow(activity)
        appearance.tap(appearance.getString(R.string.select_from_gallery))
        // the photo picker answers with the chosen file
        val picker = shadowOf(appearance).nextStartedActivityForResult
        // The picker's request is answered with RESULT_OK and the photo's path in a string list
        // extra keyed RETRUN_EXTRA_NAME.
        shadowOf(appearance).receiveResult(picker.intent, Activity.RESULT_OK, Intent().putStringArrayListExtra("RETRUN_EXTRA_NAME", arrayListOf(photo.path)))
        appearance.click(appearance.getString(R.string.set))
        assertEquals(photo.path, NCPCore.getInstance().currentAccount!!.getStringPref(FieldKey.chatBackground, null))
        waitFor("the chat wallpaper") { File(MainController.filesDirFixed, "wallpaper.jpg").length() == photo.length() }
        appearance.controller().pause().stop().destroy()
        waitFor("the wallpaper loaded for the chats") { ChatImageUtils.getCachedWallpaper() != null }
        // a chat draws it behind its messages
        activity.tap(activity.getString(R.string.saved_messages))
        waitFor("the saved messages chat") { activity.fragments().any { it is MessageListFragment } }
        // Identity, not equality: the chat view's background must be the very drawable cached by
        // ChatImageUtils.
        assertTrue(activity.fragments().filterIsInstance<MessageListFragment>().single().view!!.background === ChatImageUtils.getCachedWallpaper())
    }

    @Test
    fun passwordLockIsSetAndOpensTheLockSettings() {
        val (activity, id) = signIn("+12025560302")
        activity.tap(activity.getString(R.string.confidentiality))
        val confident = follow(activity)
        confident.tap(confident.getString(R.string.passcode_lock))
        val intro = follow(confident)
        intro.click(intro.getString(R.string.use_code))
        val edit = follow(intro)
        // The code format is switched to letters and numbers, which shows a single text field in
        // place of the keypad.
        edit.tap(edit.getString(R.string.code_format))
        edit.tap(edit.getString(R.string.latter_and_numbers))
        val field = edit.shown().filterIsInstance<EditText>().single()
        field.setText("Quiet-7")
        shadowOf(edit).clickMenuItem(55)
        // The same password is given again once the re-enter prompt shows, then confirmed with the
        // same menu item.
        waitFor("the second entry") { edit.withText(edit.getString(R.string.re_enter_password)) != null }
        field.setText("Quiet-7")
        shadowOf(edit).clickMenuItem(55)
        val trust = follow(edit)
        waitFor("a code for the device") { synchronized(server.lock) { server.codes.values.any { it.accountId == id } } }
        trust.field(trust.getString(R.string.code)).setText(synchronized(server.lock) { server.codes.values.single { it.accountId == id }.code })
        shadowOf(trust).clickMenuItem(101)
        waitFor("the lock on") { MainController.isLockEnabled }
        assertEquals(Prefs.PASS_TYPE_PASSWORD, Prefs.getStringPref(Prefs.KEY_PASS_TYPE, null))
        // the lock settings open only once the password is given: a text field, no keypad
        confident.tap(confident.getString(R.string.passcode_lock))
        val lock = follow(confident)
        assertTrue(lock is LockActivity)
        // single() fails unless the lock screen shows exactly one text field.
        val password = lock.shown().filterIsInstance<EditText>().single()
        assertTrue(lock.shown().none { it is us.jalrelin.app.ui.widgets.CustomNumberKeys })
        // A wrong password must clear the field and leave the lock screen open.
        password.setText("Quiet-8")
        password.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertTrue(!lock.isFinishing && password.text.isEmpty())
        password.setText("Quiet-7")
        password.onEditorAction(EditorInfo.IME_ACTION_DONE)
        // The lock screen's result goes back to the confidentiality screen, which then starts
        // SettingsLockActivity.
        returnResult(lock, confident)
        val settings = follow(confident)
        assertTrue(settings is SettingsLockActivity)
        waitFor("the change row") { settings.withText(settings.getString(R.string.change_passcode)) != null }
        // five wrong passwords block the lock: for a while even the right one is refused
        confident.tap(confident.getString(R.string.passcode_lock))
        val again = follow(confident)
        val field2 = again.shown().filterIsInstance<EditText>().single()
        // Five wrong passwords in a row make the screen show the try-after wait. The right
        // password given during that wait must not finish the screen.
        repeat(5) { field2.setText("Wrong-$it"); field2.onEditorAction(EditorInfo.IME_ACTION_DONE) }
        waitFor("the wait") { again.withText(again.getString(R.string.try_after_sec)) != null }
        field2.setText("Quiet-7")
        field2.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertTrue(!again.isFinishing)
    }

    @Test
    fun blockedUserIsAddedThenRemoved() {
        val bob = Party("+12025560304", "Bob")
        val (activity, id) = signIn("+12025560303")
        // Bob is in the user's contacts, added from another device of the user
        Party(id).ask("contact.add", obj("contact" to obj("foreignID" to "tablet-1", "firstName" to "Bob", "phones" to listOf(obj("number" to "+12025560304", "type" to "mobile")))))
        activity.tap(activity.getString(R.string.confidentiality))
        val confident = follow(activity)
        confident.tap(confident.getString(R.string.blocked_users))
        val blocked = follow(confident)
        blocked.tap(blocked.getString(R.string.block_user))
        val picker = follow(blocked)
        waitFor("Bob among the contacts") { picker.shown().any { it is TextView && it.text.toString().trim() == "Bob" } }
        // Picker names may carry spaces, so the text is trimmed. The tap goes to the nearest
        // ancestor that has a click listener.
        var row: View = picker.shown().first { it is TextView && it.text.toString().trim() == "Bob" }
        while (!row.hasOnClickListeners()) row = row.parent as View
        row.performClick()
        returnResult(picker, blocked)
        // The server's block list holds account ids, so the other party's account id must appear
        // in it.
        waitFor("Bob blocked on the server") { synchronized(server.lock) { bob.id in server.accounts[id]!!.blocked } }
        waitFor("Bob in the list") { blocked.withText("Bob") != null }
        // Tapping the blocked entry asks whether to unblock, and OK confirms it.
        blocked.tap("Bob")
        blocked.click(blocked.getString(R.string.ok))
        waitFor("Bob unblocked on the server") { synchronized(server.lock) { bob.id !in server.accounts[id]!!.blocked } }
        waitFor("the list empty") { blocked.withText("Bob") == null }
    }

    /** Log files are for the test that turned them on only. */
    @After
    fun logToFileOff() {
        // Logger is reached through a shared instance, so a test that turned file logging on would
        // otherwise leave it on for the tests after it.
        Logger.getInstance().logToFile = false
    }

    /** The controller Robolectric drives this activity with, to take it through its lifecycle as Android would. */
    @Suppress("UNCHECKED_CAST")
    private fun Activity.controller(): ActivityController<Activity> = ReflectionHelpers.getField(shadowOf(this), "controller")

    /** Picks the row with this text in the list of the dialog on top. */
    private fun Activity.pick(text: String) {
        waitFor("'$text' in a list") { withText(text) != null }
        var v: View = withText(text)!!
        // Climbs from the text to the direct child of the enclosing AbsListView, the item view
        // that the list knows a position for.
        while (v.parent !is AbsListView) v = v.parent as View
        val list = v.parent as AbsListView
        val position = list.getPositionForView(v)
        list.performItemClick(v, position, list.getItemIdAtPosition(position))
        // performItemClick runs the list's item click listener with the row's position and id, as
        // a touch would. The 300 ms on the main looper let the dialog react before the next step.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300))
    }

    /** Hands the result [child] finished with to the activity that started it, as the system does. */
    private fun returnResult(child: Activity, parent: Activity) {
        waitFor("the result") { child.isFinishing }
        // receiveResult matches the result to the request by the child's own starting intent, then
        // delivers the child's result code and data to the parent.
        shadowOf(parent).receiveResult(child.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300))
    }
}
