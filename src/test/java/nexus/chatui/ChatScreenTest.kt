/*
 * Exercises a signed-in user's open chat screen against messages, edits, pins, reads and uploads
 * made by other accounts through the server, and checks both what the screen shows and what the
 * server then holds. Most tests create parties, sign in and open a direct chat through
 * openChatWith, which has the other party write first so that the chat shows in the list. View
 * lookups walk the activity's view tree with helpers such as inChat, bubble and image, which match
 * on whole shown text, on the bound MessageObject, or on the drawable resource an ImageView was
 * created from. Work runs on Robolectric's main looper, so helpers idle it after clicks before the
 * next lookup.
 */
package nexus.chatui

import android.Manifest
import android.content.ClipDescription
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.provider.ContactsContract
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.inputmethod.EditorInfoCompat
import androidx.core.view.inputmethod.InputConnectionCompat
import androidx.core.view.inputmethod.InputContentInfoCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.util.UUID
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import nexus.chat.chatKit
import nexus.chat.models.MessageObject
import nexus.chatui.contact.SelectContactActivity
import nexus.chatui.contactdetails.ContactDetailsFragment
import nexus.chatui.messagelist.MessageListFragment
import nexus.chatui.widgets.emoji.ui.EmojiGridView
import nexus.chatui.widgets.emoji.ui.EmojiTextView
import nexus.chatui.widgets.messageview.MessageView
import nexus.chatui.widgets.rows.RowItemGif
import nexus.contact.ContactTest
import nexus.core.NCPCore
import nexus.core.methods.publicmethods.PublicMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import stubserver.i
import stubserver.obj
import stubserver.s
import us.jalrelin.app.AppTest
import us.jalrelin.app.R
import us.jalrelin.app.ui.MainActivity

/**
 * The chat screen from the other side and the effects ChatTest leaves unasserted: a reply's quote and a received
 * mention, read receipts, others' edits and deletions, voice playback, a pin by the other, and
 * the emoji keyboard's skin tones, recent page and GIF feeds and a keyboard's picture, a forward that starts a chat, clearing from the chat's menu, and the answer to a reaction.
 */
class ChatScreenTest : AppTest() {
    /**
     * Adds lookups that read server state as this account sees it; the secondary constructor first
     * creates a server account with the given phone and name and passes the new id on.
     */
    private inner class Party(id: String) : AppTest.Party(id) {
        constructor(phone: String, name: String) : this(server.createAccount(phone = phone, firstName = name))

        /**
         * Returns the first message in the channel whose body matches exactly, or null when none
         * does; tests use it both as a presence check and to fetch a message's server id.
         */
        fun message(channelId: String, body: String) = messages(channelId).firstOrNull { it.s("body") == body }

        /**
         * Asks for one channel by id and unwraps the first entry of the returned channels array,
         * so the channel must exist for this account or the index fails.
         */
        fun channel(channelId: String) = ask("channel.get", obj("channelIds" to listOf(channelId))).getAsJsonArray("channels")[0].asJsonObject

        /** Whether the stand-in told this user of a message [body] (a channel update carrying it). */
        fun told(body: String) = server.accounts[id]!!.log.toList().any { entry ->
            entry.getAsJsonArray("channel")?.any { ch ->
                ch.asJsonObject.getAsJsonArray("messages")?.any { it.asJsonObject.s("body") == body } == true
            } == true
        }
    }

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Runs every task queued on the main looper, so that view changes posted by a click are
     * applied before the next lookup.
     */
    private fun idle() = shadowOf(android.os.Looper.getMainLooper()).idle()

    /**
     * The last EditText among the shown views is taken as the chat's message input.
     */
    private fun MainActivity.input() = shown().filterIsInstance<EditText>().last()

    /**
     * Finds a shown ImageView under this view whose drawable Robolectric records as created from
     * resource res. Buttons without text are located this way, and null means no such button is
     * shown yet.
     */
    private fun View.image(res: Int) =
        all().filterIsInstance<ImageView>().firstOrNull { it.isShown && it.drawable != null && shadowOf(it.drawable).createdFromResId == res }

