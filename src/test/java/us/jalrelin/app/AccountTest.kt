/*
 * Drives a signed-in app through its account screens under Robolectric and checks each change both
 * on the stub server's records and on screen. Each test signs a number in with signedIn, moves by
 * tapping visible text, reads codes the server issued through lastCode and types them into the
 * code fields, then polls with waitFor until server and UI agree. Screens that open as new
 * activities are reached with follow, and results from the picker or the cropper are handed back
 * with receiveResult. The server and the core singleton's current account are shared by every
 * step, so later waits see what earlier steps caused.
 */
package us.jalrelin.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.junit.Assert.assertEquals
import org.junit.Test
import stubserver.s
import us.jalrelin.app.ui.MainActivity
import us.jalrelin.app.ui.lock.SetTrustedActivity
import us.jalrelin.app.ui.login.LoginFragment
import us.jalrelin.app.ui.login.StartScreenFragment
import us.jalrelin.app.ui.profile.ProfileFragment
import us.jalrelin.app.ui.settings.account.EditAccountFragment
import us.jalrelin.app.ui.settings.account.EditStatusFragment
import us.jalrelin.app.ui.settings.account.EditUsernameFragment

/** A second account, switching and logging out, and the account's profile, username, status, email, number, password, deletion and sessions, from the profile tab of a signed-in user. */
class AccountTest : AppTest() {
    /** Taps the save item of the toolbar on screen, once it is offered. */
    private fun MainActivity.save() {
        // The last toolbar in the order shown() yields is the one pressed, so the menu used is
        // that toolbar's own menu.
        val menu = shown().filterIsInstance<androidx.appcompat.widget.Toolbar>().last().menu
        // The press goes through the menu directly rather than through a view tap, so the wait is
        // what keeps it from happening before the screen has made the save item visible.
        waitFor("save offered") { menu.findItem(R.id.menu_save).isVisible }
        menu.performIdentifierAction(R.id.menu_save, 0)
    }

    @Test
    fun editNamesReachesTheServerAndTheProfile() {
        val activity = signedIn("+12025550141")
        // The !! fails the test at once if the server holds no account for the number after
        // signedIn.
        val me = server.accountId("+12025550141")!!
        activity.tap(activity.getString(R.string.app_name))
        waitFor("edit account") { activity.fragments().any { it is EditAccountFragment } }
        // The first two text fields on screen are taken as first and last name, in that order, so
        // the test depends on the layout keeping that order.
        val edits = activity.shown().filterIsInstance<EditText>().toList()
        edits[0].setText("Ann")
        edits[1].setText("Lee")
        activity.save()
        waitFor("the name on the server") { server.accounts[me]?.firstName == "Ann" }
        // The last name is checked only once, after the first name has reached the server, because
        // both go out with the same save.
        assertEquals("Lee", server.accounts[me]!!.lastName)
        waitFor("the name on the profile") { activity.withText("Ann Lee") != null }
        // a cleared last name is gone from this device too
        activity.tap("Ann Lee")
        waitFor("edit account") { activity.fragments().any { it is EditAccountFragment } }
        // An empty last name is saved, and the profile is then expected to show the first name
        // alone.
        activity.shown().filterIsInstance<EditText>().toList()[1].setText("")
        activity.save()
        waitFor("the last name cleared on the profile") { activity.withText("Ann") != null }
    }

    @Test
    fun usernameIsCheckedThenSet() {
        // A separate account already holds this username, so the availability check has a name to
        // report as taken.
        server.createAccount(username = "taken_name", password = "pw123456", phone = "+12025550199")
        val activity = signedIn("+12025550142")
        val me = server.accountId("+12025550142")!!
        activity.tap(activity.getString(R.string.app_name))
        activity.tap(activity.getString(R.string.change_username))
        waitFor("the username screen") { activity.fragments().any { it is EditUsernameFragment } }
        // The field is found by its hint rather than its position, because other text fields may
        // be shown with it.
        val field = activity.shown().filterIsInstance<EditText>().first { it.hint == activity.getString(R.string.username) }
        // Three letters bring up the minimum-length message; each wait after a text change relies
        // on the screen checking as the user types, with no save pressed.
        field.setText("ann")
        waitFor("too short") { activity.withText(activity.getString(R.string.username_min)) != null }
        // A space inside the name is expected to be refused with the invalid-name message.
        field.setText("ann lee")
        waitFor("not allowed") { activity.withText(activity.getString(R.string.username_invalid)) != null }
        field.setText("taken_name")
        waitFor("taken") { activity.withText(activity.getString(R.string.username_taken)) != null }
        field.setText("ann_lee")
        // The availability line is matched as the name, a space, then the is_available string.
        waitFor("available") { activity.withText("ann_lee " + activity.getString(R.string.is_available)) != null }
        activity.save()
        waitFor("the username on the server") { server.accounts[me]?.username == "ann_lee" }
    }

