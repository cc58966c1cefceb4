/*
 * Drives the app's contact features end to end under Robolectric: a content provider serves a
 * phone book the test fills, the app signs in against the test server, and each test works the UI
 * and then polls both the server's contact store and the app's contact controller. The @Before
 * hook empties the shared phone book and registers the provider again before every test, so one
 * test's rows never reach the next. Helpers find views by their visible text, climb to the nearest
 * clickable ancestor, and take started activities from the shadow to build them by hand. Waits
 * poll through waitFor instead of sleeping.
 */
package nexus.contact

import android.Manifest
import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.textfield.TextInputLayout
import nexus.chatui.contact.AddEditContactActivity
import nexus.chatui.contact.SearchNumberActivity
import us.jalrelin.app.ui.settings.AppSettingsActivity
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.widget.EditText
import androidx.core.view.children
import com.google.android.material.bottomnavigation.BottomNavigationView
import android.app.Application
import kotlinx.coroutines.runBlocking
import nexus.core.NCPCore
import nexus.core.controllers.getAccount
import stubserver.changePhone
import nexus.call.getCallKit
import nexus.chatui.ChatUiController
import nexus.chat.chatKit
import nexus.chatui.chatmedia.ChatMediaActivity
import nexus.chatui.contact.SelectContactActivity
import nexus.contact.methods.DeleteAllContacts
import nexus.chatui.messagelist.MessageListFragment
import nexus.core.methods.publicmethods.PublicMessage
import stubserver.liveCalls
import stubserver.o
import stubserver.obj
import stubserver.objs
import stubserver.s
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import us.jalrelin.app.AppTest
import us.jalrelin.app.R
import us.jalrelin.app.ui.MainActivity
import us.jalrelin.app.ui.login.LoginFragment

/** Phone-book sync, the contacts tab and search, add / edit, delete one / all, contact details, pushes. */
class ContactTest : AppTest() {
    /** The phone book: Robolectric's contacts provider, filled by the test (id, first, last, number). */
    class PhoneBook : ContentProvider() {
        /**
         * Lives in the companion, so every provider instance and every query reads the same list;
         * a test that edits it changes what the next sync sees. Each entry is id, first name, last
         * name, number, read by index 0 to 3.
         */
        companion object { val people = mutableListOf<Array<String>>() }
        override fun onCreate() = true
        /**
         * Answers three URIs: one raw-contact row per entry, phone rows for the entry whose id
         * ends the selection, and one data row per entry. Any other URI gets an empty cursor with
         * the asked-for columns.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
            val c = MatrixCursor(projection ?: arrayOf())
            // Fills each row in projection order and leaves null in any column the map lacks. For
            // example, projection [CONTACT_ID, NUMBER, LABEL] gives [id, number, null]. The
            // projection is only dereferenced once a row is added.
            val row = { values: Map<String, Any?> -> c.addRow(projection!!.map { values[it] }.toTypedArray<Any?>()) }
            when (uri) {
                // Each raw-contact row sets only VERSION, always to "1"; every other asked-for
                // column is null.
                ContactsContract.RawContacts.CONTENT_URI -> people.forEach { row(mapOf(ContactsContract.RawContacts.VERSION to "1")) }
                // Matches by text suffix "= " plus the id, so a selection ending "= 1" picks every
                // entry with id "1", which is how one contact gets two numbers. "= 11" does not
                // end with "= 1", so ids do not collide. A selection that binds the id through
                // args matches nothing.
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI -> people.filter { selection!!.endsWith("= " + it[0]) }.forEach {
                    // Every number is reported as mobile whatever the entry holds.
                    row(mapOf(ContactsContract.CommonDataKinds.Phone.CONTACT_ID to it[0], ContactsContract.CommonDataKinds.Phone.NUMBER to it[3],
                        ContactsContract.CommonDataKinds.Phone.TYPE to ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE))
                }
                ContactsContract.Data.CONTENT_URI -> people.forEach {
                    // One id fills _ID, CONTACT_ID and RAW_CONTACT_ID. The display name is "first
                    // last", with first and last name in DATA2 and DATA3. Two entries with the
                    // same id give two data rows.
                    row(mapOf(ContactsContract.Data._ID to it[0], ContactsContract.Data.CONTACT_ID to it[0], ContactsContract.Data.RAW_CONTACT_ID to it[0],
                        ContactsContract.Data.DISPLAY_NAME_PRIMARY to "${it[1]} ${it[2]}", ContactsContract.Data.DATA2 to it[1], ContactsContract.Data.DATA3 to it[2]))
                }
            }
            return c
        }
        /**
         * The write methods change nothing: inserts return null and deletes and updates report
         * zero rows, so app writes leave people as the test set it.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    @Before
    fun phoneBook() {
        // Cleared before registering, since the companion list outlives each test instance.
        PhoneBook.people.clear()
        // Registered under ContactsContract.AUTHORITY, so the app's ContentResolver queries on the
        // contacts URIs reach PhoneBook.
        Robolectric.setupContentProvider(PhoneBook::class.java, ContactsContract.AUTHORITY)
        // Without this grant the app cannot read the phone book, and no sync would happen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS)
    }

    /**
     * Matches the tab by its title, not a menu id, and waits first, because the bottom bar shows
     * only after sign-in finishes. Setting selectedItemId switches tabs the way a tap would.
     */
    private fun MainActivity.openContacts() {
        val title = getString(R.string.tab_contacts)
        waitFor("the contacts tab") { shown().filterIsInstance<BottomNavigationView>().any { n -> n.menu.children.any { it.title == title } } }
        val nav = shown().filterIsInstance<BottomNavigationView>().first()
        nav.selectedItemId = nav.menu.children.first { it.title == title }.itemId
    }

