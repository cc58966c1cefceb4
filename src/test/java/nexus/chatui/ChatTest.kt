/*
 * Drives the app's chat screen under Robolectric against a stub server and checks both what
 * reaches the server and what the screen shows. Each test creates other accounts as Party objects,
 * which talk to the server directly through ask, upload and send, then signs the app in, opens a
 * chat from the chat list and acts through real views. Helpers find views by text, drawable
 * resource or type, click or long-press them, and idle the main looper so the posted work runs
 * before the next step. Pickers the app starts for a result are built with Robolectric, driven,
 * and their result handed back with receiveResult. Every check is a waitFor poll on the server's
 * messages, the local database or the visible views, because delivery and rendering happen
 * asynchronously.
 */
package nexus.chatui

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.media.MediaRecorder
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.provider.ContactsContract
import android.provider.MediaStore
import android.view.MotionEvent
import android.net.Uri
import android.os.Environment
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import nexus.chat.chatKit
import nexus.chat.models.ChannelObject
import nexus.chat.models.MessageObject
import nexus.chatui.chat.ChannelTypeActivity
import nexus.chatui.chat.ChannelUrlActivity
import nexus.chatui.chat.MapActivity
import nexus.chatui.chat.MessageInfoFragment
import nexus.chatui.helpers.PhotosActivity
import nexus.chatui.widgets.rows.RowItemImage
import nexus.chatui.widgets.rows.RowPermissionItem
import nexus.contact.ContactTest
import nexus.chatui.chatmedia.ChatMediaActivity
import nexus.chatui.chatmedia.MediaFragment
import nexus.chatui.contact.SelectContactActivity
import nexus.chatui.helpers.PhotoViewerFragment
import nexus.chatui.helpers.SelectFileActivity
import nexus.chatui.messagelist.MessageListFragment
import nexus.chatui.widgets.emoji.ui.EmojiGridView
import nexus.chatui.widgets.RowCallHistory
import nexus.chatui.widgets.messageview.MessageView
import nexus.chatui.widgets.rows.RowItemGif
import nexus.core.NCPCore
import nexus.core.controllers.FileController
import nexus.core.controllers.getFile
import nexus.core.methods.publicmethods.PublicMessage
import nexus.core.util.FieldKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowNetworkInfo
import stubserver.Session
import stubserver.d
import stubserver.i
import stubserver.obj
import stubserver.postToChannel
import stubserver.s
import us.jalrelin.app.AppTest
import us.jalrelin.app.R
import us.jalrelin.app.ui.MainActivity