    /**
     * Waits for the button to appear before clicking it, then idles the looper so that the click's
     * effects are applied.
     */
    private fun MainActivity.tapImage(res: Int) {
        waitFor("the button") { window.decorView.image(res) != null }
        window.decorView.image(res)!!.performClick()
        idle()
    }

    /**
     * Sets the whole input text, which replaces anything typed before, then presses the send icon.
     */
    private fun MainActivity.send(text: String) {
        input().setText(text)
        tapImage(nexus.chatui.R.drawable.ic_send)
    }

    /**
     * Returns null until a MessageListFragment with a view exists; within that view it picks the
     * RecyclerView whose adapter is the message list's, so other lists on screen are skipped.
     */
    private fun MainActivity.messageList(): RecyclerView? =
        fragments().firstOrNull { it is MessageListFragment }?.view?.all()?.filterIsInstance<RecyclerView>()
            ?.firstOrNull { it.adapter is MessageListFragment.MessageListAdapter }

    /**
     * Matches a shown TextView in the message list by its whole text, so a partial body does not
     * match.
     */
    private fun MainActivity.inChat(text: String): TextView? =
        messageList()?.all()?.filterIsInstance<TextView>()?.firstOrNull { it.isShown && it.text.toString() == text }

    /** The shown bubble of the message [check] picks. */
    private fun MainActivity.bubble(check: (MessageObject) -> Boolean): MessageView? =
        messageList()?.all()?.filterIsInstance<MessageView>()?.firstOrNull { it.isShown && check(it.currentMessage) }

    /**
     * Climbs from the matched text to the nearest long-clickable ancestor, because the text view
     * itself may not take long presses; the loop stops at the root when the parent is no longer a
     * View.
     */
    private fun MainActivity.longPress(text: String) {
        waitFor("'$text' in the chat") { inChat(text) != null }
        var view: View = inChat(text)!!
        while (!view.isLongClickable && view.parent is View) view = view.parent as View
        view.performLongClick()
        idle()
    }

    /**
     * Goes to the chats tab and waits for the last message's text in the list. It lets the app
     * catch up, then opens the chat by name and waits for the message inside the chat screen.
     */
    private fun MainActivity.openChat(name: String, text: String) {
        click(getString(R.string.tab_chats))
        waitFor("the chat in the list") { withText(text) != null }
        caughtUp()
        click(name)
        waitFor("the chat screen") { fragments().any { it is MessageListFragment } }
        waitFor("'$text' in the chat") { inChat(text) != null }
    }

    /** Signs [phone] in, has [other] write [text] in their direct chat and opens it; returns the chat id. */
    private fun openChatWith(other: Party, phone: String, text: String): Pair<MainActivity, String> {
        val activity = signedIn(phone)
        // The channel id comes from the other party's dm call with this account's id, and the
        // message is written into that channel before the app opens the chat.
        val channelId = other.dm(server.accountId(phone)!!)
        other.write(channelId, text)
        // The chat is opened by clicking the other account's first name as stored on the server.
        activity.openChat(server.accounts[other.id]!!.firstName!!, text)
        return activity to channelId
    }