    /** The stand-in's book of this owner: localID -> contact. */
    private fun book(owner: String): Map<*, *> =
        (server.part<Any>("contact") { HashMap<String, Any>() } as Map<*, *>)[owner] as? Map<*, *> ?: emptyMap<Any, Any>()

    /** A contact row that shows both names. */
    private fun Activity.listed(first: String, last: String) =
        shown().filterIsInstance<TextView>().any { it !is EditText && it.text.contains(first) && it.text.contains(last) }

    @Test
    fun phoneBookSyncsAndShowsInTheContactsTabAndSearchFilters() {
        // Only the second number gets an account, so the registered list checked at the end holds
        // one name.
        PhoneBook.people += arrayOf("1", "Alice", "Archer", "+12025550111")
        PhoneBook.people += arrayOf("2", "Bob", "Baker", "+12025550112")
        server.createAccount(phone = "+12025550112", firstName = "Bob")
        val activity = signedIn("+12025550110")
        activity.openContacts()
        val me = server.accountId("+12025550110")!!
        // Both entries reach the server, including the one with no account.
        waitFor("the stand-in holds the phone book") { book(me).size == 2 }
        waitFor("both contacts listed") { activity.listed("Alice", "Archer") && activity.listed("Bob", "Baker") }
        val search = activity.shown().filterIsInstance<EditText>().first { it.hint == activity.getString(nexus.chatui.R.string.search) }
        // Lowercase "ali" must still match "Alice", so the test expects the filter to ignore case.
        search.setText("ali")
        waitFor("only Alice") { activity.listed("Alice", "Archer") && !activity.listed("Bob", "Baker") }
        // The true argument returns only contacts linked to an account, the same call registered()
        // makes.
        val registered = runBlocking { NCPCore.getInstance().getContactKit().controller.getContactsList(true) }
        assertEquals(listOf("Bob"), registered.map { it.contact.firstName })
    }

    /** The accounts the app links to its contacts (the registered list), by contact name. */
    private fun registered() = runBlocking { NCPCore.getInstance().getContactKit().controller.getContactsList(true) }
        .filter { it.selectedAccountId != null }.associate { it.contact.firstName to it.selectedAccountId }