    @Test
    fun presenceAndCustomStatus() {
        val activity = signedIn("+12025550143")
        val me = server.accountId("+12025550143")!!
        activity.tap(activity.getString(R.string.set_custom_status))
        // The status sheet opened from the profile offers the DND choice, which the server stores
        // as its state value.
        activity.tap(activity.getString(R.string.dnd))
        waitFor("DND on the server") { server.accounts[me]?.state == "DND" }
        activity.tap(activity.getString(R.string.set_custom_status))
        activity.tap(activity.getString(R.string.set_custom_status))
        // Two taps on the same label lead from the profile to the custom status editor, which the
        // wait then confirms.
        waitFor("the status screen") { activity.fragments().any { it is EditStatusFragment } }
        activity.shown().filterIsInstance<EditText>().first().setText("At lunch")
        activity.save()
        waitFor("the status on the server") { server.accounts[me]?.statusText == "At lunch" }
        // contains is used because the profile may show the status inside a longer line of text.
        waitFor("the status on the profile") { activity.shown().filterIsInstance<android.widget.TextView>().any { it.text.contains("At lunch") } }
        // the clear (x) of the status sheet: the profile shows no custom status
        activity.tap("At lunch")
        // The close icon is found by the resource its drawable was created from; the isShown and
        // non-null drawable checks leave out hidden or empty image views.
        activity.shown().filterIsInstance<android.widget.ImageView>().first { it.isShown && it.drawable != null &&
            shadowOf(it.drawable).createdFromResId == R.drawable.ic_close }.performClick()
        waitFor("the status cleared on the profile") { activity.shown().filterIsInstance<android.widget.TextView>().none { it.text.contains("At lunch") } }
    }

    @Test
    fun anotherSessionIsListedAndEnded() {
        val activity = signedIn("+12025550144")
        val me = server.accountId("+12025550144")!!
        // The session is made while holding the server's lock, so it is not added while the server
        // is handling the app's requests.
        val other = synchronized(server.lock) {
            // The header lookup answers only X-Device-Name, which gives the extra session the name
            // the list row shows.
            server.newSession(server.accounts.getValue(me)) { if (it == "X-Device-Name") "Old tablet" else null }.id
        }
        activity.tap(activity.getString(R.string.confidentiality))
        val privacy = follow(activity)
        privacy.tap(privacy.getString(R.string.active_sessions))
        val sessions = follow(privacy)
        sessions.tap("Old tablet")
        sessions.tap(sessions.getString(R.string.ok))
        waitFor("the session ended on the server") { other !in server.sessionIds(me) }
        // After the other session ends, the test's own session is the only one left, so the count
        // is exactly 1.
        assertEquals(1, server.sessionIds(me).size)
        waitFor("the row gone") { sessions.withText("Old tablet") == null }
    }

    @Test
    fun logOutEndsTheSessionAndShowsTheStart() {
        val activity = signedIn("+12025550145")
        val me = server.accountId("+12025550145")!!
        // logOut returns only after the server holds no session for this account.
        activity.logOut(me)
        val start = follow(activity) as MainActivity
        waitFor("the start screen") { start.fragments().any { it is StartScreenFragment } }
        // The core is expected to hold no current account once the start screen shows.
        assertEquals(null, nexus.core.NCPCore.getInstance().currentAccount)
    }

