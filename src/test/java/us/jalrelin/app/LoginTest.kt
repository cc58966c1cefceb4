/*
 * Drives the login screens of MainActivity against the stub server. Each flow launches the app,
 * pages from the start screen to LoginFragment and picks the country. It then enters a phone and
 * server-made code, a username and password, or a phone and password, and waits for the tabs and a
 * SYNCED socket. The server's session count per account shows whether a login opened a session:
 * exactly one after success, none after a refusal. The last two tests serialise SignIn and
 * ReSendCode through the core's JSON adapter only, with no screen or server involved.
 */
package us.jalrelin.app

import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.methods.auth.ReSendCode
import nexus.core.methods.auth.SignIn
import nexus.chatui.contactlist.ContactListFragment
import stubserver.DEFAULT_VIEWS
import us.jalrelin.app.ui.MainActivity
import us.jalrelin.app.ui.login.LoginFragment
import us.jalrelin.app.ui.login.StartScreenFragment

/** The start, log in with a phone number and the code the stand-in made for that request, log in with a password. */
class LoginTest : AppTest() {
    /**
     * The tab titles that prove the main screen is up. waitForTabs needs all five on screen at
     * once, so a flow that ends with a view set lacking one of them would time out there.
     */
    private val tabs = listOf(R.string.tab_profile, R.string.tab_contacts, R.string.tab_chats, nexus.billing.R.string.plans, R.string.tab_calls)

    /** Through the start screen's pages to the login screen. */
    private fun MainActivity.toLogin() {
        // Two Next taps page through the start screen before the sign-in button can be found.
        // click waits for each text and then idles 700 ms, so the second tap is not swallowed as a
        // double tap.
        repeat(2) { click(getString(R.string.next)) }
        click(getString(R.string.sign_register))
        waitFor("login screen") { fragments().any { it is LoginFragment } }
    }

    private fun MainActivity.chooseUnitedStates() {
        click(getString(R.string.select_country))
        // The search text narrows the country list, so the row with that exact name is on screen
        // and can be clicked.
        field(getString(nexus.appui.R.string.search)).setText("United States")
        click("United States")
    }

    private fun MainActivity.waitForTabs() {
        // The 40-second limit, instead of the default 15, covers the whole way from the sign-in
        // request to the tabs being drawn.
        waitFor("the main screen with its tabs", 40) { tabs.all { withText(getString(it)) != null } }
        // the login ends once the socket has caught up: what the app stores then is this test's
        val id = NCPCore.getInstance().currentAccount!!.accountId
        waitFor("the app synced") { server.online(id) && NCPCore.getInstance().network.currentState == NetworkController.ConnectionState.SYNCED }
    }

    @Test
    fun newUserSeesStartScreenThenLogin() {
        val activity = launch()
        // setup() has already run the activity to resumed, so an app with no account is checked at
        // once for the start screen, with no wait.
        assertTrue(activity.fragments().any { it is StartScreenFragment })
        activity.toLogin()
    }

    @Test
    fun phoneAndCodeLoginLandsOnTheMainScreen() {
        val activity = launch()
        activity.toLogin()
        activity.chooseUnitedStates()
        activity.field(activity.getString(R.string.phone_number_hint)).setText("2025550123")
        activity.click(activity.getString(R.string.continue_text))
        activity.click(activity.getString(R.string.ok))
        // The server keeps the last code it made for each number; the lookup uses the full form,
        // the US prefix +1 followed by the ten digits typed into the field.
        waitFor("a code for +12025550123") { server.lastCode("+12025550123") != null }
        val code = server.lastCode("+12025550123")!!
        // An exact count, not a minimum: the i-th shown field must take the i-th digit, so for a
        // code "4821" the four fields get 4, 8, 2 and 1. Any other text field shown here would
        // shift the digits.
        waitFor("the code fields") { activity.shown().filterIsInstance<EditText>().count() == code.length }
        activity.shown().filterIsInstance<EditText>().forEachIndexed { i, edt -> edt.setText(code[i].toString()) }
        activity.waitForTabs()
        // Exactly one session for the new account: the code login created it and nothing opened a
        // second.
        assertEquals(1, server.sessionIds(server.accountId("+12025550123")!!).size)
    }