    @Test
    fun contactsJoinChangeTheirNumberAndAreDeleted() {
        // Four entries, and the first has no account until later; the other three register before
        // sign-in.
        PhoneBook.people += arrayOf("1", "Carol", "Cole", "+12025550511")
        PhoneBook.people += arrayOf("2", "Dave", "Dunn", "+12025550512")
        PhoneBook.people += arrayOf("3", "Eve", "East", "+12025550513")
        PhoneBook.people += arrayOf("4", "Finn", "Ford", "+12025560611")
        val dave = server.createAccount(phone = "+12025550512", firstName = "Dave")
        val eve = server.createAccount(phone = "+12025550513", firstName = "Eve")
        val finn = server.createAccount(phone = "+12025560611", firstName = "Finn")
        val activity = signedIn("+12025550510")
        activity.openContacts()
        // Waits on the list and the linked map together, so the later steps start from a finished
        // sync.
        waitFor("the book synced") { activity.listed("Carol", "Cole") && registered() == mapOf("Dave" to dave, "Eve" to eve, "Finn" to finn) }
        // joined: Carol signs up with the number in the book
        val carol = server.createAccount(phone = "+12025550511", firstName = "Carol")
        // The test does not reopen the tab, so the link must come from the app reacting to the
        // server while it runs.
        waitFor("Carol joined") { registered()["Carol"] == carol }
        // changed: Dave's account moves to a number the book does not hold
        server.changePhone(dave, "+12025550519")
        // The new number is absent from the phone book, so the link must drop.
        waitFor("Dave unlinked") { "Dave" !in registered() }
        // removed: Finn's account drops its number
        server.changePhone(finn, null)
        waitFor("Finn unlinked") { "Finn" !in registered() }
        // deleted: Eve's account is deleted
        server.deleteAccount(eve)
        // Equality, not just absence, checks that only the late joiner is still linked.
        waitFor("Eve unlinked") { registered() == mapOf("Carol" to carol) }
        // The account record stays in the local store, marked DELETED, rather than being removed.
        val gone = runBlocking { NCPCore.getInstance().getAccount().getAccountByIdSync(eve) }
        assertEquals("DELETED", gone?.status)
        // The phone-book row stays listed after its account is deleted; only the link goes.
        assertTrue(activity.listed("Eve", "East"))
    }

    /** The stand-in's direct chat of [a] and [b], as [a] sees it. */
    private fun dm(a: AppTest.Party, b: String) = a.ask("channel.get.all", com.google.gson.JsonObject()).objs("channels")
        .firstOrNull { c -> c.s("channelType") == "DM" && c.objs("recipients").map { it.s("accountID") }.toSet() == setOf(a.id, b) }