    @Test
    fun logOutWithTwoAccountsSwitchesToTheOther() {
        // The returned id is compared at the end with the account the app falls back to; the first
        // name gives the test a label to tap.
        val first = server.createAccount(phone = "+12025560418", firstName = "First")
        val activity = signedIn("+12025560418")
        // Tapping the name opens the account screen that offers adding another account.
        activity.tap("First")
        var second = activity.addAccount("+12025560419")
        val me = server.accountId("+12025560419")!!
        second.logOut(me)
        // Logging out of the second account restarts into a new main screen, which is the one
        // followed.
        second = follow(second) as MainActivity
        waitFor("the first account's main screen") { second.fragments().any { it is ProfileFragment } && second.withText("First") != null }
        assertEquals(first, nexus.core.NCPCore.getInstance().currentAccount?.accountId)
        // The test waits until the first account is online and the core reports SYNCED, so its
        // session has fully resumed before the test ends.
        waitFor("the first account synced") {
            server.online(first) && nexus.core.NCPCore.getInstance().network.currentState == nexus.core.controllers.NetworkController.ConnectionState.SYNCED
        }
    }

    @Test
    fun emailIsConfirmedByCodeThenSet() {
        val activity = signedIn("+12025550146")
        val me = server.accountId("+12025550146")!!
        activity.tap(activity.getString(R.string.app_name))
        activity.tap(activity.getString(R.string.add_email))
        val start = follow(activity)
        waitFor("the email field") { start.shown().filterIsInstance<EditText>().any() }
        start.shown().filterIsInstance<EditText>().first().setText("ann@example.com")
        start.tap(start.getString(R.string.continue_text))
        val confirm = follow(start)
        // lastCode gives the most recent code the server issued for that address.
        val code = server.lastCode("ann@example.com")!!
        waitFor("the code fields") { confirm.shown().filterIsInstance<EditText>().count() >= code.length }
        // The code goes one character per field into the last code.length fields, so a four-digit
        // code fills the last four fields, digit i into field i. No button is pressed afterwards;
        // the test relies on the screen sending the code once every field is filled.
        confirm.shown().filterIsInstance<EditText>().toList().takeLast(code.length).forEachIndexed { i, e -> e.setText(code[i].toString()) }
        waitFor("the email on the server") { server.accounts[me]?.email == "ann@example.com" }
        waitFor("the success message") { confirm.withText(confirm.getString(R.string.success_add_email)) != null }
    }

    @Test
    fun phoneNumberIsConfirmedByCodeThenChanged() {
        val activity = signedIn("+12025550147")
        val me = server.accountId("+12025550147")!!
        activity.tap(activity.getString(R.string.app_name))
        activity.tap(activity.getString(R.string.change))
        val start = follow(activity)
        shadowOf(start).clickMenuItem(5)
        val change = follow(start)
        change.pickCountry("United States")
        waitFor("the number field") { change.shown().filterIsInstance<EditText>().any { it.hint == change.getString(R.string.phone_number_hint) } }
        // Only the national digits are typed, because the country chosen above supplies the
        // country code.
        change.shown().filterIsInstance<EditText>().first { it.hint == change.getString(R.string.phone_number_hint) }.setText("2025550177")
        change.tap(change.getString(R.string.continue_text))
        // The ok confirms the dialog that follows continue, and only then does the server issue a
        // code.
        change.tap(change.getString(R.string.ok))
        waitFor("a code for the new number") { server.lastCode("+12025550177") != null }
        val code = server.lastCode("+12025550177")!!
        waitFor("the code fields") { change.shown().filterIsInstance<EditText>().count() >= code.length }
        change.shown().filterIsInstance<EditText>().toList().takeLast(code.length).forEachIndexed { i, e -> e.setText(code[i].toString()) }
        waitFor("the number on the server") { server.accounts[me]?.phone == "+12025550177" }
        waitFor("the success message") { change.withText(change.getString(R.string.your_number_changed)) != null }
    }

