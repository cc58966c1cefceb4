/*
 * Runs the app's chat list, new-chat flows, chat details and search under Robolectric, while other
 * accounts act on the test server through the Party helper. Each test then checks both what the
 * screens show and what the server recorded. Tests first set up accounts and chats with server
 * calls, sign one account in, and walk the UI with extension helpers that find views by text,
 * drawable or type, poll with waitFor, and let the main looper run. Activities a screen starts are
 * taken from the shadow's list of started intents and built by hand, and their results are handed
 * back with resultOf. So a flow must go: open the child with opened, act in it, then call resultOf
 * on the activity that started it.
 */
package nexus.chatui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.children
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.time.Duration
import java.util.UUID
import nexus.chatui.chat.CreateChannelActivity
import nexus.chatui.chatlist.ChatListAdapter
import nexus.chatui.chatlist.ChatListFragment
import nexus.chatui.contact.SelectContactActivity
import nexus.appui.utils.imagecropper.CropImageActivity
import nexus.chatui.helpers.OpenFragmentActivity
import nexus.chatui.helpers.PhotosActivity
import nexus.chatui.messagelist.MessageListFragment
import nexus.chatui.widgets.fab.TamosActionMenu
import nexus.chatui.widgets.rows.RowItemImage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubserver.Session
import stubserver.obj
import stubserver.objs
import stubserver.s
import us.jalrelin.app.AppTest
import us.jalrelin.app.ui.MainActivity

/** The chat list, its row actions, new chats, chat details and search, against other accounts. */
class ChatListTest : AppTest() {
    /** A user of the stand-in with the groups and channel finders these tests use. */
    private inner class Party(id: String) : AppTest.Party(id) {
        /**
         * Creates a new account on the server and passes the returned id to the primary
         * constructor, so constructing a Party this way registers the account.
         */
        constructor(phone: String, name: String) : this(server.createAccount(phone = phone, firstName = name))

        /** A group of this user's with [members], in which [admin] is made an administrator. */
        fun group(title: String, members: List<String>, admin: String): String {
            // The new channel's id is read from the response; a missing id makes asString throw
            // and fails the test here.
            val id = ask("channel.create", obj("channelType" to "Group", "title" to title, "recipients" to members)).get("id").asString
            // Needs the id from the create call, so it must run second; it sends a one-entry list
            // that sets the given account's role to "@administrator".
            ask("channel.update", obj("id" to id, "recipientsChangeRole" to listOf(obj("accountID" to admin, "role" to "@administrator"))))
            return id
        }

        /**
         * Returns null rather than throwing when the server returns no channel for the id, so
         * waitFor conditions stay false until the channel exists.
         */
        fun channel(channelId: String) = ask("channel.get", obj("channelIds" to listOf(channelId))).objs("channels").firstOrNull()

        /**
         * Lists every channel this account is in; tests check it with isEmpty, single and none to
         * confirm a create, a failed create or a leave.
         */
        fun channels() = ask("channel.get.all", JsonObject()).objs("channels")

        /** This user's entry among the channel's recipients. */
        fun mine(channelId: String) = channel(channelId)?.objs("recipients")?.first { it.s("accountID") == id }
    }

    /**
     * server.accountId is read after signedIn returns; the !! fails the test at once if no account
     * exists for the phone by then.
     */
    private fun signedInAs(phone: String): Pair<MainActivity, Party> = signedIn(phone) to Party(server.accountId(phone)!!)

    /** Opens the chats tab, once its badge counts [unread] messages when given. */
    private fun MainActivity.openChats(unread: Int? = null) {
        val title = getString(R.string.tab_chats)
        // Waits until a bottom navigation view with an item titled like the chats tab is on
        // screen, since the tab bar appears only after sign-in finishes.
        waitFor("the chats tab") { shown().filterIsInstance<BottomNavigationView>().any { n -> n.menu.children.any { it.title == title } } }
        val nav = shown().filterIsInstance<BottomNavigationView>().first()
        // With unread set to 2, this waits for any shown TextView in the navigation whose text is
        // exactly "2"; with null it skips the badge check.
        if (unread != null) waitFor("$unread unread on the tab") { nav.all().any { it is TextView && it.isShown && it.text.toString() == "$unread" } }
        // Picks the tab by matching the item's title rather than its position, then selects it
        // through its id.
        nav.selectedItemId = nav.menu.children.first { it.title == title }.itemId
        // Selecting the tab only queues the fragment change, so the list is awaited before any row
        // is read.
        waitFor("the chat list") { fragments().any { it is ChatListFragment } }
    }