    @Test
    fun contactDetailsOpenAChatShareTheContactMuteShowMediaAndCall() {
        PhoneBook.people += arrayOf("1", "Hana", "Hill", "+12025560601")
        val hana = Party("+12025560601", "Hana")
        val ivy = Party("+12025560602", "Ivy")
        val activity = signedIn("+12025560600")
        val me = Party(server.accountId("+12025560600")!!)
        // Ivy writes first, so a direct chat with Ivy exists for the share picker later.
        val toIvy = ivy.dm(me.id)
        ivy.write(toIvy, "Hello")
        activity.openContacts()
        waitFor("Hana linked and listed") { registered()["Hana"] == hana.id && activity.listed("Hana", "Hill") }
        var row: View = activity.shown().filterIsInstance<TextView>().first { it !is EditText && it.text.contains("Hana") && it.text.contains("Hill") }
        // The text view has no click listener itself, so the loop climbs to the first ancestor
        // that has one. If none does, the cast of a non-View parent fails and the test errors.
        while (!row.hasOnClickListeners()) row = row.parent as View
        row.performClick()
        val chat = activity.getString(nexus.chatui.R.string.chat).lowercase()
        // Both labels must show before acting, which confirms the linked account's details opened
        // and not a bare contact.
        waitFor("the details of Hana's account") { activity.withText(chat) != null && activity.withText(activity.getString(nexus.chatui.R.string.block_user)) != null }

        // chat: a direct chat with Hana is made and opened
        activity.click(chat)
        waitFor("the chat screen") { activity.fragments().any { it is MessageListFragment } }
        // Opening the chat must have created the direct chat on the server; its server id is kept
        // to check the media screen later.
        val withHana = dm(me, hana.id)!!.s("id")!!
        activity.onBackPressedDispatcher.onBackPressed()
        waitFor("the details again") { activity.withText(activity.getString(nexus.chatui.R.string.share_contact)) != null }

        // share: the contact card goes to the chat picked
        activity.click(activity.getString(nexus.chatui.R.string.share_contact))
        var pick: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
        waitFor("the chat picker") {
            // Each poll takes started-for-result intents off the shadow until the picker turns up.
            // The "?: pick" keeps a match found on an earlier poll, since taking an intent removes
            // it.
            pick = generateSequence { shadowOf(activity).nextStartedActivityForResult }
                .firstOrNull { it.intent.component?.className == SelectContactActivity::class.java.name } ?: pick
            pick != null
        }
        // The shadow only records the intent, so the picker is built from it here.
        val picker = Robolectric.buildActivity(SelectContactActivity::class.java, pick!!.intent).setup().get()
        picker.click("Ivy")
        assertTrue(picker.isFinishing)
        // Feeds the picker's result code and data back to the details activity, as if the picker
        // had returned.
        shadowOf(activity).receiveResult(pick!!.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        waitFor("the card in Ivy's chat") { ivy.messages(toIvy).any { it.get("type").asInt == PublicMessage.MessageType.CONTACT } }
        val card = ivy.messages(toIvy).first { it.get("type").asInt == PublicMessage.MessageType.CONTACT }.o("media")!!.o("contact")!!
        // The card carries the number, first name and last name from the phone book.
        assertEquals(listOf("+12025560601", "Hana", "Hill"), listOf(card.s("phoneNumber"), card.s("firstName"), card.s("lastName")))

        // mute: notifications of the chat with Hana are disabled
        activity.click(activity.getString(nexus.chatui.R.string.notifications))
        activity.click(activity.getString(nexus.chatui.R.string.disable))
        // The server's copy of the chat must report deliveryOption 1 after disabling.
        waitFor("muted on the server") { dm(me, hana.id)?.get("deliveryOption")?.asInt == 1 }

        // media: the chat's shared media opens
        activity.click(activity.getString(nexus.chatui.R.string.shared_media))
        var media: android.content.Intent? = null
        waitFor("the shared media") {
            // Same draining pattern as the picker, but with plain started activities.
            media = generateSequence { shadowOf(activity).nextStartedActivity }
                .firstOrNull { it.component?.className == ChatMediaActivity::class.java.name } ?: media
            media != null
        }
        // The app keys the media screen by its local channel id, which is looked up from the
        // server id.
        val local = runBlocking { NCPCore.getInstance().chatKit.channel.getByChannelIdSync(withHana) }!!.id
        // The intent must carry the local channel id, not the server one.
        assertEquals(local, media!!.getStringExtra("EXTRA_LOCAL_CHANNEL_ID"))
        // Building the media activity from the captured intent checks that it starts up with that
        // extra.
        Robolectric.buildActivity(ChatMediaActivity::class.java, media).setup()

        // call: an in-app call reaches Hana, who hangs up
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        activity.click(activity.getString(nexus.chatui.R.string.call).lowercase())
        // This label is formatted with the application name, so it is built the same way here.
        activity.click(activity.getString(nexus.chatui.R.string.call_to_app, NCPCore.applicationName))
        waitFor("the call to Hana") { hana.pushes("call.notify.invite").isNotEmpty() }
        val invite = hana.pushes("call.notify.invite").last().getAsJsonObject("params")
        // Hana's endpoint id comes from the server's live call, keyed by the invite's call id.
        val hanasSide = server.liveCalls.calls[invite.s("id")]!!.parties.first { it.accountId == hana.id }.id
        hana.answer("call.bye", obj("callID" to invite.s("id"), "endpointID" to hanasSide))
        // The app's call manager must drop the call once Hana sends bye.
        waitFor("the call ended in the app") { NCPCore.getInstance().getCallKit().callManager.calls.isEmpty() }
    }

    private fun <T : Activity> Activity.opened(type: Class<T>): T {
        // peek only looks at the next started activity without taking it, so if another activity
        // was started first, the wait times out.
        waitFor("${type.simpleName} started") { shadowOf(this).peekNextStartedActivity()?.component?.className == type.name }
        // Takes the intent and builds the activity from it, since Robolectric does not start it.
        return Robolectric.buildActivity(type, shadowOf(this).nextStartedActivity).setup().get()
    }

    /** Taps the row that holds this text. */
    private fun Activity.tapRow(text: String) {
        waitFor("'$text' on screen") { withText(text) != null }
        var v: View = withText(text)!!
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
        // Idles the main looper, so work posted by the click runs before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps the button with this text (a dialog's title may carry the same text). */
    private fun Activity.press(text: String) {
        // Filtering to Button skips a dialog title with the same text. The match ignores case, and
        // the wait also requires the button to be enabled.
        waitFor("button '$text'") { shown().filterIsInstance<Button>().any { it.text.toString().equals(text, true) && it.isEnabled } }
        shown().filterIsInstance<Button>().first { it.text.toString().equals(text, true) }.performClick()
        // Advances the main looper by 700 ms, so delayed posts run before the next step.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(700))
    }

    /**
     * The hint sits on the TextInputLayout two parents up; any other grandparent yields false.
     */
    private fun EditText.named(activity: Activity, hint: Int) = (parent.parent as? TextInputLayout)?.hint == activity.getString(hint)

    /**
     * Reads the server's book under server.lock and gets each contact's JSON through its private
     * json method by reflection. A missing name field appears as "null" in the string.
     */
    private fun names(owner: String) = synchronized(server.lock) { book(owner).values.map { c ->
        c!!.javaClass.getDeclaredMethod("json").apply { isAccessible = true }.invoke(c) as com.google.gson.JsonObject
    } }.map { "${it.get("firstName")?.asString} ${it.get("lastName")?.asString}" }

    @Test
    fun aContactIsAddedEditedAndDeletedFromItsDetails() {
        val activity = signedIn("+12025550130")
        val me = server.accountId("+12025550130")!!
        activity.openContacts()
        val addTitle = activity.getString(nexus.chatui.R.string.add_contact)
        waitFor("the add button") { activity.shown().filterIsInstance<MaterialToolbar>().any { t -> t.menu.children.any { it.title == addTitle } } }
        val toolbar = activity.shown().filterIsInstance<MaterialToolbar>().first { t -> t.menu.children.any { it.title == addTitle } }
        // Fires the add item through the menu, as a tap on the toolbar would.
        toolbar.menu.performIdentifierAction(toolbar.menu.children.first { it.title == addTitle }.itemId, 0)
        val search = activity.opened(SearchNumberActivity::class.java)
        // Types the digits without a plus sign.
        search.shown().filterIsInstance<EditText>().first().setText("12025550131")
        search.press(search.getString(nexus.chatui.R.string.add_contact))
        val add = search.opened(AddEditContactActivity::class.java)
        waitFor("the name fields") { add.shown().filterIsInstance<EditText>().count() >= 2 }
        add.shown().filterIsInstance<EditText>().first { it.named(add, nexus.chatui.R.string.first_name) }.setText("Erin")
        add.shown().filterIsInstance<EditText>().first { it.named(add, nexus.chatui.R.string.last_name) }.setText("Evans")
        // Fires menu item 101 on the form; the server check that follows confirms the saved name.
        shadowOf(add).clickMenuItem(101)
        waitFor("the stand-in holds Erin") { names(me) == listOf("Erin Evans") }
        // Dismisses the confirmation after saving.
        add.press(add.getString(R.string.ok))

        // the details from the list; edit from there
        waitFor("Erin listed") { activity.listed("Erin", "Evans") }
        var row: View = activity.shown().filterIsInstance<TextView>().first { it !is EditText && it.text.contains("Erin") && it.text.contains("Evans") }
        while (!row.hasOnClickListeners()) row = row.parent as View
        row.performClick()
        waitFor("the details' delete row") { activity.withText(activity.getString(nexus.chatui.R.string.delete_contact)) != null }
        // The edit button on the details screen is found by its "add" content description.
        val editBtn = activity.shown().filterIsInstance<ImageButton>().first { it.contentDescription == activity.getString(nexus.chatui.R.string.add) }
        editBtn.performClick()
        val edit = activity.opened(AddEditContactActivity::class.java)
        // Waits for the stored last name, which shows the form loaded the contact before it is
        // changed.
        waitFor("Erin loaded") { edit.shown().filterIsInstance<EditText>().any { it.text.toString() == "Evans" } }
        // The field is chosen by its current text, so only the last name changes.
        edit.shown().filterIsInstance<EditText>().first { it.text.toString() == "Evans" }.setText("Ellis")
        shadowOf(edit).clickMenuItem(101)
        waitFor("the stand-in holds the new name") { names(me) == listOf("Erin Ellis") }
        edit.press(edit.getString(R.string.ok))

        // delete from the details
        activity.click(activity.getString(nexus.chatui.R.string.delete_contact))
        // Confirms the delete dialog.
        activity.press(activity.getString(nexus.chatui.R.string.delete))
        waitFor("the stand-in forgets Erin") { book(me).isEmpty() }
        // The false argument lists all contacts, linked or not, so the local store must be empty
        // too.
        waitFor("the list forgets Erin") { runBlocking { NCPCore.getInstance().getContactKit().controller.getContactsList(false) }.isEmpty() }
    }

    @Test
    fun aContactWithTwoRegisteredNumbersLeavesTheListWhenDeleted() {
        // one row per number linked to an account; deleting the contact removes every row
        PhoneBook.people += arrayOf("1", "Lea", "Lund", "+12025560641")
        // Same id as the line before, so the provider reports one contact with two numbers, each
        // with an account.
        PhoneBook.people += arrayOf("1", "Lea", "Lund", "+12025560642")
        server.createAccount(phone = "+12025560641", firstName = "Lea")
        server.createAccount(phone = "+12025560642", firstName = "Lea")
        val activity = signedIn("+12025560640")
        activity.openContacts()
        val rows = { activity.shown().filterIsInstance<TextView>().filter { it !is EditText && it.text.contains("Lea") && it.text.contains("Lund") }.toList() }
        // One row per linked number.
        waitFor("Lea's two rows") { rows().size == 2 }
        var row: View = rows().first()
        while (!row.hasOnClickListeners()) row = row.parent as View
        row.performClick()
        activity.click(activity.getString(nexus.chatui.R.string.delete_contact))
        activity.press(activity.getString(nexus.chatui.R.string.delete))
        // A further OK press follows the delete confirmation in this case.
        activity.press(activity.getString(R.string.ok))
        waitFor("back on the list") { activity.withText(activity.getString(nexus.chatui.R.string.delete_contact)) == null }
        // Compares texts, so a failure shows which rows stayed.
        assertEquals(listOf<CharSequence>(), rows().map { it.text })
    }

    @Test
    fun aContactGoneFromThePhoneBookIsDeletedOnTheServer() {
        PhoneBook.people += arrayOf("1", "Jon", "Judd", "+12025560631")
        PhoneBook.people += arrayOf("2", "Kim", "Kent", "+12025560632")
        val activity = signedIn("+12025560630")
        val me = server.accountId("+12025560630")!!
        activity.openContacts()
        // Also waits for the saved_contacts preference, so the next launch has a stored snapshot
        // to compare the phone book against.
        waitFor("the book synced") { book(me).size == 2 && ChatUiController.preferences.getString("saved_contacts", null) != null }
        // Kim leaves the phone book; the app, opened again, tells the stand-in
        PhoneBook.people.removeAll { it[1] == "Kim" }
        // A fresh launch opens the tab again, which reads the changed phone book.
        launch().openContacts()
        waitFor("the stand-in forgets Kim") { names(me) == listOf("Jon Judd") }
        waitFor("the list forgets Kim") {
            runBlocking { NCPCore.getInstance().getContactKit().controller.getContactsList(false) }.map { it.contact.firstName } == listOf("Jon")
        }
    }

    @Test
    fun allContactsAreDeleted() {
        PhoneBook.people += arrayOf("1", "Fay", "Fox", "+12025550151")
        PhoneBook.people += arrayOf("2", "Gus", "Gray", "+12025550152")
        val activity = signedIn("+12025550150")
        val me = server.accountId("+12025550150")!!
        activity.openContacts()
        waitFor("the book synced") { book(me).size == 2 }
        // Built directly, without going through the main screen.
        val settings = Robolectric.buildActivity(AppSettingsActivity::class.java).setup().get()
        settings.tapRow(settings.getString(R.string.delete_sync_contacts))
        // The server book must empty, not just the local list.
        waitFor("the stand-in's book emptied") { book(me).isEmpty() }
        waitFor("the local contacts gone") { runBlocking { NCPCore.getInstance().getContactKit().controller.getContactsList(false) }.isEmpty() }
    }

    @Test
    fun aNewDeleteAllRequestIsWrittenAsJson() {
        // Serializes with the core's own JSON adapter, so the test sees the same field names the
        // app sends.
        val json = NCPCore.getInstance().json.adapter(DeleteAllContacts::class.java).toJson(DeleteAllContacts(DeleteAllContacts.Params()))
        // The JSON is the failure message, so a mismatch shows what was written.
        assertTrue(json, json.contains("\"method\":\"contact.delete.all\""))
    }
}