    @Test
    fun passwordLoginLandsOnTheMainScreen() {
        // The account is made on the server before the app starts, so the username login has
        // something to match.
        val id = server.createAccount(username = "amira", password = "lantern-42", firstName = "Amira")
        val activity = launch()
        activity.toLogin()
        activity.chooseUnitedStates()
        // Changing the login mode offers a choice of login by username or by phone; the next tap
        // picks the username form.
        activity.click(activity.getString(R.string.change_login_mode))
        activity.click(activity.getString(R.string.login_username))
        activity.field(activity.getString(R.string.your_login)).setText("amira")
        activity.field(activity.getString(R.string.password_text)).setText("lantern-42")
        activity.click(activity.getString(R.string.continue_text))
        activity.waitForTabs()
        assertEquals(1, server.sessionIds(id).size)
    }

    @Test
    fun phoneAndPasswordLoginRefusesAWrongPassword() {
        val id = server.createAccount(phone = "+12025560308", password = "harbor-19", firstName = "Pia")
        val activity = launch()
        activity.toLogin()
        activity.chooseUnitedStates()
        activity.click(activity.getString(R.string.change_login_mode))
        activity.click(activity.getString(R.string.login_phone))
        activity.field(activity.getString(R.string.phone_number_hint)).setText("2025560308")
        // One character off the stored password, so the server must refuse and open no session.
        activity.field(activity.getString(R.string.password_text)).setText("harbor-18")
        activity.click(activity.getString(R.string.continue_text))
        waitFor("the refusal") { activity.withText(activity.getString(R.string.wrong_log_pass)) != null }
        // No session after the refusal; the later count of exactly one then proves that only the
        // retry opened a session.
        assertEquals(0, server.sessionIds(id).size)
        // OK closes the refusal. The phone number is not typed again, so the field must still hold
        // it when the right password is sent.
        activity.click(activity.getString(R.string.ok))
        activity.field(activity.getString(R.string.password_text)).setText("harbor-19")
        activity.click(activity.getString(R.string.continue_text))
        activity.waitForTabs()
        assertEquals(1, server.sessionIds(id).size)
    }

    @Test
    fun aTabOpenedBeforeTheViewsChangeShowsAgain() {
        val activity = signedIn("+12025561270")
        activity.click(activity.getString(R.string.tab_contacts))
        waitFor("the contacts tab") { activity.fragments().any { it is ContactListFragment } }
        // The account's views on the server lose CALL_MAIN alone. The calls tab must vanish while
        // the contacts tab is open, and contacts must still open when tapped afterwards.
        server.setViews(server.accountId("+12025561270")!!, *DEFAULT_VIEWS.filter { it != "CALL_MAIN" }.toTypedArray())
        waitFor("the tabs without calls") { activity.withText(activity.getString(R.string.tab_calls)) == null }
        activity.click(activity.getString(R.string.tab_contacts))
        waitFor("the contacts tab again") { activity.fragments().any { it is ContactListFragment } }
    }

    @Test
    fun signInRequestIsWrittenBeforeAnyReply() {
        // The request is only serialised, never sent: the core's adapter must write the
        // endpoint.signin method name into the JSON.
        val json = NCPCore.getInstance().json.adapter(SignIn::class.java).toJson(SignIn(SignIn.Params("login", "amira", "lantern-42")))
        assertTrue(json.contains("\"method\":\"endpoint.signin\""))
    }

    @Test
    fun resendCodeRequestIsWrittenBeforeAnyReply() {
        // The same check for ReSendCode: its serialised form must carry the endpoint.resend.code
        // method name.
        val json = NCPCore.getInstance().json.adapter(ReSendCode::class.java).toJson(ReSendCode(ReSendCode.Params("+12025550123", "code-1", true)))
        assertTrue(json.contains("\"method\":\"endpoint.resend.code\""))
    }
}