    /** The shown texts of the chat list row titled [title]. */
    private fun Activity.row(title: String): List<String> {
        // An absent row gives an empty list instead of null, so conditions such as containsAll
        // stay false until the row is drawn.
        val row = rowView(title) ?: return emptyList()
        // Collects every visible text in the row, such as its title, last message and unread
        // count, so callers can test for one with contains.
        return row.all().filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }.toList()
    }

    /** The drawables shown in the row of [title]. */
    private fun Activity.rowIcons(title: String): List<Int> = rowView(title)?.all()?.filterIsInstance<ImageView>()
        ?.filter { it.isShown && it.drawable != null }?.map { shadowOf(it.drawable).createdFromResId }?.toList().orEmpty()

    /**
     * Matches the title text exactly and returns the first match, so two rows with the same title
     * cannot be told apart here.
     */
    private fun Activity.rowView(title: String): View? =
        shown().filterIsInstance<ChatListAdapter.ChatRow>().firstOrNull { it.titleTv.text.toString() == title }

    /**
     * Advances the main looper's clock by 700 ms and runs what falls due, letting delayed menus,
     * dialogs and redraws appear before the next step.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))

    /** Long-presses the row of [title] and picks [item] in its menu. */
    private fun Activity.rowAction(title: String, item: String) {
        // Waits for the row before pressing it, because rows arrive from the server
        // asynchronously.
        waitFor("the row '$title'") { rowView(title) != null }
        rowView(title)!!.performLongClick()
        // Lets the long-press menu appear before its item is clicked by text.
        idle()
        click(item)
    }

    /** Opens the create menu of the chat list and picks [label]. */
    private fun MainActivity.create(label: String) {
        // Takes the menu's last child as the button that opens the create options, so this depends
        // on that child order.
        val menu = shown().filterIsInstance<TamosActionMenu>().first()
        menu.getChildAt(menu.childCount - 1).performClick()
        idle()
        click(label)
    }

    /** The activity of [type] this one started (others it started are passed over), set up; with the intent that started it. */
    private fun <T : Activity> Activity.opened(type: Class<T>): Pair<T, Intent> {
        var intent: Intent? = null
        waitFor("${type.simpleName} started") {
            // Pulls started intents one by one until the wanted class turns up; intents before it
            // are consumed and dropped, while any after it stay queued for later calls.
            generateSequence { shadowOf(this).nextStartedActivity }.firstOrNull { it.component?.className == type.name }
                ?.let { intent = it } != null
        }
        // Builds the activity with the captured intent so its extras reach it, and returns the
        // intent so resultOf can deliver the result under the same request.
        return Robolectric.buildActivity(type, intent).setup().get() to intent!!
    }

    /** Hands the result [child] finished with back to this activity, which started it with [intent]. */
    private fun Activity.resultOf(child: Activity, intent: Intent) {
        // The child sets its result before finishing, so waiting for isFinishing ensures the code
        // and data read next are final.
        waitFor("${child.javaClass.simpleName} done") { child.isFinishing }
        // Delivers the child's result code and data to this activity as if the system returned
        // them for the original intent.
        shadowOf(this).receiveResult(intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)
        // Lets the work onActivityResult posts, such as server calls or opening the next screen,
        // run before the caller continues.
        idle()
    }

    /** A shown text that reads [name] (a contact row's name ends in a space). */
    private fun Activity.named(name: String) = shown().filterIsInstance<TextView>().firstOrNull { it !is EditText && it.text.toString().trim() == name }

    private fun Activity.tapImage(resId: Int) {
        // Buttons here are found by the drawable resource they were created from, since they carry
        // no text.
        waitFor("the button") { shown().filterIsInstance<ImageView>().any { it.drawable != null && shadowOf(it.drawable).createdFromResId == resId } }
        shown().filterIsInstance<ImageView>().first { it.drawable != null && shadowOf(it.drawable).createdFromResId == resId }.performClick()
        idle()
    }

    /** From the photo menu of this screen: the gallery's one picture, picked in the app's gallery and cut square in the cropper. */
    private fun Activity.pickPhoto() {
        // Writes a 64×64 blue PNG to the cache and sets it as the one picture ChatTest's media
        // store provider serves.
        ChatTest.MediaStoreProvider.picture = File(cacheDir, "photo.png").apply {
            outputStream().use { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // Registers that provider under the media store authority so the app's gallery queries
        // reach it.
        Robolectric.setupContentProvider(ChatTest.MediaStoreProvider::class.java, MediaStore.AUTHORITY)
        // Grants image and video read permissions up front so the gallery loads without a
        // permission prompt.
        shadowOf(application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        click(getString(R.string.gallery))
        // The gallery was started by this activity, so it is built here and its result is later
        // returned to this activity.
        val (gallery, galleryIntent) = opened(PhotosActivity::class.java)
        gallery.click("Camera")
        waitFor("the picture") { gallery.shown().any { it is RowItemImage } }
        gallery.shown().filterIsInstance<RowItemImage>().first().performClick()
        // Returning the gallery's pick makes this activity start the cropper, which is awaited
        // next.
        resultOf(gallery, galleryIntent)
        val (crop, cropIntent) = opened(CropImageActivity::class.java)
        shadowOf(crop).clickMenuItem(2)
        // The cropped image reaches this activity last, and this activity's own code takes it from
        // there.
        resultOf(crop, cropIntent)
    }

    @Test
    fun chatListShowsChatsWithUnreadCountsAndTyping() {
        val bob = Party("+12025550201", "Bob")
        val (activity, me) = signedInAs("+12025550200")
        val dm = bob.dm(me.id)
        // Two messages leave two unread in the direct chat, which the row must show as "2".
        bob.write(dm, "Hi there", "Are you around?")
        val group = bob.ask("channel.create", obj("channelType" to "Group", "title" to "Book club", "recipients" to listOf(me.id)))
            .get("id").asString
        bob.write(group, "Chapter one tonight")
        activity.openChats()
        // Polls until the row shows the last message together with the count.
        waitFor("Bob's chat with its last message and unread count") { activity.row("Bob").containsAll(listOf("Are you around?", "2")) }
        waitFor("the group with its last message") { activity.row("Book club").contains("Chapter one tonight") }

        // a typing client repeats its action every few seconds, as the row shows it only until its next redraw
        var typed = 0L
        waitFor("Bob typing") {
            // Sends a new typing action at most every 2000 ms while polling, so the indicator
            // keeps being renewed until the row is seen showing it.
            if (System.currentTimeMillis() - typed > 2000) typed = System.currentTimeMillis().also { bob.ask("channel.action", obj("id" to dm, "action" to "typing")) }
            activity.row("Bob").contains(activity.getString(R.string.typing))
        }

        // A third message must replace the row's last message and raise the count from 2 to 3.
        bob.write(dm, "Hello?")
        waitFor("the new message and count") { activity.row("Bob").containsAll(listOf("Hello?", "3")) }
        // Tapping a row must open that chat's message list in the same activity.
        activity.rowView("Bob")!!.performClick()
        waitFor("the chat screen") { activity.fragments().any { it is MessageListFragment } }
    }

    @Test
    fun chatsMadeBeforeSignInAreListedAfterIt() {
        val nora = Party("+12025560581", "Nora")
        // The account is created without signing in, so these chats exist before the app first
        // loads its list.
        val me = Party(server.createAccount(phone = "+12025560580", firstName = "Me"))
        nora.write(nora.dm(me.id), "Welcome aboard")
        nora.write(nora.ask("channel.create", obj("channelType" to "Group", "title" to "Garden club", "recipients" to listOf(me.id))).s("id")!!, "Seeds on Sunday")
        // Sign-in comes after the chats exist, so the list must be filled from the server's stored
        // chats.
        val activity = signedIn("+12025560580")
        activity.openChats()
        waitFor("Nora's chat") { activity.row("Nora").contains("Welcome aboard") }
        waitFor("the group") { activity.row("Garden club").contains("Seeds on Sunday") }
        // Gives any late reload time to run, so duplicate rows would already be on screen when
        // counted.
        idle()
        val titles = activity.shown().filterIsInstance<ChatListAdapter.ChatRow>().map { it.titleTv.text.toString() }.toList()
        // Each title must appear exactly once, so the expected counts are [1, 1]; a chat listed
        // twice would give 2.
        assertEquals(listOf(1, 1), listOf("Nora", "Garden club").map { t -> titles.count { it == t } })
    }

    @Test
    fun rowActionsMarkReadPinMuteClearAndDelete() {
        val carol = Party("+12025550211", "Carol")
        val (activity, me) = signedInAs("+12025550210")
        val dm = carol.dm(me.id)
        carol.write(dm, "One", "Two")
        // Two unread messages, so the tab badge must read 2 before the list opens.
        activity.openChats(unread = 2)
        waitFor("Carol's chat unread") { activity.row("Carol").contains("2") }

        activity.rowAction("Carol", activity.getString(R.string.mark_as_read))
        // Marking read must reset this account's unread counter on the server, not just hide the
        // row's badge.
        waitFor("read on the server") { me.mine(dm)?.get("unread")?.asInt == 0 }
        waitFor("the badge gone") { !activity.row("Carol").contains("2") }

        // Pin and unpin are run in turn; the row's icon list must gain the pin drawable and then
        // lose it.
        activity.rowAction("Carol", activity.getString(R.string.pin))
        waitFor("the pin shown") { activity.rowIcons("Carol").contains(R.drawable.ic_pin) }
        activity.rowAction("Carol", activity.getString(R.string.unpin))
        waitFor("the pin gone") { !activity.rowIcons("Carol").contains(R.drawable.ic_pin) }

        // The menu item's label is built from two strings joined by a space, with the second in
        // lower case.
        val disable = "${activity.getString(R.string.disable)} ${activity.getString(R.string.notification).lowercase()}"
        activity.rowAction("Carol", disable)
        // Muting asks for confirmation in a dialog whose confirm text is the same word.
        activity.click(activity.getString(R.string.disable))
        // Waits for this account's copy of the channel to report deliveryOption 1 after muting.
        waitFor("muted on the server") { me.channel(dm)?.get("deliveryOption")?.asInt == 1 }
        waitFor("the mute shown") { activity.rowIcons("Carol").contains(R.drawable.ic_volume_off_black_24dp) }

        activity.rowAction("Carol", activity.getString(R.string.delete_chat_his))
        // Clearing history empties the chat for this account only; the next line checks that the
        // sender still has both messages.
        waitFor("the history cleared on the server") { me.messages(dm).isEmpty() }
        assertEquals(listOf("One", "Two"), carol.messages(dm).mapNotNull { it.s("body") })

        activity.rowAction("Carol", activity.getString(R.string.delete))
        // Deleting the chat must set status 1 on this account's recipient entry and drop the row
        // from the list.
        waitFor("the chat hidden on the server") { me.mine(dm)?.get("status")?.asInt == 1 }
        waitFor("the row gone") { activity.rowView("Carol") == null }
    }

    @Test
    fun directChatIsCreatedByPhoneNumber() {
        val dave = Party("+12025550221", "Dave")
        val (activity, me) = signedInAs("+12025550220")
        activity.openChats()
        activity.create(activity.getString(R.string.new_chat))
        val (select, _) = activity.opened(SelectContactActivity::class.java)
        // The search field is hidden until the search button, known only by its drawable, is
        // tapped.
        select.tapImage(R.drawable.ic_search)
        val search = select.field(select.getString(R.string.search))
        // a number no one has: no chat
        search.setText("+12025550229")
        // Tapping the row offered for the typed number tries to start a chat with that number.
        select.click("${select.getString(R.string.sms_to)}: +12025550229")
        waitFor("the error") { select.withText(select.getString(R.string.error_create_chat)) != null }
        select.press(select.getString(R.string.ok))
        // After the refusal for a number with no account, the server must hold no channel for this
        // account.
        assertTrue(me.channels().isEmpty())

        search.setText("+12025550221")
        select.click("${select.getString(R.string.sms_to)}: +12025550221")
        // A known number starts the chat screen from the contact picker, which carries the new
        // channel's id in its bundle extra.
        val (chat, intent) = select.opened(OpenFragmentActivity::class.java)
        val channelId = intent.getBundleExtra("bundle")!!.getString("channelId")
        // single also proves that only one channel was created across both attempts.
        val created = me.channels().single()
        assertEquals(created.s("id"), channelId)
        // The direct chat must have exactly the two accounts as recipients, compared as sets so
        // order is ignored.
        assertEquals(setOf(me.id, dave.id), created.objs("recipients").map { it.s("accountID") }.toSet())
        assertTrue(chat.supportFragmentManager.fragments.any { it is MessageListFragment })
    }

    @Test
    fun groupIsCreatedWithMembersTitleAndDescription() {
        val erin = Party("+12025550231", "Erin")
        val finn = Party("+12025550232", "Finn")
        val (activity, me) = signedInAs("+12025550230")
        // Both other accounts write first, so their chats exist and the tab badge reaches 2.
        erin.write(erin.dm(me.id), "Hi from Erin")
        finn.write(finn.dm(me.id), "Hi from Finn")
        activity.openChats(unread = 2)
        waitFor("both chats") { activity.rowView("Erin") != null && activity.rowView("Finn") != null }

        activity.create(activity.getString(R.string.new_group))
        val (select, selectIntent) = activity.opened(SelectContactActivity::class.java)
        select.tapImage(R.drawable.ic_search)
        val search = select.field(select.getString(R.string.search))
        // Each name is searched and selected in turn; selections carry over between searches.
        for (name in listOf("Erin", "Finn")) {
            search.setText(name)
            waitFor("$name found") { select.named(name) != null }
            var row: View = select.named(name)!!
            // Climbs from the matched text up to the first ancestor with a click listener, the
            // view that toggles the contact; with no such ancestor the cast fails at the root.
            while (!row.hasOnClickListeners()) row = row.parent as View
            row.performClick()
            idle()
        }
        // The send button ends the picking, and the picker's result goes back to the main
        // activity, which then starts the group editor.
        select.tapImage(R.drawable.ic_send)
        activity.resultOf(select, selectIntent)

        val (create, createIntent) = activity.opened(CreateChannelActivity::class.java)
        create.field(create.getString(R.string.group_name)).setText("Weekend trip")
        create.field(create.getString(R.string.description)).setText("Plans for Saturday")
        // Tapping the private-group entry must make the saved group's visibility "private", as
        // checked below.
        create.click(create.getString(R.string.private_group))
        shadowOf(create).clickMenuItem(1)
        activity.resultOf(create, createIntent)

        // Filters on type because this account already has direct chats.
        val group = me.channels().single { it.s("channelType") == "Group" }
        assertEquals("Weekend trip", group.s("title"))
        assertEquals("Plans for Saturday", group.s("topic"))
        assertEquals("private", group.s("visibility"))
        // Members compare as a set: the creator plus both picked contacts.
        assertEquals(setOf(me.id, erin.id, finn.id), group.objs("recipients").map { it.s("accountID") }.toSet())
        // The server must list the group for a picked member as well.
        waitFor("Erin told of the group") { erin.channels().any { it.s("title") == "Weekend trip" } }
        waitFor("the new group's chat") { activity.fragments().any { it is MessageListFragment } }
    }

    /** Long-presses the shown row with [text] (its nearest view that takes long presses). */
    private fun Activity.longPress(text: String) {
        waitFor("'$text' on screen") { withText(text) != null }
        var v: View = withText(text)!!
        // Climbs to the nearest long-clickable ancestor, since the text view itself usually
        // ignores long presses.
        while (!v.isLongClickable) v = v.parent as View
        v.performLongClick()
        idle()
    }

    /** Taps the dialog button with this text (the dialog's title may carry the same text). */
    private fun Activity.press(text: String) {
        // Only Buttons are matched, ignoring case, so a dialog title with the same text is never
        // tapped.
        waitFor("button '$text'") { shown().filterIsInstance<android.widget.Button>().any { it.text.toString().equals(text, true) } }
        shown().filterIsInstance<android.widget.Button>().first { it.text.toString().equals(text, true) }.performClick()
        idle()
    }

    /** From the chat list: the chat [title], then its details from the chat screen's bar. */
    private fun MainActivity.openDetails(title: String) {
        openChats()
        waitFor("the row '$title'") { rowView(title) != null }
        // Opening the chat then its details reuses detailsFromChat so both entry points share the
        // retry logic.
        rowView(title)!!.performClick()
        detailsFromChat(title)
    }

    /** The details of the chat [title] on screen, from its bar. */
    private fun MainActivity.detailsFromChat(title: String) {
        waitFor("the chat screen") { fragments().any { it is MessageListFragment } }
        // Takes the first action bar on screen as the chat screen's bar.
        val bar = shown().filterIsInstance<nexus.chatui.widgets.rows.RowActionBar>().first()
        // Waits for the bar to show the chat title, which shows the right chat is open.
        waitFor("the chat's bar") { bar.all().any { it is TextView && it.text.toString() == title } }
        // the bar opens the details once the chat has loaded: tapped again until then
        waitFor("the chat details") {
            // Each poll taps the bar again and idles, so taps made before the chat loaded do no
            // harm.
            bar.performClick()
            idle()
            fragments().any { it is nexus.chatui.chat.ChatDetailsFragment }
        }
    }

    /** The edit screen of the chat [title], from its details. */
    private fun MainActivity.openEdit(title: String): Activity {
        // Goes from the chat list through the chat screen and its details to the editor.
        openDetails(title)
        return editFromDetails()
    }

    /** The edit screen of the chat whose details are shown. */
    private fun MainActivity.editFromDetails(): Activity {
        // Takes the toolbar whose menu holds the edit item, skipping other toolbars on screen.
        val toolbar = shown().filterIsInstance<androidx.appcompat.widget.Toolbar>().first { it.menu.findItem(R.id.menu_edit) != null }
        // the edit item opens the editor once the details have loaded: tapped again until then
        var intent: Intent? = null
        waitFor("the edit screen") {
            // Fires the edit item directly through the menu, as if chosen, on each poll.
            toolbar.menu.performIdentifierAction(R.id.menu_edit, 0)
            idle()
            // Drains started intents the same way as opened, keeping the one for the editor.
            generateSequence { shadowOf(this).nextStartedActivity }
                .firstOrNull { it.component?.className == nexus.chatui.chat.EditChatDetailsActivity::class.java.name }?.let { intent = it } != null
        }
        return Robolectric.buildActivity(nexus.chatui.chat.EditChatDetailsActivity::class.java, intent).setup().get()
    }

    /**
     * Text of the most recent toast, or null if none has been shown.
     */
    private fun toast() = org.robolectric.shadows.ShadowToast.getTextOfLatestToast()

    /**
     * Unlike channel, first() throws if the server returns no channel; a member missing from its
     * recipients gives null.
     */
    private fun Party.member(channelId: String, accountId: String) =
        ask("channel.get", obj("channelIds" to listOf(channelId))).objs("channels").first()
            .objs("recipients").firstOrNull { it.s("accountID") == accountId }

    @Test
    fun chatDetailsListMembersBlacklistRemoveAndLeave() {
        val otto = Party("+12025550243", "Otto")
        val gus = Party("+12025550241", "Gus")
        val hana = Party("+12025550242", "Hana")
        val (activity, me) = signedInAs("+12025550240")
        val nina = Party("+12025550244", "Nina")
        // Another account owns the group and this account is made its administrator, so it may
        // add, blacklist and remove members.
        val team = otto.group("Team", listOf(me.id, gus.id, hana.id), admin = me.id)
        // A message from the account to be added gives this account a chat with it before the
        // picker opens.
        nina.write(nina.dm(me.id), "Hi")
        activity.openDetails("Team")
        waitFor("the members") { activity.withText("Gus") != null && activity.withText("Hana") != null }

        activity.click(activity.getString(R.string.add_members))
        val (select, selectIntent) = activity.opened(SelectContactActivity::class.java)
        select.tapImage(R.drawable.ic_search)
        select.field(select.getString(R.string.search)).setText("Nina")
        waitFor("Nina found") { select.named("Nina") != null }
        var row: View = select.named("Nina")!!
        while (!row.hasOnClickListeners()) row = row.parent as View
        row.performClick()
        idle()
        select.tapImage(R.drawable.ic_send)
        activity.resultOf(select, selectIntent)
        // Waits for the added member's status on the server to read 0.
        waitFor("Nina added on the server") { me.member(team, nina.id)?.get("status")?.asInt == 0 }
        waitFor("Nina among the members") { activity.withText("Nina") != null }

        activity.longPress("Hana")
        activity.click(activity.getString(R.string.add_to_black_list))
        waitFor("Hana blacklisted on the server, and the user told") {
            // Needs both the status 3 the server reports after blacklisting and the confirmation
            // toast.
            me.member(team, hana.id)?.get("status")?.asInt == 3 && toast() == activity.getString(R.string.user_to_blacklist)
        }

        // the edit screen's blacklist shows her; a tap takes her off it
        val edit = activity.editFromDetails()
        edit.click(edit.getString(R.string.edit_list))
        val (black, _) = edit.opened(nexus.chatui.chat.BlackListActivity::class.java)
        black.click("Hana")
        black.press(black.getString(R.string.ok))
        // After the tap and OK, any status other than 3 counts as taken off the list.
        waitFor("Hana off the blacklist on the server") { me.member(team, hana.id)?.get("status")?.asInt != 3 }

        activity.longPress("Gus")
        activity.click(activity.getString(R.string.remove_from_group))
        activity.press(activity.getString(R.string.delete))
        waitFor("Gus removed on the server, and the user told") {
            // Waits for status 2 on the removed member together with a toast built from two
            // strings joined by a space.
            me.member(team, gus.id)?.get("status")?.asInt == 2 &&
                toast() == "${activity.getString(R.string.user)} ${activity.getString(R.string.remove_from_group)}"
        }
        // The removed member's own channel list must no longer hold the group.
        waitFor("Gus told") { gus.channels().none { it.s("id") == team } }

        // the owner can't be removed: the refusal is shown
        activity.longPress("Otto")
        activity.click(activity.getString(R.string.remove_from_group))
        activity.press(activity.getString(R.string.delete))
        // Removing the group's owner must bring up the refusal text, closed with OK.
        waitFor("the refusal") { activity.withText(activity.getString(R.string.error_chat_delete_user)) != null }
        activity.press(activity.getString(R.string.ok))

        activity.click(activity.getString(R.string.leave_group))
        // The confirm button reads the same as the entry that opened the dialog; press picks the
        // Button.
        activity.press(activity.getString(R.string.leave_group))
        waitFor("left on the server") { me.channels().none { it.s("id") == team } }
    }

    @Test
    fun chatDetailsEditTitleDescriptionPhotoAndPublicLink() {
        val ivy = Party("+12025550251", "Ivy")
        val (activity, me) = signedInAs("+12025550250")
        // made from another device of the user's; Ivy's greeting brings it to this one
        val club = me.ask("channel.create", obj("channelType" to "Group", "title" to "Chess", "recipients" to listOf(ivy.id)))
            .get("id").asString
        ivy.write(club, "Hello all")
        // A second group takes the link "goclub", so the first attempt below must be refused.
        val other = ivy.ask("channel.create", obj("channelType" to "Group", "title" to "Go")).get("id").asString
        ivy.ask("channel.update", obj("id" to other, "url" to "goclub"))
        val edit = activity.openEdit("Chess")

        // the public link: a taken one is refused, a free one is checked and saved
        edit.click(edit.getString(R.string.private_group))
        // The visibility screen holds the link field.
        val (type, _) = edit.opened(nexus.chatui.chat.ChannelTypeActivity::class.java)
        val link = type.field(type.getString(R.string.link_hint))
        link.setText("goclub")
        waitFor("the link refused") { type.withText(type.getString(R.string.url_already_taken)) != null }
        link.setText("chessclub")
        // A free link is confirmed by text built as the link, a space, then the availability
        // string.
        waitFor("the link free") { type.withText("chessclub ${type.getString(R.string.is_available)}") != null }
        shadowOf(type).clickMenuItem(1)
        waitFor("the link on the server") { me.channel(club)?.s("url") == "chessclub" }
        // The refused link must stay with the group that already had it.
        assertEquals("goclub", ivy.channel(other)?.s("url"))

        // the photo: picked, cut, uploaded and made the group's icon
        waitFor("the title loaded") { edit.shown().filterIsInstance<EditText>().any { it.text.toString() == "Chess" } }
        // The photo entry opens the menu that pickPhoto drives from this screen.
        edit.click(edit.getString(R.string.set_group_photo))
        edit.pickPhoto()
        // The group's icon value must name a file the server has stored.
        waitFor("the photo on the server") { me.channel(club)?.s("icon")?.let { server.files[it] } != null }
        waitFor("the confirmation") { org.robolectric.shadows.ShadowToast.getTextOfLatestToast() == edit.getString(R.string.icon_changed) }
        // Lets pending server traffic settle before the title is edited, so a late reload does not
        // overwrite the typed text.
        caughtUp()

        // title and description
        edit.shown().filterIsInstance<EditText>().first { it.text.toString() == "Chess" }.setText("Chess club")
        edit.field(edit.getString(R.string.description)).setText("Tuesdays at six")
        // Saving sends title and description together; both are checked in one poll.
        shadowOf(edit).clickMenuItem(1)
        waitFor("the new title and description on the server") {
            me.channel(club)?.let { it.s("title") == "Chess club" && it.s("topic") == "Tuesdays at six" } == true
        }
        // The other member's copy of the channel must show the new title too.
        waitFor("Ivy sees the new title") { ivy.channel(club)?.s("title") == "Chess club" }
    }

    @Test
    fun searchFindsOwnChatsPeopleAndAPublicGroupToJoin() {
        val jack = Party("+12025550261", "Jack")
        // Sets a last name directly on the server's account record so a partial, lower-case search
        // on it can find the full name.
        Party("+12025550262", "Kim").also { server.accounts[it.id]!!.lastName = "Zimmerman" }
        val (activity, me) = signedInAs("+12025550260")
        jack.write(jack.dm(me.id), "Hello")
        // A group with "global" visibility that this account is not in, so only search can reach
        // it.
        val hiking = jack.ask("channel.create", obj("channelType" to "Group", "title" to "Hiking club", "visibility" to "global")).s("id")!!
        activity.openChats(unread = 1)
        waitFor("Jack's chat") { activity.rowView("Jack") != null }
        val toolbar = activity.shown().filterIsInstance<androidx.appcompat.widget.Toolbar>().first { it.menu.findItem(R.id.menu_main_search) != null }
        // Fires the toolbar's search item, which replaces the list with the search screen.
        toolbar.menu.performIdentifierAction(R.id.menu_main_search, 0)
        waitFor("the search screen") { activity.fragments().any { it is nexus.chatui.search.SearchFragment } }
        val search = activity.field(activity.getString(R.string.search))

        search.setText("Jack")
        // A local result needs both the local results header and the chat's title on screen.
        waitFor("Jack's chat found") { activity.withText(activity.getString(R.string.local_search)) != null && activity.withText("Jack") != null }

        search.setText("zimmer")
        // "zimmer" must match the last name, shown as first and last name.
        waitFor("Kim found on the server") { activity.withText("Kim Zimmerman") != null }

        search.setText("hiking")
        waitFor("the public group found") { activity.withText("Hiking club") != null }
        // Tapping the found group opens its chat even though this account is not a member.
        activity.click("Hiking club")
        waitFor("the group's chat") { activity.fragments().any { it is MessageListFragment } }

        // join: the details of a public group one is not in offer to join it
        activity.detailsFromChat("Hiking club")
        // The join control appears in the group's details only for a non-member.
        activity.click(activity.getString(R.string.join))
        // Checked from the creator's side: this account's status in the group must become 0.
        waitFor("joined on the server") { jack.member(hiking, me.id)?.get("status")?.asInt == 0 }
        waitFor("the group now to leave") { activity.withText(activity.getString(R.string.leave_group)) != null }
        assertTrue(me.channels().any { it.s("id") == hiking })
        // back in the chat, the member may now write
        activity.onBackPressedDispatcher.onBackPressed()
        // The input becomes visible in the chat once the account has joined.
        waitFor("the chat's input") { activity.fragments().filterIsInstance<MessageListFragment>().singleOrNull()?.chatEnterView?.isShown == true }
    }

    @Test
    fun aRoleIsAddedWithTheChosenPermissionsGivenAMemberAndDeleted() {
        val lea = Party("+12025550271", "Lea")
        val max = Party("+12025560501", "Max")
        val (activity, me) = signedInAs("+12025550270")
        // This account is made administrator so it may manage roles in the group.
        val crew = lea.group("Crew", listOf(me.id, max.id), admin = me.id)
        val edit = activity.openEdit("Crew")
        edit.click(edit.getString(R.string.add_new_role))
        val (role, _) = edit.opened(nexus.chatui.chat.CreateRoleActivity::class.java)
        // The role name is the screen's first text field.
        val name = role.shown().filterIsInstance<EditText>().first()
        // A two-letter name must bring up the minimum-length message before a valid one is typed.
        name.setText("ab")
        waitFor("a short name refused") { role.withText(role.getString(R.string.rolename_min)) != null }
        name.setText("mods")
        role.click(role.getString(R.string.ban_recipients))
        // With the name "mods" the server stores the role as "@mods".
        shadowOf(role).clickMenuItem(5)
        waitFor("the role on the server") { me.channel(crew)?.objs("roles")?.any { it.s("name") == "@mods" } == true }
        val perms = me.channel(crew)!!.objs("roles").first { it.s("name") == "@mods" }.getAsJsonArray("permissions").map { it.asInt }
        // After the one tap on the ban entry, the saved list is 0 to 10 with 8 removed: [0, 1, 2,
        // 3, 4, 5, 6, 7, 9, 10].
        assertEquals((0..10).toList() - 8, perms)

        // the role's screen: a member picked among the group's is given the role
        edit.click("@mods")
        // Tapping the role's name in the editor opens that role's own screen.
        val (role2, _) = edit.opened(nexus.chatui.chat.EditRoleActivity::class.java)
        role2.click(role2.getString(R.string.add_members))
        val (pick, pickIntent) = role2.opened(nexus.chatui.chat.SelectParticipantsActivity::class.java)
        pick.click("Max")
        shadowOf(pick).clickMenuItem(5)
        // The participant picker was started by the role screen, so its result goes back there.
        role2.resultOf(pick, pickIntent)
        waitFor("Max given the role on the server") { me.member(crew, max.id)?.s("role") == "@mods" }
        // Waits for pending updates so the editor lists the role again before it is reopened.
        caughtUp()

        // its permissions changed: banning granted too
        edit.click("@mods")
        val (role3, _) = edit.opened(nexus.chatui.chat.EditRoleActivity::class.java)
        // The same tap on the role's screen must bring the list back to all of 0 to 10.
        role3.click(role3.getString(R.string.ban_recipients))
        shadowOf(role3).clickMenuItem(5)
        waitFor("the new permissions on the server") {
            // Sorted before comparing, so only the set of permissions matters.
            me.channel(crew)?.objs("roles")?.first { it.s("name") == "@mods" }?.getAsJsonArray("permissions")?.map { it.asInt }?.sorted() == (0..10).toList()
        }

        // and deleted
        edit.click("@mods")
        val (role4, _) = edit.opened(nexus.chatui.chat.EditRoleActivity::class.java)
        // Waits until the role's members have loaded before deleting it.
        waitFor("the role loaded") { role4.withText("Max") != null }
        shadowOf(role4).clickMenuItem(4)
        waitFor("the role gone on the server") { me.channel(crew)?.objs("roles")?.none { it.s("name") == "@mods" } == true }
    }

    @Test
    fun broadcastChannelIsCreatedWithPhoto() {
        val (activity, me) = signedInAs("+12025550280")
        activity.openChats()
        activity.create(activity.getString(R.string.new_channel))
        val (create, createIntent) = activity.opened(CreateChannelActivity::class.java)
        // Saving with an empty name must set an error on the name field rather than create the
        // channel.
        shadowOf(create).clickMenuItem(1)
        waitFor("the name asked for") { create.field(create.getString(R.string.channel_name)).error != null }
        create.field(create.getString(R.string.channel_name)).setText("Town news")
        val setPhoto = create.getString(R.string.set_channel_photo)
        // The photo entry must be tapped before pickPhoto, which drives the menu it opens.
        create.click(setPhoto)
        create.pickPhoto()
        // the photo is uploaded while the screen stays open; its link comes back enabled once done
        waitFor("the photo uploaded") { create.withText(setPhoto)!!.isEnabled }
        shadowOf(create).clickMenuItem(1)
        // The result goes back to the main activity, which then opens the new channel.
        activity.resultOf(create, createIntent)
        val channel = me.channels().single()
        // The broadcast channel must be saved with type "Broadcast" and visibility "global".
        assertEquals(listOf("Broadcast", "Town news", "global"), listOf(channel.s("channelType"), channel.s("title"), channel.s("visibility")))
        // The creator must be the channel's only recipient.
        assertEquals(listOf(me.id), channel.objs("recipients").map { it.s("accountID") })
        // The icon must name a stored file with some bytes in it.
        assertTrue(server.files.getValue(channel.s("icon")!!).bytes.isNotEmpty())
        waitFor("the new channel's chat") { activity.fragments().any { it is MessageListFragment } }
    }
}
