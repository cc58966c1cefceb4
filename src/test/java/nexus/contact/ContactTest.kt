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

/** K1 phone-book sync, K2 contacts tab and search, K3 add / edit, K4 delete one / all, K5 contact details, K6 pushes. */
class ContactTest : AppTest() {
    /** The phone book: Robolectric's contacts provider, filled by the test (id, first, last, number). */
    class PhoneBook : ContentProvider() {
        companion object { val people = mutableListOf<Array<String>>() }
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
            val c = MatrixCursor(projection ?: arrayOf())
            val row = { values: Map<String, Any?> -> c.addRow(projection!!.map { values[it] }.toTypedArray<Any?>()) }
            when (uri) {
                ContactsContract.RawContacts.CONTENT_URI -> people.forEach { row(mapOf(ContactsContract.RawContacts.VERSION to "1")) }
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI -> people.filter { selection!!.endsWith("= " + it[0]) }.forEach {
                    row(mapOf(ContactsContract.CommonDataKinds.Phone.CONTACT_ID to it[0], ContactsContract.CommonDataKinds.Phone.NUMBER to it[3],
                        ContactsContract.CommonDataKinds.Phone.TYPE to ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE))
                }
                ContactsContract.Data.CONTENT_URI -> people.forEach {
                    row(mapOf(ContactsContract.Data._ID to it[0], ContactsContract.Data.CONTACT_ID to it[0], ContactsContract.Data.RAW_CONTACT_ID to it[0],
                        ContactsContract.Data.DISPLAY_NAME_PRIMARY to "${it[1]} ${it[2]}", ContactsContract.Data.DATA2 to it[1], ContactsContract.Data.DATA3 to it[2]))
                }
            }
            return c
        }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    @Before
    fun phoneBook() {
        PhoneBook.people.clear()
        Robolectric.setupContentProvider(PhoneBook::class.java, ContactsContract.AUTHORITY)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS)
    }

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
        PhoneBook.people += arrayOf("1", "Alice", "Archer", "+12025550111")
        PhoneBook.people += arrayOf("2", "Bob", "Baker", "+12025550112")
        server.createAccount(phone = "+12025550112", firstName = "Bob")
        val activity = signedIn("+12025550110")
        activity.openContacts()
        val me = server.accountId("+12025550110")!!
        waitFor("the stand-in holds the phone book") { book(me).size == 2 }
        waitFor("both contacts listed") { activity.listed("Alice", "Archer") && activity.listed("Bob", "Baker") }
        val search = activity.shown().filterIsInstance<EditText>().first { it.hint == activity.getString(nexus.chatui.R.string.search) }
        search.setText("ali")
        waitFor("only Alice") { activity.listed("Alice", "Archer") && !activity.listed("Bob", "Baker") }
        val registered = runBlocking { NCPCore.getInstance().getContactKit().controller.getContactsList(true) }
        assertEquals(listOf("Bob"), registered.map { it.contact.firstName })
    }

    /** The accounts the app links to its contacts (the registered list), by contact name. */
    private fun registered() = runBlocking { NCPCore.getInstance().getContactKit().controller.getContactsList(true) }
        .filter { it.selectedAccountId != null }.associate { it.contact.firstName to it.selectedAccountId }

    @Test
    fun contactsJoinChangeTheirNumberAndAreDeleted() {
        PhoneBook.people += arrayOf("1", "Carol", "Cole", "+12025550511")
        PhoneBook.people += arrayOf("2", "Dave", "Dunn", "+12025550512")
        PhoneBook.people += arrayOf("3", "Eve", "East", "+12025550513")
        val dave = server.createAccount(phone = "+12025550512", firstName = "Dave")
        val eve = server.createAccount(phone = "+12025550513", firstName = "Eve")
        val activity = signedIn("+12025550510")
        activity.openContacts()
        waitFor("the book synced") { activity.listed("Carol", "Cole") && registered() == mapOf("Dave" to dave, "Eve" to eve) }
        // joined: Carol signs up with the number in the book
        val carol = server.createAccount(phone = "+12025550511", firstName = "Carol")
        waitFor("Carol joined") { registered()["Carol"] == carol }
        // changed: Dave's account moves to a number the book does not hold
        server.changePhone(dave, "+12025550519")
        waitFor("Dave unlinked") { "Dave" !in registered() }
        // deleted: Eve's account is deleted
        server.deleteAccount(eve)
        waitFor("Eve unlinked") { registered() == mapOf("Carol" to carol) }
        val gone = runBlocking { NCPCore.getInstance().getAccount().getAccountByIdSync(eve) }
        assertEquals("DELETED", gone?.status)
        assertTrue(activity.listed("Eve", "East"))
    }

    private fun <T : Activity> Activity.opened(type: Class<T>): T {
        waitFor("${type.simpleName} started") { shadowOf(this).peekNextStartedActivity()?.component?.className == type.name }
        return Robolectric.buildActivity(type, shadowOf(this).nextStartedActivity).setup().get()
    }

    /** Taps the row that holds this text. */
    private fun Activity.tapRow(text: String) {
        waitFor("'$text' on screen") { withText(text) != null }
        var v: View = withText(text)!!
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps the button with this text (a dialog's title may carry the same text). */
    private fun Activity.press(text: String) {
        waitFor("button '$text'") { shown().filterIsInstance<Button>().any { it.text.toString().equals(text, true) && it.isEnabled } }
        shown().filterIsInstance<Button>().first { it.text.toString().equals(text, true) }.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(700))
    }

    private fun EditText.named(activity: Activity, hint: Int) = (parent.parent as? TextInputLayout)?.hint == activity.getString(hint)

    private fun names(owner: String) = book(owner).values.map { c ->
        c!!.javaClass.getDeclaredMethod("json").apply { isAccessible = true }.invoke(c) as com.google.gson.JsonObject
    }.map { "${it.get("firstName")?.asString} ${it.get("lastName")?.asString}" }

    @Test
    fun aContactIsAddedEditedAndDeletedFromItsDetails() {
        val activity = signedIn("+12025550130")
        val me = server.accountId("+12025550130")!!
        activity.openContacts()
        val addTitle = activity.getString(nexus.chatui.R.string.add_contact)
        waitFor("the add button") { activity.shown().filterIsInstance<MaterialToolbar>().any { t -> t.menu.children.any { it.title == addTitle } } }
        val toolbar = activity.shown().filterIsInstance<MaterialToolbar>().first { t -> t.menu.children.any { it.title == addTitle } }
        toolbar.menu.performIdentifierAction(toolbar.menu.children.first { it.title == addTitle }.itemId, 0)
        val search = activity.opened(SearchNumberActivity::class.java)
        search.shown().filterIsInstance<EditText>().first().setText("12025550131")
        search.press(search.getString(nexus.chatui.R.string.add_contact))
        val add = search.opened(AddEditContactActivity::class.java)
        waitFor("the name fields") { add.shown().filterIsInstance<EditText>().count() >= 2 }
        add.shown().filterIsInstance<EditText>().first { it.named(add, nexus.chatui.R.string.first_name) }.setText("Erin")
        add.shown().filterIsInstance<EditText>().first { it.named(add, nexus.chatui.R.string.last_name) }.setText("Evans")
        shadowOf(add).clickMenuItem(101)
        waitFor("the stand-in holds Erin") { names(me) == listOf("Erin Evans") }
        add.press(add.getString(R.string.ok))

        // K5: the details from the list; K3: edit from there
        waitFor("Erin listed") { activity.listed("Erin", "Evans") }
        var row: View = activity.shown().filterIsInstance<TextView>().first { it !is EditText && it.text.contains("Erin") && it.text.contains("Evans") }
        while (!row.hasOnClickListeners()) row = row.parent as View
        row.performClick()
        waitFor("the details' delete row") { activity.withText(activity.getString(nexus.chatui.R.string.delete_contact)) != null }
        val editBtn = activity.shown().filterIsInstance<ImageButton>().first { it.contentDescription == activity.getString(nexus.chatui.R.string.add) }
        editBtn.performClick()
        val edit = activity.opened(AddEditContactActivity::class.java)
        waitFor("Erin loaded") { edit.shown().filterIsInstance<EditText>().any { it.text.toString() == "Evans" } }
        edit.shown().filterIsInstance<EditText>().first { it.text.toString() == "Evans" }.setText("Ellis")
        shadowOf(edit).clickMenuItem(101)
        waitFor("the stand-in holds the new name") { names(me) == listOf("Erin Ellis") }
        edit.press(edit.getString(R.string.ok))

        // K4: delete from the details
        activity.click(activity.getString(nexus.chatui.R.string.delete_contact))
        activity.press(activity.getString(nexus.chatui.R.string.delete))
        waitFor("the stand-in forgets Erin") { book(me).isEmpty() }
        waitFor("the list forgets Erin") { runBlocking { NCPCore.getInstance().getContactKit().controller.getContactsList(false) }.isEmpty() }
    }

    @Test
    fun allContactsAreDeleted() {
        PhoneBook.people += arrayOf("1", "Fay", "Fox", "+12025550151")
        PhoneBook.people += arrayOf("2", "Gus", "Gray", "+12025550152")
        val activity = signedIn("+12025550150")
        val me = server.accountId("+12025550150")!!
        activity.openContacts()
        waitFor("the book synced") { book(me).size == 2 }
        val settings = Robolectric.buildActivity(AppSettingsActivity::class.java).setup().get()
        settings.tapRow(settings.getString(R.string.delete_sync_contacts))
        waitFor("the stand-in's book emptied") { book(me).isEmpty() }
        waitFor("the local contacts gone") { runBlocking { NCPCore.getInstance().getContactKit().controller.getContactsList(false) }.isEmpty() }
    }
}