    @Test
    fun cloudPasswordIsSetWithACode() {
        val activity = signedIn("+12025550148")
        val me = server.accountId("+12025550148")!!
        activity.tap(activity.getString(R.string.confidentiality))
        val privacy = follow(activity)
        privacy.tap(privacy.getString(R.string.set_password))
        val start = follow(privacy)
        // Both the password and its repeat share one hint, so exactly two matching fields mean the
        // form is ready; both get the same text so they agree.
        waitFor("the password fields") { start.shown().filterIsInstance<EditText>().count { it.hint == start.getString(R.string.password) } == 2 }
        start.shown().filterIsInstance<EditText>().filter { it.hint == start.getString(R.string.password) }.forEach { it.setText("Secret-123") }
        // The code on hand before submitting is kept, so the wait below accepts only a code issued
        // for this request.
        val before = server.lastCode("+12025550148")
        shadowOf(start).clickMenuItem(101)
        val confirm = follow(start)
        waitFor("a new code") { server.lastCode("+12025550148").let { it != null && it != before } }
        waitFor("the code field") { confirm.shown().filterIsInstance<EditText>().any { it.hint == confirm.getString(R.string.code) } }
        confirm.shown().filterIsInstance<EditText>().first { it.hint == confirm.getString(R.string.code) }.setText(server.lastCode("+12025550148"))
        shadowOf(confirm).clickMenuItem(101)
        waitFor("the password on the server") { server.accounts[me]?.passwordHash != null }
        // The stored hash must equal the server's own hash of the plain password for this account.
        assertEquals(server.hash(server.accounts.getValue(me), "Secret-123"), server.accounts[me]!!.passwordHash)
        waitFor("the success message") { confirm.withText(confirm.getString(R.string.password_changed)) != null }
    }

    @Test
    fun deleteAccountWithTheSmsCode() {
        val activity = signedIn("+12025550149")
        val me = server.accountId("+12025550149")!!
        activity.tap(activity.getString(R.string.confidentiality))
        val privacy = follow(activity)
        privacy.tap(privacy.getString(R.string.delete_account))
        val start = follow(privacy)
        start.tap(start.getString(R.string.i_accept_risk))
        start.tap(start.getString(R.string.ok))
        val confirm = follow(start)
        // The server issues the deletion code by SMS to the account's number, read here through
        // lastCode.
        waitFor("a code") { server.lastCode("+12025550149") != null }
        val code = server.lastCode("+12025550149")!!
        waitFor("the code fields") { confirm.shown().filterIsInstance<EditText>().count() >= code.length }
        confirm.shown().filterIsInstance<EditText>().toList().takeLast(code.length).forEachIndexed { i, e -> e.setText(code[i].toString()) }
        shadowOf(confirm).clickMenuItem(101)
        // The ok confirms the deletion dialog; the server then marks the account DELETED rather
        // than removing it.
        confirm.tap(confirm.getString(R.string.ok))
        waitFor("the account deleted on the server") { server.accounts[me]?.status == "DELETED" }
        waitFor("the app signed out") { nexus.core.NCPCore.getInstance().currentAccount == null }
    }

