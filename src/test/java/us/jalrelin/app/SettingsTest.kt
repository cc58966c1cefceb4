package us.jalrelin.app

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import nexus.core.NCPCore
import us.jalrelin.app.ui.MainActivity
import us.jalrelin.app.ui.login.LoginFragment
import us.jalrelin.app.ui.login.StartScreenFragment

/** A5 and the settings jobs (A14-A26), each from a signed-in user on the main screen. */
class SettingsTest : AppTest() {
    private fun MainActivity.fragments() = supportFragmentManager.fragments.filter { it.isVisible }

    /** Signs a new account in by phone and code; returns the activity on the main screen and the account id. */
    private fun signedIn(phone: String): Pair<MainActivity, String> {
        val activity = launch()
        repeat(2) { activity.click(activity.getString(R.string.next)) }
        activity.click(activity.getString(R.string.sign_register))
        waitFor("login screen") { activity.fragments().any { it is LoginFragment } }
        activity.pickCountry("United States")
        activity.shown().filterIsInstance<EditText>().first { it.hint == activity.getString(R.string.phone_number_hint) }
            .setText(phone.removePrefix("+1"))
        activity.click(activity.getString(R.string.continue_text))
        activity.click(activity.getString(R.string.ok))
        waitFor("a code for $phone") { server.lastCode(phone) != null }
        val code = server.lastCode(phone)!!
        waitFor("the code fields") { activity.shown().filterIsInstance<EditText>().count() >= code.length }
        activity.shown().filterIsInstance<EditText>().toList().takeLast(code.length)
            .forEachIndexed { i, edt -> edt.setText(code[i].toString()) }
        waitFor("the main screen") { NCPCore.getInstance().currentAccount != null && activity.fragments().none { it is LoginFragment } }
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
        val (activity, id) = signedIn("+12025550171")
        server.terminateSession(server.sessionIds(id).single())
        assertLoggedOutWith(activity, R.string.auth_expired)
    }

    @Test
    fun deletedAccountLogsOut() {
        val (activity, id) = signedIn("+12025550172")
        server.deleteAccount(id)
        assertLoggedOutWith(activity, R.string.info)
        assertEquals(null, server.accountId("+12025550172"))
    }

    @Test
    fun suspendedSessionTellsTheUser() {
        val (activity, id) = signedIn("+12025550173")
        server.suspendSession(server.sessionIds(id).single())
        waitFor("the suspension") { activity.withText(activity.getString(R.string.session_suspended)) != null }
        activity.click(activity.getString(R.string.exit))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun privacyRuleIsSetOnTheServer() {
        val (activity, id) = signedIn("+12025550174")
        activity.tap(activity.getString(R.string.confidentiality))
        val confident = follow(activity)
        confident.tap(confident.getString(R.string.last_seen_online))
        val privacy = follow(confident)
        privacy.tap(privacy.getString(R.string.nobody))
        waitFor("the rule on the server") { server.accounts[id]?.privacy?.get("status")?.visibility == "NOBODY" }
    }

    @Test
    fun languageIsSentToTheSession() {
        val (activity, id) = signedIn("+12025550176")
        activity.tap(activity.getString(R.string.lang))
        activity.tap(activity.getString(R.string.lang_ru))
        waitFor("the language on the server") { server.sessions[server.sessionIds(id).single()]?.lang == "ru" }
    }

    /** Picks [name] in the country list of the login screen. */
    private fun Activity.pickCountry(name: String) {
        tap(getString(R.string.select_country))
        waitFor("the country search") { shown().filterIsInstance<EditText>().any { it.hint == getString(R.string.search) } }
        shown().filterIsInstance<EditText>().first { it.hint == getString(R.string.search) }.setText(name.dropLast(2))
        tap(name)
    }

    /** Taps the shown text, or the row around it that takes the tap. */
    private fun Activity.tap(text: String) {
        waitFor("'$text' on screen") { withText(text) != null }
        var v: android.view.View = withText(text)!!
        while (!v.hasOnClickListeners() && v.parent is android.view.View) v = v.parent as android.view.View
        if (v.hasOnClickListeners()) v.performClick() else withText(text)!!.performClick()
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(700))
    }

    /** Builds the activity the app started last, as the system would. */
    private fun follow(from: Activity): Activity {
        var intent: Intent? = null
        waitFor("a new screen") {
            generateSequence { shadowOf(from).nextStartedActivity }.filter { it.component != null }.lastOrNull()?.let { intent = it }
            intent != null
        }
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(intent!!.component!!.className) as Class<Activity>, intent).setup().get()
    }
}