    /**
     * The other party builds a private group of three. The app replies to its first message, then
     * receives a message whose entity marks the first six characters as a mention of the third
     * member.
     */
    @Test
    fun aReplyShowsItsQuoteAndAReceivedMentionOpensTheOneNamed() {
        val bob = Party("+12025560901", "Bob")
        val carol = Party("+12025560902", "Carol")
        val phone = "+12025560900"
        val activity = signedIn(phone)
        // Created by the other party with this user and the third member as recipients, so the
        // group reaches this user's list without any action in the app.
        val group = bob.ask("channel.create", obj("channelType" to "group", "title" to "Crew",
            "recipients" to listOf(server.accountId(phone)!!, carol.id), "visibility" to "private")).s("id")!!
        bob.write(group, "Who is in?")
        activity.openChat("Crew", "Who is in?")

        // a reply: it shows as sent with the message it answers quoted in its bubble, and reaches Bob
        activity.longPress("Who is in?")
        activity.click(activity.getString(nexus.chatui.R.string.reply))
        activity.send("Count me in")
        // A bubble whose status is anything other than UNSENT counts as the reply having been
        // sent.
        waitFor("the reply sent") {
            activity.bubble { it.body == "Count me in" && it.status != PublicMessage.MessageStatus.UNSENT } != null
        }
        // The quoted original must be a shown TextView inside the reply's own bubble, not merely
        // somewhere else in the list.
        assertTrue(activity.bubble { it.body == "Count me in" }!!.all().any { it is TextView && it.isShown && it.text.toString() == "Who is in?" })
        waitFor("Bob told of the reply") { bob.told("Count me in") }

        // a mention received: Bob names Carol; the name is a link in the chat and opens Carol's details
        bob.ask("message.bundle", obj("channelId" to group, "messages" to listOf(obj("localId" to UUID.randomUUID().toString(),
            "type" to 1, "body" to "@Carol has the keys", "entities" to listOf(obj("type" to 0, "start" to 0, "end" to 6, "value" to carol.id))))))
        // The mention entity in the bundle above spans offsets 0 to 6, exactly the leading @-name,
        // and carries the third member's id as its value.
        waitFor("Bob's mention in the chat") { activity.inChat("@Carol has the keys") != null }
        // Exactly one ClickableSpan must cover that range, and calling its onClick directly
        // follows the link.
        val text = activity.inChat("@Carol has the keys")!!
        (text.text as Spanned).getSpans(0, 6, ClickableSpan::class.java).single().onClick(text)
        // Success is a ContactDetailsFragment whose view shows the mentioned member's first name.
        waitFor("Carol's details") {
            activity.fragments().filterIsInstance<ContactDetailsFragment>().firstOrNull()?.view?.all()
                ?.any { it is TextView && it.isShown && it.text.toString() == "Carol" } == true
        }
    }

    @Test
    fun readsEditsAndDeletionsOfTheOtherReachTheOpenChat() {
        val bob = Party("+12025560911", "Bob")
        val phone = "+12025560910"
        val (activity, channelId) = openChatWith(bob, phone, "Lunch at one?")
        val me = server.accountId(phone)!!
        val id = bob.message(channelId, "Lunch at one?")!!.s("id")!!

        // a message the chat shows is told back as read
        waitFor("Bob's message seen") {
            // Polls the message's status list until this account appears with the ordinal of SEEN,
            // which shows that the open chat reported the message as read without any user action.
            bob.ask("message.get.status", obj("channelId" to channelId, "id" to id)).getAsJsonArray("accountIds")
                .any { it.asJsonObject.s("accountID") == me && it.asJsonObject.i("status") == PublicMessage.MessageStatus.SEEN.ordinal }
        }
        // and Bob reading mine shows it as seen
        activity.send("Sure")
        waitFor("the answer on the server") { bob.message(channelId, "Sure") != null }
        // Setting the channel's lastSeen to the reply's id is how the other party marks it read;
        // the app's bubble for the reply should then turn SEEN.
        bob.ask("channel.update", obj("id" to channelId, "lastSeen" to bob.message(channelId, "Sure")!!.s("id")))
        waitFor("the answer seen") { activity.bubble { it.body == "Sure" && it.status == PublicMessage.MessageStatus.SEEN } != null }

        // Bob's edit, then his delete for everyone, follow in the open chat
        bob.ask("message.edit", obj("channelId" to channelId, "id" to id, "text" to "Lunch at two?"))
        // Both halves are needed: the new text shows and the old one is gone, so a duplicate
        // bubble fails the check.
        waitFor("the edit in the chat") { activity.inChat("Lunch at two?") != null && activity.inChat("Lunch at one?") == null }
        bob.ask("message.delete", obj("channelId" to channelId, "ids" to listOf(id), "deleteForAll" to true))
        // After a delete for everyone, the edited text must vanish while the reply from this
        // account stays.
        waitFor("the message gone from the chat") { activity.inChat("Lunch at two?") == null }
        assertTrue(activity.inChat("Sure") != null)
    }