    @Test
    fun avatarIsPickedCroppedUploadedAndSet() {
        val activity = signedIn("+12025550152")
        val me = server.accountId("+12025550152")!!
        // A 64 by 64 solid blue PNG is written to the cache directory to stand as the picked
        // photo.
        val photo = java.io.File(activity.cacheDir, "face.png").apply {
            outputStream().use { android.graphics.Bitmap.createBitmap(64, 64, android.graphics.Bitmap.Config.ARGB_8888)
                .apply { eraseColor(android.graphics.Color.BLUE) }.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        }
        // Media read permissions are granted up front so the gallery path does not stop at a
        // permission request.
        shadowOf(activity.application).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES, android.Manifest.permission.READ_MEDIA_VIDEO)
        activity.tap(activity.getString(R.string.app_name))
        waitFor("edit account") { activity.fragments().any { it is EditAccountFragment } }
        // The avatar view is searched only within the edit account fragment's own view tree.
        activity.fragments().first { it is EditAccountFragment }.requireView().all()
            .filterIsInstance<nexus.chatui.widgets.AvatarImageView>().first().performClick()
        activity.tap(activity.getString(R.string.gallery))
        // the photo picker answers with the chosen file, the cropper with its square cut
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        // The picker's result carries the chosen file's path as a one-element list under the key
        // RETRUN_EXTRA_NAME.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().putStringArrayListExtra("RETRUN_EXTRA_NAME", arrayListOf(photo.path)))
        val cropIntent = shadowOf(activity).nextStartedActivityForResult.intent
        // The crop screen is built by Robolectric from the exact intent the app started, so it
        // receives the same image and options.
        val crop = Robolectric.buildActivity(nexus.appui.utils.imagecropper.CropImageActivity::class.java, cropIntent).setup().get()
        shadowOf(crop).clickMenuItem(2)
        waitFor("the cut") { crop.isFinishing }
        // The crop screen's own result code and intent are handed back to the app as the answer to
        // that same intent.
        shadowOf(activity).receiveResult(cropIntent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
        waitFor("the avatar on the server") { server.accounts[me]?.avatar != null }
        // The avatar id must name a stored file with non-empty bytes, which shows the upload
        // itself arrived.
        assertEquals(true, server.files[server.accounts[me]!!.avatar]!!.bytes.isNotEmpty())
    }


    /** From the account screen, signs [phone] in as another account; returns the main screen the app restarts into. */
    /** Logout from the account screen, confirmed; returns once the server has ended the session of [me]. */
    private fun MainActivity.logOut(me: String) {
        tap(getString(R.string.app_name))
        waitFor("edit account") { fragments().any { it is EditAccountFragment } }
        // Logout asks for confirmation, so ok follows.
        tap(getString(R.string.logout))
        tap(getString(R.string.ok))
        // The wait is on the server rather than on the UI, so the caller can follow the restart
        // only once the session is gone.
        waitFor("no session on the server") { server.sessionIds(me).isEmpty() }
    }

    private fun MainActivity.addAccount(phone: String): MainActivity {
        // This is tapped on the account screen the caller has already opened.
        tap(getString(R.string.add_another_account))
        waitFor("login screen") { fragments().any { it is LoginFragment } }
        pickCountry("United States")
        // The United States is picked, so removePrefix drops the +1 and the ten national digits
        // are typed.
        shown().filterIsInstance<EditText>().first { it.hint == getString(R.string.phone_number_hint) }.setText(phone.removePrefix("+1"))
        tap(getString(R.string.continue_text))
        tap(getString(R.string.ok))
        waitFor("a code for $phone") { server.lastCode(phone) != null }
        val code = server.lastCode(phone)!!
        waitFor("the code fields") { shown().filterIsInstance<EditText>().count() >= code.length }
        shown().filterIsInstance<EditText>().toList().takeLast(code.length).forEachIndexed { i, e -> e.setText(code[i].toString()) }
        // Waiting until the core makes the new account current comes before following, because the
        // switch restarts the main screen.
        waitFor("$phone current") { nexus.core.NCPCore.getInstance().currentAccount?.accountId == server.accountId(phone) }
        val next = follow(this) as MainActivity
        // The returned screen is ready only once its profile tab is among its fragments.
        waitFor("the profile tab") { next.fragments().any { it is ProfileFragment } }
        return next
    }

    @Test
    fun secondAccountIsAddedThenSwitchedBack() {
        // An account already on the server for this number is reused; otherwise one named First is
        // created for the test to tap.
        val first = server.accountId("+12025550150") ?: server.createAccount(phone = "+12025550150", firstName = "First")
        var activity = signedIn("+12025550150")
        activity.tap("First")
        activity = activity.addAccount("+12025550151")
        // Tapping the first account's name on the second account's screen switches back to it.
        activity.tap("First")
        waitFor("the first account current") { nexus.core.NCPCore.getInstance().currentAccount?.accountId == first }
        // the switch ends once the first account's socket is back and caught up: what the app stores then is this test's
        waitFor("the first account synced") {
            server.online(first) && nexus.core.NCPCore.getInstance().network.currentState == nexus.core.controllers.NetworkController.ConnectionState.SYNCED
        }
    }

    @Test
    fun emailInUseIsRefused() {
        // Another account already holds the address, so the server refuses it for this one.
        server.createAccount(email = "used@example.com")
        val activity = signedIn("+12025550153")
        val me = server.accountId("+12025550153")!!
        activity.tap(activity.getString(R.string.app_name))
        activity.tap(activity.getString(R.string.add_email))
        val email = follow(activity)
        waitFor("the email field") { email.shown().filterIsInstance<EditText>().any() }
        email.shown().filterIsInstance<EditText>().first().setText("used@example.com")
        email.tap(email.getString(R.string.continue_text))
        waitFor("in use") { email.withText(email.getString(R.string.existing_email)) != null }
        // The refusal leaves this account with no email stored.
        assertEquals(null, server.accounts[me]!!.email)
    }

    @Test
    fun deleteAccountWithTheCloudPassword() {
        // The password is set when the account is made, so the deletion screen can offer it
        // instead of a code.
        server.createAccount(phone = "+12025560309", password = "Tidal-42", firstName = "Dee")
        val activity = signedIn("+12025560309")
        val me = server.accountId("+12025560309")!!
        // the screen learns from the stored settings whether the account has a password
        waitFor("the account settings") { nexus.core.NCPCore.getInstance().currentAccount?.config?.supportAccountId != null }
        activity.tap(activity.getString(R.string.confidentiality))
        val privacy = follow(activity)
        privacy.tap(privacy.getString(R.string.delete_account))
        val start = follow(privacy)
        start.tap(start.getString(R.string.i_accept_risk))
        start.tap(start.getString(R.string.ok))
        // with a cloud password the user may give it instead of a code
        start.tap(start.getString(R.string.deleting_with_password))
        val confirm = follow(start)
        val field = confirm.field(confirm.getString(R.string.password_text))
        // A password that differs in one character must be refused and must leave the account
        // ACTIVE.
        field.setText("Tidal-41")
        shadowOf(confirm).clickMenuItem(101)
        confirm.tap(confirm.getString(R.string.ok))
        waitFor("the refusal") { confirm.withText(confirm.getString(R.string.wrong_password)) != null }
        assertEquals("ACTIVE", server.accounts[me]!!.status)
        // The refusal is dismissed and the same field is reused for the right password.
        confirm.tap(confirm.getString(R.string.ok))
        field.setText("Tidal-42")
        shadowOf(confirm).clickMenuItem(101)
        confirm.tap(confirm.getString(R.string.ok))
        waitFor("the account deleted on the server") { server.accounts[me]?.status == "DELETED" }
        waitFor("the app signed out") { nexus.core.NCPCore.getInstance().currentAccount == null }
    }

    @Test
    fun sharedDocumentWithNoFilePathGoesToTheChosenChat() {
        // A second user on the same server, who starts a direct chat so the share picker has a
        // chat to offer.
        val bob = Party("+12025560421", "Bob")
        signedIn("+12025560420")
        val channelId = bob.dm(server.accountId("+12025560420")!!)
        // The message gives the chat content, so it is listed in the picker.
        bob.write(channelId, "Send me the notes")
        val app = RuntimeEnvironment.getApplication()
        // Each share builds a new main screen from an ACTION_SEND intent that carries the document
        // only as EXTRA_STREAM.
        fun share(doc: Uri) = Robolectric.buildActivity(MainActivity::class.java,
            Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, doc)).setup().get()
        // a file of the app's own, handed out by its file provider, is not taken in
        val own = share(Uri.parse("content://${app.packageName}.provider/files/own.txt"))
        // A link under the app's own provider authority must be turned away with the
        // unsupported_content toast.
        assertEquals(own.getString(R.string.unsupported_content), ShadowToast.getTextOfLatestToast())
        // a document from another app's provider, which names no file on the device
        val doc = Uri.parse("content://com.example.docs/document/notes.txt")
        // The resolver is given the document's content, so the app can read it from the stream
        // alone.
        shadowOf(app.contentResolver).registerInputStream(doc, "Meeting at noon".byteInputStream())
        val main = share(doc)
        val picker = follow(main)
        picker.click("Bob")
        waitFor("the chat picked") { picker.isFinishing }
        // The picker's result is handed back to the main screen that started it, which then sends
        // the document.
        shadowOf(main).receiveResult(picker.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        // Some message in the chat must carry media whose file, looked up in the server's stored
        // files, decodes to the shared text.
        waitFor("Bob to have the document") {
            bob.messages(channelId).any { m -> m.getAsJsonObject("media")?.getAsJsonObject("file")?.s("fileId")
                ?.let { server.files[it]?.bytes?.let(::String) } == "Meeting at noon" }
        }
    }

    @Test
    fun trustedDeviceScreenOpensWithoutASentCode() {
        val activity = signedIn("+12025560422")
        // as when the system brings the screen back after ending the app's process
        SetTrustedActivity.getInstance(activity, null)
        val trust = follow(activity)
        // The code field must be found, which shows the screen built its form without a sent code.
        trust.field(trust.getString(R.string.code))
        // The screen must stay open rather than finish at once.
        assertEquals(false, trust.isFinishing)
    }
}