/** The chat screen between the signed-in app and other accounts with their own sessions. */
class ChatTest : AppTest() {
    /** Another user, with the finders and the photo upload these tests use. */
    private inner class Party(id: String) : AppTest.Party(id) {
        /**
         * Creates a fresh account on the stub server with this phone and first name, then hands
         * its id to the primary constructor; Party(id) alone wraps an account that already exists.
         */
        constructor(phone: String, name: String) : this(server.createAccount(phone = phone, firstName = name))

        /**
         * Returns the first message in the channel whose body matches exactly, in the order
         * messages returns them, or null; with duplicate bodies only the first is ever found.
         */
        fun message(channelId: String, body: String) = messages(channelId).firstOrNull { it.s("body") == body }

        /** Uploads a file as this user's client does (the CDN, with its session's token); returns its file id. */
        fun upload(name: String, mime: String, bytes: ByteArray): String {
            // One form part named "file", typed with the given mime, carries the raw bytes.
            val body = okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM)
                .addFormDataPart("file", name, bytes.toRequestBody(mime.toMediaType())).build()
            // Posts to the server's file URL with this party's session token as a bearer token,
            // closes the response through use, and reads the id from the JSON "filename" field; a
            // missing body or field throws.
            return okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url(server.fileUrl).post(body)
                .header("Authorization", "Bearer ${session.token}").build()).execute()
                .use { JsonParser.parseString(it.body!!.string()).asJsonObject }.s("filename")!!
        }

        /**
         * Sends one message in a message.bundle; the random UUID localId makes each call a
         * separate message even with equal media, and the server's answer is returned as ask gives
         * it.
         */
        fun send(channelId: String, type: Int, media: JsonObject) = ask("message.bundle", obj("channelId" to channelId,
            "messages" to listOf(obj("localId" to UUID.randomUUID().toString(), "type" to type, "media" to media))))

        /** Uploads a picture and sends it as a photo. */
        fun sendPhoto(channelId: String) {
            // Builds a real but blank 80x60 JPEG with the JVM's ImageIO, so the upload has valid
            // image bytes.
            val jpeg = java.io.ByteArrayOutputStream().also {
                javax.imageio.ImageIO.write(java.awt.image.BufferedImage(80, 60, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", it)
            }.toByteArray()
            // The declared w 80 and h 60 match the encoded picture, and size is the actual byte
            // count of the JPEG that was uploaded.
            send(channelId, PublicMessage.MessageType.IMAGE, obj("image" to obj("fileId" to upload("beach.jpg", "image/jpeg", jpeg),
                "h" to 60, "w" to 80, "mimeType" to "image/jpeg", "size" to jpeg.size)))
        }

        /**
         * Asks for just this channel and takes element 0 of "channels"; an empty answer throws
         * rather than returning null.
         */
        fun channel(channelId: String) = ask("channel.get", obj("channelIds" to listOf(channelId))).getAsJsonArray("channels")[0].asJsonObject
    }

    /**
     * The input field is taken as the last EditText among the shown views, so this depends on the
     * input bar coming after any other field in shown()'s order.
     */
    private fun MainActivity.input() = shown().filterIsInstance<EditText>().last()

    /**
     * Matches by the resource the drawable was created from, as the Robolectric shadow records it,
     * not by view id; returns null when no shown ImageView has that drawable.
     */
    private fun Activity.image(res: Int) =
        shown().filterIsInstance<ImageView>().firstOrNull { it.drawable != null && shadowOf(it.drawable).createdFromResId == res }

    /** Taps the button of the input bar showing [res] (send, done) once it shows. */
    private fun MainActivity.tapImage(res: Int) {
        // The button may not be there yet when this is called, so it waits for it before looking
        // it up a second time for the click.
        waitFor("the button") { image(res) != null }
        image(res)!!.performClick()
        // Runs everything the click posted to the main thread before returning, so callers see its
        // effects at once.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /**
     * The text is set first so the send button has something to send; tapImage then waits for that
     * button.
     */
    private fun MainActivity.send(text: String) {
        input().setText(text)
        tapImage(nexus.chatui.R.drawable.ic_send)
    }

    /** The message list of the chat screen. */
    private fun MainActivity.messageList(): RecyclerView? =
        fragments().firstOrNull { it is MessageListFragment }?.view?.all()?.filterIsInstance<RecyclerView>()
            ?.firstOrNull { it.adapter is MessageListFragment.MessageListAdapter }

    /** The text view of a message row showing [text]. */
    private fun MainActivity.inChat(text: String): TextView? =
        messageList()?.all()?.filterIsInstance<TextView>()?.firstOrNull { it.isShown && it.text.toString() == text }

    /** Long-presses the message bubble showing [text]: the message menu opens. */
    private fun MainActivity.longPress(text: String) {
        // The row may arrive after the call, so it waits for the text before using it.
        waitFor("'$text' in the chat") { inChat(text) != null }
        var view: android.view.View = inChat(text)!!
        // Climbs from the text view to the nearest long-clickable ancestor, since the text itself
        // may not handle long presses; the climb stops when the parent is no longer a View.
        while (!view.isLongClickable && view.parent is android.view.View) view = view.parent as android.view.View
        // The long press opens the message menu, which the caller then uses through menu().
        view.performLongClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /** Waits until the app holds its message [text] as sent (the answer to its message.bundle came). */
    private fun MainActivity.waitSent(text: String) = waitFor("'$text' sent") {
        // A row counts as sent once its body matches and its status is anything other than UNSENT.
        messageList()!!.all().filterIsInstance<MessageView>().any {
            it.currentMessage.body == text && it.currentMessage.status != PublicMessage.MessageStatus.UNSENT
        }
    }

    private fun MainActivity.openChats() {
        // Switches to the chats tab by its title text.
        click(getString(R.string.tab_chats))
    }

    private fun MainActivity.openChat(name: String, text: String) {
        // Waits for the chat's last message in the list before calling caughtUp and opening it.
        waitFor("the chat in the list") { withText(text) != null }
        caughtUp()
        // Opens the chat by clicking the row that shows the other party's name.
        click(name)
        // Waits for the message list fragment, then for the text inside it, so callers can act on
        // the chat at once.
        waitFor("the chat screen") { fragments().any { it is MessageListFragment } }
        waitFor("'$text' in the chat") { inChat(text) != null }
    }

    /** Signs [phone] in, has [other] write [text] in their direct chat, opens it from the chat list; returns the chat id. */
    private fun openChatWith(other: Party, phone: String, text: String): Pair<MainActivity, String> {
        // Signs in first, so the direct chat created next is made while the app is running.
        val activity = signedIn(phone)
        // The direct chat is created from the other party's side, using the account id the server
        // holds for this phone.
        val channelId = other.dm(server.accountId(phone)!!)
        other.write(channelId, text)
        activity.openChats()
        // The chat is found by the other party's first name as stored on the server; a missing
        // account or name throws.
        activity.openChat(server.accounts[other.id]!!.firstName!!, text)
        return activity to channelId
    }

    /**
     * Clicks the menu entry whose text is the string resource [item].
     */
    private fun MainActivity.menu(item: Int) = click(getString(item))

    /** Taps the tab titled [title] (a tab takes the tap itself, not through a click listener). */
    private fun android.app.Activity.tab(title: String) {
        // Takes the first TabLayout shown; tabs are then matched by their title text.
        val tabs = shown().filterIsInstance<TabLayout>().first()
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.text == title }.view.performClick()
        // Lets the tab switch and whatever it posts run before returning.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    @Test
    fun sendReceiveAndReply() {
        // The other party has its own account and session; the app signs in with a second number.
        val bob = Party("+12025550301", "Bob")
        // The chat opens with the other party's first message in view.
        val (activity, channelId) = openChatWith(bob, "+12025550300", "Hello from Bob")

        // text goes out in a message.bundle
        activity.send("Hi Bob")
        // The typed text must reach the server as a message in this channel.
        waitFor("Bob to have the text") { bob.message(channelId, "Hi Bob") != null }

        // a message Bob writes now shows in the open chat
        bob.write(channelId, "Are you there?")
        // A message written after the chat opened must appear without reopening it.
        waitFor("Bob's new message") { activity.inChat("Are you there?") != null }

        // a reply names the message it answers
        activity.longPress("Are you there?")
        // Reply from the long-press menu puts the input bar into reply mode before the next send.
        activity.menu(nexus.chatui.R.string.reply)
        // The reply text goes out through the normal send path.
        activity.send("Yes, here")
        waitFor("the reply on the server") { bob.message(channelId, "Yes, here") != null }
        // The reply's replyMessageId on the server must equal the id of the message that was
        // long-pressed.
        assertEquals(bob.message(channelId, "Are you there?")!!.s("id"), bob.message(channelId, "Yes, here")!!.s("replyMessageId"))
    }

    @Test
    fun editsDeletesAndPhotosOfTheOtherSideArrive() {
        // Same setup as the first test, with its own pair of numbers.
        val bob = Party("+12025560801", "Bob")
        // The chat opens showing the first message, which is later edited.
        val (activity, channelId) = openChatWith(bob, "+12025560800", "First draft")
        // A second message is written so it can be deleted.
        bob.write(channelId, "Soon gone")
        waitFor("Bob's second message") { activity.inChat("Soon gone") != null }

        // from the other side: Bob's edit replaces his text, his delete for all leaves the deleted mark
        bob.ask("message.edit", obj("channelId" to channelId, "id" to bob.message(channelId, "First draft")!!.s("id"), "text" to "Final text"))
        // Passes only when the new text is shown and the old text is gone, so a copy added next to
        // the old row does not count.
        waitFor("the edit in the chat") { activity.inChat("Final text") != null && activity.inChat("First draft") == null }
        // Deletes for everyone from the other side; deleteForAll true is what makes the app show
        // the deleted mark.
        bob.ask("message.delete", obj("channelId" to channelId, "ids" to listOf(bob.message(channelId, "Soon gone")!!.s("id")), "deleteForAll" to true))
        waitFor("the message deleted in the chat") {
            // The deleted mark is the app's own action_msg_deleted string, and the original text
            // must no longer show.
            activity.inChat("Soon gone") == null && activity.inChat(activity.getString(nexus.chatui.R.string.action_msg_deleted)) != null
        }

        // a reply to Bob's photo names it in the language's own words (the chat kit's raw strings)
        bob.sendPhoto(channelId)
        // Finds the first shown message view whose message is an IMAGE.
        fun photo() = activity.messageList()!!.all().filterIsInstance<MessageView>()
            .firstOrNull { it.isShown && it.currentMessage.type == PublicMessage.MessageType.IMAGE }
        // Waits for the photo the other party sent to be shown.
        waitFor("Bob's photo") { photo() != null }
        // The long press goes straight to the bubble layout, which takes it, so no ancestor search
        // is needed.
        photo()!!.bubbleLayout.performLongClick()
        // Reply opens the reply bar above the input.
        activity.menu(nexus.chatui.R.string.reply)
        // The reply bar must show the literal word "Photo" for an image message, looked up inside
        // the ChatEnterView.
        waitFor("the photo in the reply bar") {
            activity.shown().filterIsInstance<nexus.chatui.widgets.chat.ChatEnterView>().any { bar ->
                bar.all().any { it is TextView && it.isShown && it.text.toString() == "Photo" }
            }
        }
    }

    @Test
    fun aPhotoSetToComeOnWiFiOnlyWaitsOnMobileData() {
        // Only the other party is needed here; the chat screen is never opened.
        val bob = Party("+12025560811", "Bob")
        signedIn("+12025560810")
        // The account's preferences get photos only on Wi-Fi and files on mobile data.
        NCPCore.getInstance().currentAccount!!.apply {
            setBoolPref(FieldKey.autoDownPhotoWiFi, true)
            setBoolPref(FieldKey.autoDownPhotoMobile, false)
            setBoolPref(FieldKey.autoDownFileMobile, true)
        }
        // Makes the active network a connected mobile network, so the mobile-data preferences
        // apply.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED))
        // Reads every message the app stored in its local database and keeps those of the given
        // type.
        fun media(type: Int) = ArrayList<MessageObject>().also { all -> NCPCore.getInstance().database.run { all += MessageObject.findAll(this) } }
            .filter { it.type == type }
        // The chat is created by the other party, so the app learns of it and its media from the
        // server.
        val channelId = bob.dm(server.accountId("+12025560810")!!)
        // The photo is sent before the file.
        bob.sendPhoto(channelId)
        // A 300-byte text file is uploaded and sent as a FILE message with matching size and mime
        // type.
        bob.send(channelId, PublicMessage.MessageType.FILE, obj("file" to obj("fileId" to bob.upload("notes.txt", "text/plain", ByteArray(300)),
            "fileName" to "notes.txt", "mimeType" to "text/plain", "size" to 300)))
        // the file, set to come on mobile data, is downloaded after the photo arrived; the photo is left
        waitFor("the file downloaded") { media(PublicMessage.MessageType.FILE).any { it.attachStatus == MessageObject.AttachStatus.SUCCESS } }
        // single() fails unless exactly one image is stored, and its attach status must still be
        // NONE, meaning it was not downloaded.
        assertEquals(MessageObject.AttachStatus.NONE, media(PublicMessage.MessageType.IMAGE).single().attachStatus)
    }

    @Test
    fun historyLoadsPageByPage() {
        // The other party's account exists before the app's account is created.
        val bob = Party("+12025550311", "Bob")
        // a chat made before this device's first sign-in: its history comes from the server
        val channelId = bob.dm(server.createAccount(phone = "+12025550310", firstName = "Me"))
        (1..90).forEach { bob.write(channelId, "Message $it") }
        // Signing in only after the 90 messages exist means the device starts with none of them
        // stored.
        val activity = signedIn("+12025550310")
        activity.openChats()
        // The chat list must show the newest message, which is number 90.
        waitFor("the chat's last message", 60) { activity.withText("Message 90") != null }
        // Opens the chat on its newest message.
        activity.openChat("Bob", "Message 90")
        // The oldest message is not shown at first, so the rest of the history has to be loaded.
        assertTrue(activity.inChat("Message 1") == null)

        // scrolling up to the oldest shown message loads the ones before it (message.get before)
        val list = activity.messageList()!!
        // Each poll scrolls to the last adapter position, which holds the oldest message because
        // the list is ordered newest first. Every loaded page raises itemCount, so the scroll is
        // repeated until the oldest message shows.
        waitFor("the first message after scrolling up", 60) {
            list.scrollToPosition(list.adapter!!.itemCount - 1)
            activity.inChat("Message 1") != null
        }
        // each message once: a load queued with an older list does not add a page the list holds
        val ids = (list.adapter as MessageListFragment.MessageListAdapter).currentList.map { it.messageId }
        // distinct() keeps the first of each id in order, so the two lists are equal only if no
        // message id appears twice.
        assertEquals(ids.distinct(), ids)
    }

    @Test
    fun editReactAndDeleteForAll() {
        // Same setup again, with this test's own numbers.
        val carol = Party("+12025550321", "Carol")
        // The chat opens on the other party's greeting, which is reacted to later.
        val (activity, channelId) = openChatWith(carol, "+12025550320", "Good morning")
        // The app's own message is the one later edited and deleted.
        activity.send("Draft text")
        // The message must reach the server before the app's copy is checked.
        waitFor("the message on the server") { carol.message(channelId, "Draft text") != null }
        // The app's copy must leave UNSENT before the menu is used on it.
        activity.waitSent("Draft text")

        // edit
        activity.longPress("Draft text")
        // Edit loads the message into the input bar; the done button then replaces send.
        activity.menu(nexus.chatui.R.string.edit)
        activity.input().setText("Edited text")
        // Confirms the edit with the done drawable, which stands in place of the send button while
        // editing.
        activity.tapImage(nexus.chatui.R.drawable.ic_done_black_24dp)
        // The server must hold the new text, and the chat must show it as well.
        waitFor("the edit on the server") { carol.message(channelId, "Edited text") != null }
        waitFor("the edit in the chat") { activity.inChat("Edited text") != null }

        // a reaction from the message menu
        val emoji = ChatConstants.emojies[0]
        // The reaction targets the other party's message, not the app's own.
        activity.longPress("Good morning")
        // The emoji is clicked by its text in the open message menu.
        activity.click(emoji)
        waitFor("the reaction on the server") {
            // Looks the message id up again on every poll, then asks the server which reactions it
            // holds.
            val id = carol.message(channelId, "Good morning")!!.s("id")
            carol.ask("message.reaction.get", obj("id" to id, "channelId" to channelId)).getAsJsonArray("reactions")
                .any { it.asJsonObject.s("reaction") == emoji }
        }

        // delete for everyone
        activity.longPress("Edited text")
        // Delete opens a second choice, and the for-everyone entry is taken from it.
        activity.menu(nexus.chatui.R.string.delete)
        activity.menu(nexus.chatui.R.string.delete_for_everyone)
        // For everyone means the other party's copy on the server must be gone too.
        waitFor("the message gone for Carol") { carol.messages(channelId).none { it.s("body") == "Edited text" } }
        // The row must also leave the app's chat.
        waitFor("the message gone from the chat") { activity.inChat("Edited text") == null }
    }

    @Test
    fun reactionsOfOthersShowWithWhoReacted() {
        // Same setup, with numbers for this test.
        val bob = Party("+12025560411", "Bob")
        val (activity, channelId) = openChatWith(bob, "+12025560410", "Hi there")
        // The app sends the message that will be reacted to.
        activity.send("Nice day")
        waitFor("the message on the server") { bob.message(channelId, "Nice day") != null }

        // Bob's reaction shows under the message; a tap on it lists who reacted (message.reaction.get)
        val emoji = ChatConstants.emojies[1]
        // The reaction is added from the other side through message.reaction with action "add".
        bob.ask("message.reaction", obj("id" to bob.message(channelId, "Nice day")!!.s("id"), "channelId" to channelId,
            "reaction" to emoji, "action" to "add"))
        // The reaction shows as a shown text view containing the emoji somewhere under the message
        // list.
        waitFor("the reaction in the chat") { activity.messageList()!!.all().any { it is TextView && it.isShown && it.text.contains(emoji) } }
        // Taps that reaction, which opens a dialog listing who reacted.
        activity.messageList()!!.all().first { it is TextView && it.isShown && it.text.contains(emoji) }.performClick()
        waitFor("Bob among those who reacted") {
            // Looks in the newest dialog's window for the reacting party's name.
            org.robolectric.shadows.ShadowDialog.getLatestDialog()?.window?.decorView?.all()
                ?.any { it is TextView && it.isShown && it.text.toString() == "Bob" } == true
        }
    }

    @Test
    fun pinAndUnpin() {
        // Same setup, with numbers for this test.
        val bob = Party("+12025550331", "Bob")
        // The chat opens on the message that will be pinned.
        val (activity, channelId) = openChatWith(bob, "+12025550330", "Meet at noon")
        // The message's server id is kept, to compare with the channel's pinned message id.
        val id = bob.message(channelId, "Meet at noon")!!.s("id")

        // Pin is taken from the long-press menu.
        activity.longPress("Meet at noon")
        activity.menu(nexus.chatui.R.string.pin)
        // After pinning, the channel's pinnedMessageId on the server must equal this message's id.
        waitFor("the pin on the server") { bob.channel(channelId).s("pinnedMessageId") == id }
        // The pinned bar is recognised by its ic_pin drawable.
        waitFor("the pinned bar") { activity.image(nexus.chatui.R.drawable.ic_pin) != null }

        // The same message is pressed again; its menu now offers unpin.
        activity.longPress("Meet at noon")
        activity.menu(nexus.chatui.R.string.unpin)
        // After unpinning, the server reports the pinned id as the string "0", not as an absent
        // field.
        waitFor("the unpin on the server") { bob.channel(channelId).s("pinnedMessageId") == "0" }
        // The bar must disappear once the unpin is in.
        waitFor("the pinned bar gone") { activity.image(nexus.chatui.R.drawable.ic_pin) == null }
    }

    @Test
    fun forwardToAnotherChat() {
        // Two other parties take part: one sends, the other receives the forward.
        val bob = Party("+12025550341", "Bob")
        val carol = Party("+12025550342", "Carol")
        val me = "+12025550340"
        // The app signs in before either chat exists.
        val activity = signedIn(me)
        // The target chat gets a message, so it shows in the app's chat list and in the picker.
        val toCarol = carol.dm(server.accountId(me)!!)
        carol.write(toCarol, "Hi from Carol")
        // The chat to forward from is created second.
        val fromBob = bob.dm(server.accountId(me)!!)
        bob.write(fromBob, "Worth passing on")
        activity.openChats()
        // The target chat must be on the device before the picker lists chats.
        waitFor("Carol's chat in the list") { activity.withText("Hi from Carol") != null }
        // Opens the source chat and waits for the message to forward.
        activity.openChat("Bob", "Worth passing on")

        activity.longPress("Worth passing on")
        activity.menu(nexus.chatui.R.string.forward)
        // Forward starts a picker for a result; the intent Robolectric recorded is what the picker
        // is built from.
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(SelectContactActivity::class.java.name, pick.intent.component?.className)
        // Builds the recorded picker activity with the same intent, outside the main activity.
        val picker = Robolectric.buildActivity(SelectContactActivity::class.java, pick.intent).setup().get()
        picker.click("Carol")
        // Clicking a chat must finish the picker straight away.
        assertTrue(picker.isFinishing)
        // Hands the picker's result code and data back to the app as the started activity's
        // answer.
        shadowOf(activity).receiveResult(pick.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        // The forwarded text must show up in the target chat on the server.
        waitFor("the message in Carol's chat") { carol.message(toCarol, "Worth passing on") != null }
    }

    @Test
    fun mentionInAGroupAndSeeWhoReadIt() {
        // Two other parties join a group with the app's account.
        val bob = Party("+12025550351", "Bob")
        val carol = Party("+12025550352", "Carol")
        val phone = "+12025550350"
        // The app signs in before the group is created.
        val activity = signedIn(phone)
        // The app's account id is needed for the group's recipients.
        val me = server.accountId(phone)!!
        // The group is created by one party with the app's account and the other party as
        // recipients, and private visibility.
        val group = bob.ask("channel.create", obj("channelType" to "group", "title" to "Team", "recipients" to listOf(me, carol.id),
            "visibility" to "private")).s("id")!!
        // A message makes the group show in the chat list.
        bob.write(group, "Welcome all")
        activity.openChats()
        // The group is opened by its title.
        activity.openChat("Team", "Welcome all")

        // mention: typing @ offers the members; the picked one goes as a USER entity
        activity.input().apply { setText("@"); setSelection(1) }
        // Picks the suggested member by name from the list that the "@" brought up.
        activity.click("Carol")
        // Appends after the inserted mention rather than replacing it.
        activity.input().append("see this")
        activity.tapImage(nexus.chatui.R.drawable.ic_send)
        // Matches on the end of the body because the inserted mention text comes first.
        waitFor("the mention on the server") { bob.messages(group).any { it.s("body")?.endsWith("see this") == true } }
        // Takes the matching message to check its entities.
        val sent = bob.messages(group).first { it.s("body")?.endsWith("see this") == true }
        // Among the entities there must be one with type 0 whose value is the mentioned member's
        // account id.
        assertTrue(sent.getAsJsonArray("entities").any { it.asJsonObject.i("type") == 0 && it.asJsonObject.s("value") == carol.id })

        // message info: Carol has read it, Bob not yet
        carol.ask("channel.update", obj("id" to group, "lastSeen" to sent.s("id")))
        // The full body, mention included, is taken from the server because the exact text the app
        // inserted is not typed here.
        val body = sent.s("body")!!
        // Waits for the app's own copy of that body to be sent before opening its menu.
        activity.waitSent(body)
        activity.longPress(body)
        // Info opens the message info fragment.
        activity.menu(nexus.chatui.R.string.info)
        waitFor("the message info") { activity.fragments().any { it is MessageInfoFragment } }
        // The info must show the member's name and the seen label.
        waitFor("Carol as seen") { activity.withText("Carol") != null && activity.withText(activity.getString(nexus.chatui.R.string.seen)) != null }
    }

    @Test
    fun linkPreviewGoesWithTheLink() {
        val bob = Party("+12025550361", "Bob")
        // Same setup, with numbers for this test.
        val (activity, channelId) = openChatWith(bob, "+12025550360", "Any news?")
        // A link inside plain text.
        val text = "Look at https://example.com/spring-news"
        // Setting the text alone is enough to start the preview lookup; nothing is sent yet.
        activity.input().setText(text)
        // content.link.preview: the preview bar shows the page's title above the input
        waitFor("the preview") { activity.withText("Spring news") != null }
        // Sent only after the preview showed, so it can go with the message.
        activity.tapImage(nexus.chatui.R.drawable.ic_send)
        // The server must hold the whole text as the body.
        waitFor("the link on the server") { bob.message(channelId, text) != null }
        // Picks the entity whose value is the URL itself.
        val link = bob.message(channelId, text)!!.getAsJsonArray("entities").map { it.asJsonObject }
            .first { it.s("value") == "https://example.com/spring-news" }
        // The entity's type must be URL_PREVIEW's enum ordinal, so entity types travel as numbers.
        assertEquals(PublicMessage.Entity.EntityType.URL_PREVIEW.ordinal, link.i("type"))
    }

    @Test
    fun emojiKeyboardAndGifs() {
        // Same setup, with numbers for this test.
        val bob = Party("+12025550371", "Bob")
        // The chat opens on the other party's message.
        val (activity, channelId) = openChatWith(bob, "+12025550370", "Show me a cat")

        // emoji keyboard: the emoji button opens it, a tapped emoji goes into the text
        activity.tapImage(nexus.chatui.R.drawable.ic_emoji)
        // The emoji keyboard is a popup window, so it is found as the application's latest popup.
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        // The popup must be showing before its content is used.
        waitFor("the emoji keyboard") { popup?.isShowing == true }
        // The popup's content view is kept and reused by every later step.
        val keyboard = popup.contentView
        // Waits until at least one emoji grid has children.
        waitFor("the emojis") { keyboard.all().filterIsInstance<EmojiGridView>().any { it.childCount > 0 } }
        // The first child of the first filled grid is an emoji text view.
        val emoji = keyboard.all().filterIsInstance<EmojiGridView>().first { it.childCount > 0 }.getChildAt(0) as TextView
        emoji.performClick()
        // The input held nothing before, so after the tap it must equal the emoji exactly.
        assertEquals(emoji.text.toString(), activity.input().text.toString())
        activity.tapImage(nexus.chatui.R.drawable.ic_send)
        // The emoji goes out as a plain text message with that body.
        waitFor("the emoji on the server") { bob.message(channelId, emoji.text.toString()) != null }

        // the GIF page: trending GIFs from the GIF service; a tapped one is sent as a GIF message
        if (!popup.isShowing) activity.tapImage(nexus.chatui.R.drawable.ic_emoji)
        // The GIF page is opened by the image whose drawable is ic_sticker, inside the keyboard.
        keyboard.all().filterIsInstance<ImageView>().first { it.drawable != null && shadowOf(it.drawable).createdFromResId == nexus.chatui.R.drawable.ic_sticker }.performClick()
        // Waits for trending GIF rows to show.
        waitFor("the trending GIFs") { keyboard.all().filterIsInstance<RowItemGif>().any { it.isShown } }
        // The first shown GIF is sent.
        keyboard.all().filterIsInstance<RowItemGif>().first { it.isShown }.performClick()
        // The GIF must reach the server as a message of type GIF.
        waitFor("the GIF on the server") { bob.messages(channelId).any { it.i("type") == PublicMessage.MessageType.GIF } }
        // a GIF shows its picture in the chat, not the unknown-type text, on the sender's side and on the receiver's
        // (the list scrolled to the newest: the keyboard leaves it little room)
        fun gifShown(owner: String) = activity.messageList()!!.also { it.scrollToPosition(0) }.all().filterIsInstance<MessageView>().any {
            // A GIF counts as shown only when its view is shown, is of type GIF, belongs to
            // [owner] and its image view has a drawable. The caller scrolls to position 0 first to
            // bring the newest rows in.
            it.isShown && it.currentMessage.type == PublicMessage.MessageType.GIF && it.currentMessage.ownerId == owner &&
                it.messageImageView.imageView.drawable != null
        }
        // The app's own GIF must show its picture.
        waitFor("the GIF's picture") { gifShown(server.accountId("+12025550370")!!) }

        // GIF search: the search sheet asks the service for the words typed
        if (!popup.isShowing) activity.tapImage(nexus.chatui.R.drawable.ic_emoji)
        // The image with ic_search opens GIF search from the keyboard.
        keyboard.all().filterIsInstance<ImageView>().first { it.drawable != null && shadowOf(it.drawable).createdFromResId == nexus.chatui.R.drawable.ic_search }.performClick()
        // Waits for result rows before typing.
        waitFor("the GIF search") { activity.shown().filterIsInstance<RowItemGif>().any() }
        // The search field is found by its search hint.
        activity.field(activity.getString(nexus.chatui.R.string.search)).setText("cat")
        // Searching for "cat" must leave exactly one result row.
        waitFor("the cat GIF only") { activity.shown().filterIsInstance<RowItemGif>().count() == 1 }
        // Sends that single result.
        activity.shown().filterIsInstance<RowItemGif>().first().performClick()
        // Two GIF messages now: the trending one and the searched one.
        waitFor("the cat GIF on the server") {
            // Counts only GIF messages, ignoring the emoji text sent earlier.
            bob.messages(channelId).count { it.i("type") == PublicMessage.MessageType.GIF } == 2
        }
        // The last message's JSON must contain this media path, which ties it to the GIF the
        // search returned.
        assertTrue(bob.messages(channelId).last().toString().contains("/tenor/media/0.gif"))
        // The other party sends a GIF whose URLs point to the stub server's own address.
        bob.send(channelId, PublicMessage.MessageType.GIF, obj("gif" to obj("externalGifUrl" to "${server.baseUrl}/tenor/media/3.gif",
            "externalThumbUrl" to "${server.baseUrl}/tenor/media/3.png", "w" to 160, "h" to 120)))
        // A GIF received from the other side must show its picture too.
        waitFor("Bob's GIF's picture") { gifShown(bob.id) }
        // The app's update_app text must not show for any message in the chat.
        assertTrue(activity.inChat(activity.getString(nexus.chatui.R.string.update_app)) == null)
    }

    /**
     * The Robolectric application, used for its services, its content resolver and permission
     * grants.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** Lets the app use the camera and storage, as the user does when asked. */
    private fun grantMedia() = shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)

    /**
     * Keeps messages of [type] whose media holds an object with a fileId that the stub server
     * stored. Only media uploaded to this server counts.
     */
    private fun Party.sent(channelId: String, type: Int) = messages(channelId).filter { m ->
        m.i("type") == type && m.getAsJsonObject("media")?.entrySet()?.any { it.value.isJsonObject && it.value.asJsonObject.s("fileId") in server.files } == true
    }

    @Test
    fun sendFileAndSeeTheChatMedia() {
        // Another party plus the app's number, with the chat made before it opens.
        val bob = Party("+12025550381", "Bob")
        val phone = "+12025550380"
        val activity = signedIn(phone)
        val channelId = bob.dm(server.accountId(phone)!!)
        // The photo, the call and the text give the media screen something for each tab.
        bob.sendPhoto(channelId)
        // a call between the two, logged in the chat as the call service does
        server.postToChannel(channelId, bob.id, PublicMessage.MessageType.CALL, obj("call" to obj("callId" to UUID.randomUUID().toString(),
            "callState" to "ended", "callType" to "peer2peer", "video" to false, "callTime" to 65.0)))
        // The newest message, used to find and open the chat.
        bob.write(channelId, "Send me the papers")
        activity.openChats()
        activity.openChat("Bob", "Send me the papers")
        // Granted after the chat opens; camera and storage access are needed from here on.
        grantMedia()

        // file: picked in the app's file browser, uploaded, sent as a FILE message
        File(Environment.getExternalStorageDirectory(), "papers.pdf").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(3000) { it.toByte() }) }
        // Opens the attach menu from its paper-clip button.
        activity.tapImage(nexus.chatui.R.drawable.ic_attach_file_black_24dp)
        // The file entry starts the app's file browser for a result.
        activity.click(activity.getString(nexus.chatui.R.string.file))
        // The recorded intent lets the browser run as its own activity.
        val pick = shadowOf(activity).nextStartedActivityForResult
        val picker = Robolectric.buildActivity(SelectFileActivity::class.java, pick.intent).setup().get()
        // Opens the internal storage folder, where papers.pdf was written.
        picker.click(picker.getString(nexus.chatui.R.string.internal))
        // Selects the file by its name.
        picker.click("papers.pdf")
        // Clicks the browser's menu item 111, after which it must be finishing.
        shadowOf(picker).clickMenuItem(111)
        assertTrue(picker.isFinishing)
        // Returns the browser's result to the app, which uploads and sends the file.
        shadowOf(activity).receiveResult(pick.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        // Waits for a FILE message whose file the server stored.
        waitFor("the file on the server") { bob.sent(channelId, PublicMessage.MessageType.FILE).isNotEmpty() }
        // The stored upload must be the full 3000 bytes written to papers.pdf.
        assertEquals(3000, server.files.getValue(bob.sent(channelId, PublicMessage.MessageType.FILE)[0]
            .getAsJsonObject("media").getAsJsonObject("file").s("fileId")!!).bytes.size)

        // chat media: the chat's title opens the contact's details, whose shared media holds the photo, the
        // file and the call, each in its tab
        var title: android.view.View = activity.fragments().first { it is MessageListFragment }.view!!.all()
            .filterIsInstance<TextView>().first { it.isShown && it.text.toString() == "Bob" }
        // Climbs from the title text to the first ancestor with a click listener, since the text
        // itself may have none.
        while (!title.hasOnClickListeners()) title = title.parent as android.view.View
        // Opens the contact's details.
        title.performClick()
        // Shared media starts ChatMediaActivity with a plain start, not for a result.
        activity.click(activity.getString(nexus.chatui.R.string.shared_media))
        // Builds the media screen from the intent the app just started.
        val media = Robolectric.buildActivity(ChatMediaActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        // The first tab's list must hold at least one item, here the photo.
        waitFor("the photo in the media tab") {
            media.supportFragmentManager.fragments.filterIsInstance<MediaFragment>().firstOrNull()?.view?.all()
                ?.filterIsInstance<RecyclerView>()?.any { (it.adapter?.itemCount ?: 0) > 0 } == true
        }
        // The files tab is taken by its title.
        media.tab(media.getString(nexus.chatui.R.string.files))
        // The uploaded file must be listed by name.
        waitFor("the file in the files tab") { media.withText("papers.pdf") != null }
        // The calls tab must show a call row.
        media.tab(media.getString(nexus.chatui.R.string.tab_calls))
        waitFor("the call in the calls tab") { media.shown().any { it is RowCallHistory } }
    }

    @Test
    fun photoViewerSharesSavesAndForwards() {
        // Two other parties: one sends the photo, the other is the forward target.
        val bob = Party("+12025550391", "Bob")
        val carol = Party("+12025550392", "Carol")
        val phone = "+12025550390"
        // The app signs in before the chats exist.
        val activity = signedIn(phone)
        // The target chat is created and written to first, so it is on the device when the picker
        // opens.
        val toCarol = carol.dm(server.accountId(phone)!!)
        carol.write(toCarol, "Hi from Carol")
        // The chat that holds the photo.
        val channelId = bob.dm(server.accountId(phone)!!)
        // The photo is sent, then a text that identifies the chat in the list.
        bob.sendPhoto(channelId)
        bob.write(channelId, "A photo for you")
        activity.openChats()
        // Both chats must be in the list before the one holding the photo is opened.
        waitFor("Carol's chat in the list") { activity.withText("Hi from Carol") != null }
        waitFor("Bob's chat in the list") { activity.withText("A photo for you") != null }
        // Waits on caughtUp, then opens the chat by clicking the sender's name.
        caughtUp()
        activity.click("Bob")
        // Storage access is needed to share and save the photo.
        grantMedia()

        // view: a tap on the photo opens the viewer
        fun photo() = activity.messageList()!!.all().filterIsInstance<MessageView>().firstOrNull { it.currentMessage.type == PublicMessage.MessageType.IMAGE }
        // The photo row is the first message view of type IMAGE.
        waitFor("the photo in the chat") { photo() != null }
        // the first tap downloads it, the next one opens it
        photo()!!.bubbleLayout.performClick()
        // The download is done when the message's local path names a file that exists.
        waitFor("the photo downloaded") { photo()?.currentMessage?.localUrl?.let { File(it).exists() } == true }
        // The second tap, after the download, opens the photo viewer.
        photo()!!.bubbleLayout.performClick()
        // The viewer is a fragment in the main activity.
        waitFor("the photo viewer") { activity.fragments().any { it is PhotoViewerFragment } }
        // Its toolbar menu holds share, save and forward.
        val viewer = activity.fragments().first { it is PhotoViewerFragment } as PhotoViewerFragment
        // Menu actions are driven through the toolbar's menu instead of views.
        val menu = viewer.toolbar.menu
        // Item 555 may become visible only once the photo is loaded, so it waits for that.
        waitFor("the share action") { menu.findItem(555)?.isVisible == true }

        // share: the system's chooser with the photo file
        menu.performIdentifierAction(555, 0)
        // Share starts the system chooser as a plain start.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the real intent, which carries the photo as its stream URI.
        val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The shared URI's path must name a file that exists.
        assertTrue(File(shared.path!!).exists())

        // save to the gallery: a copy of the photo
        val saved = NCPCore.getInstance().getFile().getDir(FileController.FileType.IMAGES)
        // Counts the images folder before saving, so a new file can be told apart.
        val before = saved.list()!!.size
        // Sleeps past one second so the new copy's name, which is set by the second, differs from
        // any earlier copy.
        Thread.sleep(1100) // the copy is named by the second
        // The menu item at index 1 saves the photo.
        menu.performIdentifierAction(menu.getItem(1).itemId, 0)
        // Saving must add a file to the images folder.
        waitFor("the saved copy") { saved.list()!!.size > before }

        // forward: to Carol's chat, picked in the chat picker
        menu.performIdentifierAction(menu.getItem(0).itemId, 0)
        // The menu item at index 0 forwards the photo through the chat picker, started for a
        // result.
        val pick = shadowOf(activity).nextStartedActivityForResult
        val picker = Robolectric.buildActivity(SelectContactActivity::class.java, pick.intent).setup().get()
        // The target chat is picked by name.
        picker.click("Carol")
        shadowOf(activity).receiveResult(pick.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        // The target chat must get an IMAGE message whose file the server stored.
        waitFor("the photo in Carol's chat") { carol.sent(toCarol, PublicMessage.MessageType.IMAGE).isNotEmpty() }
        // The forward reuses the same uploaded file: both messages carry the same fileId.
        assertEquals(bob.sent(channelId, PublicMessage.MessageType.IMAGE)[0].getAsJsonObject("media").getAsJsonObject("image").s("fileId"),
            carol.sent(toCarol, PublicMessage.MessageType.IMAGE)[0].getAsJsonObject("media").getAsJsonObject("image").s("fileId"))
    }

    @Test
    fun othersMessagesAreNeitherEditedNorDeletedForAll() {
        // Same setup, with numbers for this test.
        val bob = Party("+12025550396", "Bob")
        val phone = "+12025550395"
        // The other party's message is the one acted on.
        val (activity, channelId) = openChatWith(bob, phone, "Keep this")
        // another's message: no edit, and deleting it is for this account only
        activity.longPress("Keep this")
        // The menu for another's message must not list edit.
        assertTrue(activity.withText(activity.getString(nexus.chatui.R.string.edit)) == null)
        activity.menu(nexus.chatui.R.string.delete)
        // Waits for the delete choices to show.
        waitFor("the delete choices") { activity.withText(activity.getString(nexus.chatui.R.string.delete_for_me)) != null }
        // Delete for everyone must not be offered for another's message.
        assertTrue(activity.withText(activity.getString(nexus.chatui.R.string.delete_for_everyone)) == null)
        // Deletes for this account only.
        activity.menu(nexus.chatui.R.string.delete_for_me)
        // Wraps the app's own account as a Party, to read the chat as the server gives it to that
        // account.
        val me = Party(server.accountId(phone)!!)
        // The message must be gone from the app's account on the server.
        waitFor("the message gone for me") { me.message(channelId, "Keep this") == null }
        // The row must leave the chat on the screen.
        waitFor("the message gone from the chat") { activity.inChat("Keep this") == null }
        // The other party still has the message.
        assertTrue(bob.message(channelId, "Keep this") != null)
    }

    /** Attach, then the menu item [item]; returns the picker (or camera) the app started for its result. */
    private fun MainActivity.attach(item: Int): org.robolectric.shadows.ShadowActivity.IntentForResult {
        // Opens the attach menu; tapImage waits for its button first.
        tapImage(nexus.chatui.R.drawable.ic_attach_file_black_24dp)
        // The chosen entry starts a picker or camera for a result.
        click(getString(item))
        // Returns the intent recorded for that start, for the caller to act as that activity.
        return shadowOf(this).nextStartedActivityForResult
    }

    /** What a camera app does: writes [bytes] where the app asked (its content uri) and answers OK. */
    private fun MainActivity.capture(item: Int, action: String, bytes: ByteArray) {
        // Starts the camera through the attach menu.
        val camera = attach(item)
        // The intent must ask for the expected capture action.
        assertEquals(action, camera.intent.action)
        // Writes the bytes to the URI the app passed as EXTRA_OUTPUT, through the content
        // resolver, as a camera app would.
        app.contentResolver.openOutputStream(camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!)!!.use { it.write(bytes) }
        // The answer is RESULT_OK with an empty intent, so the app must read the file it named
        // itself.
        shadowOf(this).receiveResult(camera.intent, Activity.RESULT_OK, Intent())
    }

    /**
     * Builds a 64x48 bitmap filled with one color and compresses it to JPEG at quality 90.
     */
    private fun jpeg(color: Int) = java.io.ByteArrayOutputStream().also {
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    @Test
    fun photoAndVideoFromTheCamera() {
        // Same setup, with numbers for this test.
        val bob = Party("+12025560401", "Bob")
        val (activity, channelId) = openChatWith(bob, "+12025560400", "Show me")
        // Camera and storage access are granted before the attach menu is used.
        grantMedia()

        // photo: the camera's picture is scaled, uploaded and sent as an IMAGE message
        activity.capture(nexus.chatui.R.string.camera, MediaStore.ACTION_IMAGE_CAPTURE, jpeg(Color.RED))
        // The photo must arrive as an IMAGE message whose file the server stored.
        waitFor("the photo on the server") { bob.sent(channelId, PublicMessage.MessageType.IMAGE).isNotEmpty() }

        // video: the recording is copied, uploaded and sent as a VIDEO message
        activity.capture(nexus.chatui.R.string.video, MediaStore.ACTION_VIDEO_CAPTURE, ByteArray(5000) { it.toByte() })
        // The video must arrive as a VIDEO message.
        waitFor("the video on the server") { bob.sent(channelId, PublicMessage.MessageType.VIDEO).isNotEmpty() }
        val video = bob.sent(channelId, PublicMessage.MessageType.VIDEO)[0].getAsJsonObject("media").getAsJsonObject("video")
        // The stored video must be exactly the 5000 bytes written through the output URI.
        assertEquals(5000, server.files.getValue(video.s("fileId")!!).bytes.size)
    }

    /** The phone's media store, as the gallery reads it: one picture in the camera folder. */
    class MediaStoreProvider : ContentProvider() {
        /**
         * The one picture to report, shared through the companion and set by the test before the
         * provider is registered.
         */
        companion object { var picture: File? = null }
        override fun onCreate() = true
        /**
         * Answers only queries for external images, and only while a picture is set; any other
         * query gets an empty cursor with the requested columns.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
            // The cursor's columns are the projection, or none when the projection is null.
            val c = MatrixCursor(projection ?: arrayOf())
            val file = picture
            // Each requested column is looked up by name in the map; a column the map lacks gets
            // null.
            if (uri == MediaStore.Images.Media.EXTERNAL_CONTENT_URI && file != null) c.addRow(projection!!.map {
                mapOf(MediaStore.Images.ImageColumns._ID to 7, MediaStore.Images.ImageColumns.BUCKET_ID to 1,
                    MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME to "Camera", MediaStore.Images.ImageColumns.DATA to file.absolutePath,
                    MediaStore.Images.ImageColumns.DATE_TAKEN to file.lastModified(), MediaStore.Images.ImageColumns.ORIENTATION to 0,
                    MediaStore.Images.ImageColumns.SIZE to file.length())[it]
            }.toTypedArray())
            // The cursor is returned whether a row was added or not.
            return c
        }
        /**
         * Writes and type lookups are not served: null, or zero rows changed.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    @Test
    fun photoFromTheGallery() {
        // Same setup, with numbers for this test.
        val bob = Party("+12025560403", "Bob")
        val (activity, channelId) = openChatWith(bob, "+12025560402", "Any photos?")
        grantMedia()
        // The picture is written under DCIM/Camera, creating the folder first.
        MediaStoreProvider.picture = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/sea.jpg")
            .apply { parentFile!!.mkdirs(); writeBytes(jpeg(Color.BLUE)) }
        // Registers the provider under the MediaStore authority, so the app's media queries reach
        // it.
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)

        // gallery: the album, then the picture checked and sent
        val pick = activity.attach(nexus.chatui.R.string.gallery)
        // The gallery is built from the recorded intent.
        val gallery = Robolectric.buildActivity(PhotosActivity::class.java, pick.intent).setup().get()
        // The album is picked by the name "Camera", the bucket display name the provider reports.
        gallery.click("Camera")
        // Waits for the album's picture rows.
        waitFor("the picture") { gallery.shown().any { it is RowItemImage } }
        // The picture is checked through its check frame, not selected by clicking the row.
        gallery.shown().filterIsInstance<RowItemImage>().first().checkFrame.performClick()
        // Menu item 101 finishes the gallery with the checked picture.
        shadowOf(gallery).clickMenuItem(101)
        assertTrue(gallery.isFinishing)
        // Hands the gallery's result back to the app.
        shadowOf(activity).receiveResult(pick.intent, shadowOf(gallery).resultCode, shadowOf(gallery).resultIntent)
        // The picture must arrive as an IMAGE message whose file the server stored.
        waitFor("the photo on the server") { bob.sent(channelId, PublicMessage.MessageType.IMAGE).isNotEmpty() }
    }

    /** The microphone: what the recorder is told to record into gets sound. */
    @Implements(MediaRecorder::class)
    class Microphone : ShadowMediaRecorder() {
        /**
         * After the real shadow's start, fills the output file with 2000 bytes, so the recording
         * holds data.
         */
        @Implementation
        override fun start() {
            super.start()
            File(outputPath).writeBytes(ByteArray(2000) { (it % 7).toByte() })
        }
    }

    @Test
    @Config(shadows = [Microphone::class])
    fun voiceRecordedAndSent() {
        // Same setup, with numbers for this test.
        val bob = Party("+12025560405", "Bob")
        val (activity, channelId) = openChatWith(bob, "+12025560404", "Say something")
        // Only recording permission is granted here.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)

        // voice: held down, the mic records; let go after a second, the recording is uploaded and sent
        val mic = activity.image(nexus.chatui.R.drawable.ic_mic_black_24dp)!!.parent as android.view.View
        // Presses on the mic button's parent view at (5, 5), with down and event time both 0.
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        // Recording has started once a file shows up in the voices folder.
        waitFor("the recording") { NCPCore.getInstance().getFile().getDir(FileController.FileType.VOICES).list()!!.isNotEmpty() }
        // Holds for 1.2 seconds, so the recording lasts at least one second.
        Thread.sleep(1200)
        // The release carries event time 1200, matching the hold.
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 1200, MotionEvent.ACTION_UP, 5f, 5f, 0))
        // The voice note must reach the server as a VOICE message.
        waitFor("the voice on the server") { bob.sent(channelId, PublicMessage.MessageType.VOICE).isNotEmpty() }
        val voice = bob.sent(channelId, PublicMessage.MessageType.VOICE)[0].getAsJsonObject("media").getAsJsonObject("voice")
        // The uploaded file must be exactly the 2000 bytes that Microphone wrote.
        assertEquals(2000, server.files.getValue(voice.s("fileId")!!).bytes.size)
        // The recorded duration must be at least one second.
        assertTrue(voice.i("duration")!! >= 1)

        // Bob's voice message shows with its length
        val sound = ByteArray(3000) { (it % 5).toByte() }
        // The other party sends a voice note with a duration of 7.
        bob.send(channelId, PublicMessage.MessageType.VOICE, obj("voice" to obj("fileId" to bob.upload("hi.ogg", "audio/ogg", sound),
            "duration" to 7, "size" to sound.size, "mimeType" to "audio/ogg", "waveform" to "")))
        // A duration of 7 shows in the chat as "00:07".
        waitFor("Bob's voice message") { activity.inChat("00:07") != null }
    }

    @Test
    fun contactAndLocation() {
        // Empties the shared phone book first, then adds one entry.
        ContactTest.PhoneBook.people.clear()
        ContactTest.PhoneBook.people += arrayOf("1", "Hana", "Hill", "+12025560409")
        // Registers the phone book provider under the Contacts authority.
        Robolectric.setupContentProvider(ContactTest.PhoneBook::class.java, ContactsContract.AUTHORITY)
        // Contacts and location permissions are granted up front.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION)
        val bob = Party("+12025560407", "Bob")
        val phone = "+12025560406"
        // The app signs in before the contacts tab is opened.
        val activity = signedIn(phone)
        // the phone book reaches the app when the contacts tab shows
        activity.click(activity.getString(R.string.tab_contacts))
        // The phone-book entry must reach the app's contacts before the picker can list it.
        waitFor("Hana in the contacts") { activity.shown().filterIsInstance<TextView>().any { it.text.contains("Hana") } }
        val channelId = bob.dm(server.accountId(phone)!!)
        bob.write(channelId, "Where are you?")
        activity.openChats()
        // The chat opens on the other party's question.
        activity.openChat("Bob", "Where are you?")

        // contact: picked from the phone book, sent with its name and number
        val pick = activity.attach(nexus.chatui.R.string.contact)
        // The contact picker is built from the recorded intent.
        val picker = Robolectric.buildActivity(SelectContactActivity::class.java, pick.intent).setup().get()
        // Waits for the entry to be listed.
        waitFor("Hana in the picker") { picker.shown().filterIsInstance<TextView>().any { it.text.contains("Hana") } }
        // The picker row is found through its text.
        var row: android.view.View = picker.shown().filterIsInstance<TextView>().first { it.text.contains("Hana") }
        // Climbs to the first ancestor with a click listener.
        while (!row.hasOnClickListeners()) row = row.parent as android.view.View
        // Selecting the row sets the picker's result.
        row.performClick()
        // Hands the picker's result back to the app.
        shadowOf(activity).receiveResult(pick.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        // The card must arrive as a CONTACT message.
        waitFor("the contact on the server") { bob.messages(channelId).any { it.i("type") == PublicMessage.MessageType.CONTACT } }
        // Reads the contact media of the first CONTACT message.
        val card = bob.messages(channelId).first { it.i("type") == PublicMessage.MessageType.CONTACT }.getAsJsonObject("media").getAsJsonObject("contact")
        // the app keeps phone-book numbers as digits
        assertEquals(listOf("12025560409", "Hana", "Hill"), listOf(card.s("phoneNumber"), card.s("firstName"), card.s("lastName")))
        // and a card Bob sends shows its name
        bob.send(channelId, PublicMessage.MessageType.CONTACT, obj("contact" to obj("phoneNumber" to "12025560408",
            "firstName" to "Ivy", "lastName" to "Irwin")))
        // A received card shows as first name and last name joined by a space.
        waitFor("Bob's card") { activity.inChat("Ivy Irwin") != null }

        // location: the picker finds where the phone is and offers the places near it; the one tapped is sent
        val locations = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Turns the GPS provider on, so the map picker can get a location.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val map = activity.attach(nexus.chatui.R.string.location)
        // The map picker is built from the recorded intent.
        val picker2 = Robolectric.buildActivity(MapActivity::class.java, map.intent).setup().get()
        // The my-location button is found by its drawable and clicked.
        picker2.shown().filterIsInstance<ImageView>().first { it.drawable != null &&
            shadowOf(it.drawable).createdFromResId == nexus.chatui.R.drawable.ic_my_location_black_24dp }.performClick()
        // Feeds a GPS fix to the location shadow.
        shadowOf(locations).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 38.8977; longitude = -77.0365 })
        // Taps the named place in the list of places offered.
        picker2.tap("Corner Cafe")
        // Tapping the place must finish the picker.
        assertTrue(picker2.isFinishing)
        // Hands the map picker's result back to the app.
        shadowOf(activity).receiveResult(map.intent, shadowOf(picker2).resultCode, shadowOf(picker2).resultIntent)
        // The location must arrive as a LOCATION message.
        waitFor("the location on the server") { bob.messages(channelId).any { it.i("type") == PublicMessage.MessageType.LOCATION } }
        val place = bob.messages(channelId).first { it.i("type") == PublicMessage.MessageType.LOCATION }.getAsJsonObject("media").getAsJsonObject("location")
        // The label is the name of the tapped place.
        assertEquals("Corner Cafe", place.s("label"))
        // The sent coordinates are 0.002 north of the simulated fix (38.8977 to 38.8997).
        assertEquals(38.8997, place.d("latitude")!!, 1e-6)
        // The longitude is 0.002 west of the fix (-77.0365 to -77.0385), so what is sent is not
        // the phone's own fix.
        assertEquals(-77.0385, place.d("longitude")!!, 1e-6)
        // Send sends where the phone is, south and west of 0 too (Lima)
        val map2 = activity.attach(nexus.chatui.R.string.location)
        // A second map picker is started for the negative-coordinates case.
        val picker3 = Robolectric.buildActivity(MapActivity::class.java, map2.intent).setup().get()
        // The same my-location button, found here through the image helper.
        picker3.image(nexus.chatui.R.drawable.ic_my_location_black_24dp)!!.performClick()
        // Feeds a fix with negative latitude and negative longitude.
        shadowOf(locations).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = -12.0464; longitude = -77.0428 })
        // The place list showing again is the sign that the new fix was taken.
        waitFor("the places near Lima") { picker3.withText("Corner Cafe") != null }
        // Menu item 1 sends the phone's own location, not a place.
        shadowOf(picker3).clickMenuItem(1)
        assertTrue(picker3.isFinishing)
        shadowOf(activity).receiveResult(map2.intent, shadowOf(picker3).resultCode, shadowOf(picker3).resultIntent)
        // Compares latitude with ==, so the sent value must equal the simulated -12.0464 exactly,
        // sign included.
        waitFor("Lima on the server") {
            bob.messages(channelId).any { it.getAsJsonObject("media")?.getAsJsonObject("location")?.d("latitude") == -12.0464 }
        }
        // and a place Bob sends shows as a map in the chat
        bob.send(channelId, PublicMessage.MessageType.LOCATION, obj("location" to obj("latitude" to 40.7484, "longitude" to -73.9857,
            "label" to "Empire State Building")))
        // A received location shows as a message view of type LOCATION owned by the other party.
        waitFor("Bob's place") {
            activity.messageList()!!.all().filterIsInstance<MessageView>().any {
                // Also requires the view to be shown, not only to exist in the list.
                it.isShown && it.currentMessage.type == PublicMessage.MessageType.LOCATION && it.currentMessage.ownerId == bob.id
            }
        }
    }

    @Test
    fun aPermissionSwappedForAnotherInTheBlockSheetIsSaved() {
        // The other party is the account whose rights are changed.
        val bob = Party("+12025560981", "Bob")
        val phone = "+12025560980"
        // The app's account is created on the server before sign-in, so its rights can be set
        // first.
        val me = Party(server.createAccount(phone = phone, firstName = "Me"))
        // Bob may call but not pin in the chat to come
        me.ask("channel.update.permission", obj("accountID" to bob.id, "permissions" to listOf(1, 2, 3, 10, 11, 12)))
        // The chat is created after the rights were set.
        val channelId = bob.dm(me.id)
        bob.write(channelId, "Hi, it's Bob")
        // Signs in only once the chat and its first message exist.
        val activity = signedIn(phone)
        activity.openChats()
        activity.openChat("Bob", "Hi, it's Bob")

        // Bob's details, from the chat's title; Block user lists what he may do: pinning allowed, calls not
        var title: android.view.View = activity.fragments().first { it is MessageListFragment }.view!!.all()
            .filterIsInstance<TextView>().first { it.isShown && it.text.toString() == "Bob" }
        // Climbs to the first ancestor with a click listener.
        while (!title.hasOnClickListeners()) title = title.parent as android.view.View
        // Opens the other party's details.
        title.performClick()
        // Block user opens the sheet listing what the user may do.
        activity.click(activity.getString(nexus.chatui.R.string.block_user))
        // A permission row is found by its name text.
        fun row(name: Int) = activity.shown().filterIsInstance<RowPermissionItem>().first { it.tvName.text == activity.getString(name) }
        waitFor("the permissions") { activity.shown().any { it is RowPermissionItem } }
        // Tapping a row toggles it.
        row(nexus.chatui.R.string.pin_message).performClick()
        // Two rows are tapped: one right removed and one added.
        row(nexus.chatui.R.string.make_call).performClick()
        // Saving sends the new set to the server.
        activity.click(activity.getString(nexus.chatui.R.string.save))
        waitFor("the new permissions on the server") {
            // Reads the role named "@" plus the party's id; sorted, its rights must go from 1, 2,
            // 3, 10, 11, 12 to 1, 2, 3, 4, 11, 12, with 10 swapped for 4.
            bob.channel(channelId).getAsJsonArray("roles").map { it.asJsonObject }.first { it.s("name") == "@${bob.id}" }
                .getAsJsonArray("permissions").map { it.asInt }.sorted() == listOf(1, 2, 3, 4, 11, 12)
        }
    }

    @Test
    fun theInviteLinkScreenShowsTheLinkAndItsButtons() {
        // Built with no intent extras and no signed-in account.
        val screen = Robolectric.buildActivity(ChannelUrlActivity::class.java).setup().get()
        // The field is only looked up by its hint; nothing is asserted on the returned view.
        screen.field(screen.getString(nexus.chatui.R.string.link_hint))
        // Both the copy button and the share button must show.
        assertTrue(screen.withText(screen.getString(nexus.chatui.R.string.copy_link)) != null)
        assertTrue(screen.withText(screen.getString(nexus.chatui.R.string.share_link)) != null)
    }

    @Test
    fun aChannelUpdateKeepsTheVisibilityAndLinkBeingEdited() {
        // Another party creates the group.
        val ivy = Party("+12025560991", "Ivy")
        val phone = "+12025560990"
        // The app signs in first, so it hears about the group.
        val activity = signedIn(phone)
        // channelType "Group" is capitalized here, unlike the lowercase "group" in the mention
        // test.
        val club = ivy.ask("channel.create", obj("channelType" to "Group", "title" to "Chess", "recipients" to listOf(server.accountId(phone)!!)))
            .s("id")!!
        // The message brings the group to the device.
        ivy.write(club, "Hello all")
        var localId: String? = null
        // Polls the local database until the channel is stored, then keeps its local id.
        waitFor("the group on the device") {
            NCPCore.getInstance().database.run { localId = ChannelObject.findByChannelId(this, club)?.id }
            localId != null
        }
        // Opens the channel type screen by the channel's local id.
        ChannelTypeActivity.getInstance(activity, localId)
        // follow returns the screen this started.
        val type = follow(activity)
        // Picks the global group option on the screen.
        type.click(type.getString(nexus.chatui.R.string.global_group))
        // The link field is found by its hint and typed into.
        val link = type.field(type.getString(nexus.chatui.R.string.link_hint))
        link.setText("chessclub")

        // a message in the group updates the channel on the device while its link is being edited
        val updates = AtomicInteger()
        // Counts channel updates from the chat kit, to know when the update has landed on the
        // device.
        val seen = NCPCore.getInstance().chatKit.channelUpdates.subscribe { updates.incrementAndGet() }
        // The new message changes the channel on the device while the edits are still unsaved.
        ivy.write(club, "Anyone for a game?")
        waitFor("the channel updated") { updates.get() > 0 }
        // After the first update, waits one second more so the screen can take it.
        val settled = System.currentTimeMillis() + 1000
        waitFor("the screen to take the update") { System.currentTimeMillis() > settled }
        // Ends the subscription before the checks.
        seen.dispose()
        // The global group choice must still be checked after the update.
        assertTrue(type.shown().filterIsInstance<RadioButton>().first { it.text == type.getString(nexus.chatui.R.string.global_group) }.isChecked)
        // The typed link must still be in the field.
        assertEquals("chessclub", link.text.toString())
    }
}