    @Test
    fun aVoiceMessagePlaysToItsEnd() {
        // Every media file the shadow player opens reports 1500 ms of length and no preparation
        // delay, so playback can reach its end within the test.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1500, 0) }
        val bob = Party("+12025560921", "Bob")
        val (activity, channelId) = openChatWith(bob, "+12025560920", "Listen to this")
        // 3000 bytes in a repeating pattern; this size is compared with the downloaded file below.
        val sound = ByteArray(3000) { (it % 5).toByte() }
        val body = okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM)
            .addFormDataPart("file", "hi.ogg", sound.toRequestBody("audio/ogg".toMediaType())).build()
        // Uploads through the server's file endpoint with the other party's session token and
        // keeps the filename field of the JSON answer as the file id.
        val fileId = okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url(server.fileUrl).post(body)
            .header("Authorization", "Bearer ${bob.session.token}").build()).execute()
            .use { JsonParser.parseString(it.body!!.string()).asJsonObject }.s("filename")!!
        // The voice media declares a duration of 7, which the bubble is expected to show as 00:07
        // once playback ends; the waveform is sent empty.
        bob.ask("message.bundle", obj("channelId" to channelId, "messages" to listOf(obj("localId" to UUID.randomUUID().toString(),
            "type" to PublicMessage.MessageType.VOICE, "media" to obj("voice" to obj("fileId" to fileId, "duration" to 7,
                "size" to sound.size, "mimeType" to "audio/ogg", "waveform" to ""))))))

        // voice: Bob's voice message comes down; its play button plays it, showing pause while it plays
        fun voice() = activity.bubble { it.type == PublicMessage.MessageType.VOICE }
        // The play icon is looked up only within the voice bubble, and only once the message's
        // local file exists.
        waitFor("the voice downloaded") {
            voice()?.currentMessage?.localUrl?.let { File(it).exists() } == true && voice()?.image(nexus.chatui.R.drawable.ic_play) != null
        }
        // The downloaded copy must be exactly as long as the upload.
        assertEquals(3000L, File(voice()!!.currentMessage.localUrl!!).length())
        voice()!!.image(nexus.chatui.R.drawable.ic_play)!!.performClick()
        // The pause icon marks playback in progress; with the 1500 ms length set above, it should
        // turn back to play.
        waitFor("playing") { voice()?.image(nexus.chatui.R.drawable.ic_pause_black_24dp) != null }
        // at its end the button plays again and the length shows again
        waitFor("played") { voice()?.image(nexus.chatui.R.drawable.ic_play) != null && activity.inChat("00:07") != null }
    }

    @Test
    fun aPinByTheOtherShowsAndItsBarUnpinsIt() {
        val bob = Party("+12025560931", "Bob")
        val (activity, channelId) = openChatWith(bob, "+12025560930", "Gate code 4411")
        val id = bob.message(channelId, "Gate code 4411")!!.s("id")

        // Bob's pin shows as the bar above the chat, with the message
        bob.ask("channel.update", obj("id" to channelId, "pinnedId" to id))
        // The pinned bar is found by its pin icon, and the icon's parent group is treated as the
        // bar that holds the message text and the close button.
        waitFor("the pinned bar") { activity.window.decorView.image(nexus.chatui.R.drawable.ic_pin) != null }
        val bar = activity.window.decorView.image(nexus.chatui.R.drawable.ic_pin)!!.parent as android.view.ViewGroup
        assertTrue(bar.all().any { it is TextView && it.text.toString() == "Gate code 4411" })

        // the bar's close button unpins it for both
        bar.image(nexus.chatui.R.drawable.ic_close)!!.performClick()
        // After the close button is pressed, the channel as read by the other party is expected to
        // show pinnedMessageId as "0".
        waitFor("the unpin on the server") { bob.channel(channelId).s("pinnedMessageId") == "0" }
        waitFor("the bar gone") { activity.window.decorView.image(nexus.chatui.R.drawable.ic_pin) == null }
    }

    @Test
    fun emojiTonesTheRecentPageAndGifFeeds() {
        val bob = Party("+12025560941", "Bob")
        val (activity, channelId) = openChatWith(bob, "+12025560940", "Give me a sign")
        // The emoji keyboard opens in a popup window, taken as the latest popup Robolectric
        // recorded.
        activity.tapImage(nexus.chatui.R.drawable.ic_emoji)
        val popup = shadowOf(app).latestPopupWindow
        val keyboard = popup.contentView
        waitFor("the emojis") { keyboard.all().filterIsInstance<EmojiGridView>().any { it.childCount > 0 } }

        // skin tones: a long press on an emoji that has them offers them; the tone picked goes into the text
        val person = "\uD83D\uDE45"
        // The toned form is the base emoji followed by a modifier, and the tone picker is expected
        // to produce exactly this string.
        val toned = person + "\uD83C\uDFFD"
        val grid = keyboard.all().filterIsInstance<EmojiGridView>().first { it.childCount > 0 }
        fun cell(text: String) = grid.all().filterIsInstance<EmojiTextView>().firstOrNull { it.text.toString() == text }
        // Each poll scrolls the grid to a fixed position so the emoji's cell is laid out, and it
        // accepts either the plain key or an already toned one.
        waitFor("the emoji") { grid.setSelection(0x45); cell(person) != null || cell(toned) != null }
        cell(person)!!.performLongClick()
        idle()
        // The tone picker must be a new popup, distinct from the keyboard's, and showing.
        val tones = shadowOf(app).latestPopupWindow
        assertTrue(tones !== popup && tones.isShowing)
        tones.contentView.all().filterIsInstance<EmojiTextView>().first { it.text.toString() == toned }.performClick()
        idle()
        assertEquals(toned, activity.input().text.toString())
        // the key keeps the tone for its next tap
        waitFor("the key in its tone") { cell(toned) != null }
        cell(toned)!!.performClick()
        assertEquals(toned + toned, activity.input().text.toString())
        activity.tapImage(nexus.chatui.R.drawable.ic_send)
        waitFor("the emojis on the server") { bob.message(channelId, toned + toned) != null }

        // the recent page, first of the keyboard, holds what was picked, in its tone, after the keyboard opens again
        if (popup.isShowing) activity.tapImage(nexus.chatui.R.drawable.ic_keyboard_black_24dp)
        activity.tapImage(nexus.chatui.R.drawable.ic_emoji)
        keyboard.image(nexus.chatui.R.drawable.emoji_recent)!!.performClick()
        idle()
        // The recent page is recognised as the grid whose adapter holds one entry, the single
        // emoji picked so far.
        val recent = keyboard.all().filterIsInstance<EmojiGridView>().first { it.adapter.count == 1 }
        waitFor("the recent emoji") { recent.childCount == 1 }
        assertEquals(toned, (recent.getChildAt(0) as TextView).text.toString())

        // the GIF page's emoji feed: the GIFs of that emoji only; a tapped one is sent
        keyboard.image(nexus.chatui.R.drawable.ic_sticker)!!.performClick()
        idle()
        // More than one shown GIF row marks the trending feed. Tapping the first of
        // ChatConstants.gifEmojies in the horizontal strip narrows the feed to that emoji's GIFs,
        // one here.
        waitFor("the trending GIFs") { keyboard.all().filterIsInstance<RowItemGif>().count { it.isShown } > 1 }
        keyboard.all().filterIsInstance<HorizontalScrollView>().first().all().filterIsInstance<EmojiTextView>()
            .first { it.text.toString() == ChatConstants.gifEmojies[0] }.performClick()
        waitFor("the feed of the emoji") { keyboard.all().filterIsInstance<RowItemGif>().count { it.isShown } == 1 }
        keyboard.all().filterIsInstance<RowItemGif>().first { it.isShown }.performClick()
        waitFor("the GIF on the server") { bob.messages(channelId).any { it.i("type") == PublicMessage.MessageType.GIF } }
        // The last message's JSON must reference the media path that the server gives for that
        // GIF.
        assertTrue(bob.messages(channelId).last().toString().contains("/tenor/media/6.gif"))
    }

    @Test
    fun forwardToAContactWithoutAChatStartsOne() {
        // The phone book provider is reset to one person whose number matches an account made
        // below, then registered under the contacts authority.
        ContactTest.PhoneBook.people.clear()
        ContactTest.PhoneBook.people += arrayOf("1", "Dana", "Dale", "+12025560952")
        Robolectric.setupContentProvider(ContactTest.PhoneBook::class.java, ContactsContract.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        val dana = Party("+12025560952", "Dana")
        val bob = Party("+12025560951", "Bob")
        val phone = "+12025560950"
        val activity = signedIn(phone)
        // the phone book reaches the app when the contacts tab shows
        activity.click(activity.getString(R.string.tab_contacts))
        waitFor("Dana in the contacts") { activity.shown().filterIsInstance<TextView>().any { it.text.contains("Dana") } }
        val fromBob = bob.dm(server.accountId(phone)!!)
        bob.write(fromBob, "Pass this to Dana")
        activity.openChat("Bob", "Pass this to Dana")

        // forwarded to a contact picked in the picker's contacts tab, with whom there is no chat yet
        activity.longPress("Pass this to Dana")
        activity.click(activity.getString(nexus.chatui.R.string.forward))
        // Forwarding starts the contact picker for a result. The test builds that picker from the
        // same intent and later hands its result back by hand.
        val pick = shadowOf(activity).nextStartedActivityForResult
        val picker = Robolectric.buildActivity(SelectContactActivity::class.java, pick.intent).setup().get()
        // The picker's contacts tab is found by its title and clicked so that phone book entries
        // load.
        val tabs = picker.shown().filterIsInstance<TabLayout>().first()
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.text == picker.getString(R.string.tab_contacts) }.view.performClick()
        waitFor("Dana in the picker") { picker.shown().filterIsInstance<TextView>().any { it.text.contains("Dana") } }
        var row: View = picker.shown().filterIsInstance<TextView>().first { it.text.contains("Dana") }
        // Climbs from the contact's label to the first ancestor with a click listener, which is
        // taken as the row.
        while (!row.hasOnClickListeners()) row = row.parent as View
        row.performClick()
        // Picking a contact finishes the picker at once.
        assertTrue(picker.isFinishing)
        // Handing the picker's result code and intent back to the main activity is what triggers
        // the forward.
        shadowOf(activity).receiveResult(pick.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)

        // a chat with Dana is made and holds the message; the app says it went
        waitFor("the message in a chat with Dana") {
            // Searches every channel the recipient holds, because the new chat's id is not known
            // to the test.
            dana.ask("channel.get.all", JsonObject()).getAsJsonArray("channels")
                .any { ch -> dana.message(ch.asJsonObject.s("id")!!, "Pass this to Dana") != null }
        }
        assertEquals(activity.getString(nexus.chatui.R.string.message_forwarded), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun clearFromTheChatMenuEmptiesItForMeOnly() {
        val bob = Party("+12025560961", "Bob")
        val phone = "+12025560960"
        val (activity, channelId) = openChatWith(bob, phone, "Old news")

        // the chat screen's menu: clear chat, confirmed, empties the chat here and on the server for this account only
        val menu = (activity.fragments().first { it is MessageListFragment } as MessageListFragment).toolbar.menu
        val clear = (0 until menu.size()).map { menu.getItem(it) }.first { it.title == activity.getString(nexus.chatui.R.string.clear_chat) }
        menu.performIdentifierAction(clear.itemId, 0)
        activity.click(activity.getString(nexus.appui.R.string.ok))
        waitFor("the chat emptied") { activity.inChat("Old news") == null }
        // A party built from this user's own account id reads the channel as the server holds it
        // for this user.
        val me = Party(server.accountId(phone)!!)
        waitFor("the chat emptied on the server") { me.messages(channelId).isEmpty() }
        // The other party still finds the message, so the clear applies to this account only.
        assertTrue(bob.message(channelId, "Old news") != null)
    }

    /** A keyboard app's content: the pictures it offers, by name, from its files. */
    class KeyboardProvider : ContentProvider() {
        override fun onCreate() = true
        /**
         * Serves the file named by the URI's last path segment from the app's files directory,
         * read-only; opening a missing file throws.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(context!!.filesDir, uri.lastPathSegment!!), ParcelFileDescriptor.MODE_READ_ONLY)
        /**
         * Every query answers one row holding only the display name, taken from the last path
         * segment, whatever projection or selection is passed.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    @Test
    fun aPictureTheKeyboardCommitsIsSentAsAPhoto() {
        val bob = Party("+12025560971", "Bob")
        val (activity, channelId) = openChatWith(bob, "+12025560970", "Got a sticker?")
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_MEDIA_IMAGES)
        // Writes a 64 by 48 green JPEG at quality 90 into the files directory so that the provider
        // can serve it as sticker.jpg.
        File(app.filesDir, "sticker.jpg").writeBytes(java.io.ByteArrayOutputStream().also {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray())
        // Registered under the authority keyboard, which matches the content URI committed below.
        Robolectric.setupContentProvider(KeyboardProvider::class.java, "keyboard")

        // the input offers the keyboard its picture types; a picture the keyboard commits goes out as a photo
        val editorInfo = EditorInfo()
        // Creating the input connection fills editorInfo, whose content MIME types tell a keyboard
        // which pictures the input accepts.
        val connection = activity.input().onCreateInputConnection(editorInfo)!!
        assertTrue("image/jpeg" in EditorInfoCompat.getContentMimeTypes(editorInfo))
        // commitContent must return true, meaning the input accepted the picture.
        assertTrue(InputConnectionCompat.commitContent(connection, editorInfo, InputContentInfoCompat(Uri.parse("content://keyboard/sticker.jpg"),
            ClipDescription("sticker", arrayOf("image/jpeg")), null), 0, null))
        waitFor("the photo on the server") {
            // Success needs an IMAGE message whose image fileId is among the files the server
            // stores, which shows that an upload took place.
            bob.messages(channelId).any { m ->
                m.i("type") == PublicMessage.MessageType.IMAGE && m.getAsJsonObject("media")?.getAsJsonObject("image")?.s("fileId") in server.files
            }
        }
    }

    @Test
    fun aReactionRequestGivesTheAnswerAndCompletes() {
        val bob = Party("+12025560981", "Bob")
        val (_, channelId) = openChatWith(bob, "+12025560980", "React to this")
        // The server gives the id as a string, and it is converted to Long for the chat kit call.
        val id = bob.message(channelId, "React to this")!!.s("id")!!.toLong()

        // the reaction the message menu sends hands its subscriber the server's answer, then ends
        val reacted = NCPCore.getInstance().chatKit.message
            .requestReactionMessage(id, channelId, ChatConstants.emojies[0], PublicMessage.Reaction.Action.add).test()
        // test() subscribes a test observer to the request; at least one emitted value must arrive
        // before completion is asserted.
        waitFor("the reaction answered") { reacted.values().isNotEmpty() }
        reacted.assertComplete()
    }
}
