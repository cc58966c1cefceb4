package nexus.wallet

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.walletBalance
import stubserver.walletProfile
import us.jalrelin.app.AppTest
import us.jalrelin.app.R
import us.jalrelin.app.ui.MainActivity
import us.jalrelin.app.ui.login.LoginFragment
import nexus.wallet.ui.ProfileSourcesActivity
import nexus.wallet.R as W

/** W1-W8: the wallet, from the Settings tab's wallet row, against the stand-in's balances. */
class WalletTest : AppTest() {

    /** Signs in a new account with its phone number and the code the stand-in made; the main screen shows. */
    private fun signIn(phone: String): MainActivity {
        val activity = launch()
        repeat(2) { activity.click(activity.getString(R.string.next)) }
        activity.click(activity.getString(R.string.sign_register))
        waitFor("login screen") { activity.supportFragmentManager.fragments.any { it is LoginFragment && it.isVisible } }
        val number = activity.shown().filterIsInstance<EditText>().first { it.hint == activity.getString(R.string.phone_number_hint) }
        activity.tap(activity.getString(R.string.select_country))
        waitFor("the country search") { activity.visible().any { it is EditText && it.hint == activity.getString(nexus.appui.R.string.search) } }
        activity.visible().filterIsInstance<EditText>().first { it.hint == activity.getString(nexus.appui.R.string.search) }.setText("United States")
        activity.tap("United States")
        number.setText(phone.removePrefix("+1"))
        activity.click(activity.getString(R.string.continue_text))
        activity.click(activity.getString(R.string.ok))
        waitFor("a code for $phone") { server.lastCode(phone) != null }
        val code = server.lastCode(phone)!!
        waitFor("the code fields") { activity.shown().filterIsInstance<EditText>().count() >= code.length }
        activity.shown().filterIsInstance<EditText>().toList().takeLast(code.length)
            .forEachIndexed { i, edt -> edt.setText(code[i].toString()) }
        waitFor("the main screen") {
            nexus.core.NCPCore.getInstance().currentAccount != null &&
                activity.supportFragmentManager.fragments.none { it is LoginFragment && it.isVisible }
        }
        return activity
    }

    /** The shown views of the activity and of every dialog showing over it. */
    private fun Activity.visible(): List<View> = window.decorView.all().filter { it.isShown }.toList() +
        ShadowDialog.getShownDialogs().filter { it.isShowing && it.context.activity() === this }.flatMap { it.window!!.decorView.all().filter { v -> v.isShown }.toList() }

    private fun android.content.Context.activity(): Activity? =
        this as? Activity ?: (this as? android.content.ContextWrapper)?.baseContext?.activity()

    private fun Activity.find(text: String): TextView? =
        visible().filterIsInstance<TextView>().lastOrNull { it !is EditText && it.text.toString().equals(text, ignoreCase = true) }

    /** Taps the row or button that shows [text] (it or its nearest clickable ancestor). */
    private fun Activity.tap(text: String) {
        waitFor("'$text' on screen") { find(text)?.let { it.isEnabled } == true }
        tapView(find(text)!!)
    }

    private fun tapView(view: View) {
        var v = view
        while (!v.hasOnClickListeners() && v.parent is View) v = v.parent as View
        v.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
    }

    private fun Activity.menu(id: Int) {
        shadowOf(this).clickMenuItem(id)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
    }

    /** The activity [from] started last, brought up as Android would. */
    private inline fun <reified A : Activity> started(from: Activity): A {
        val intent = shadowOf(from).nextStartedActivity
        assertNotNull("an activity was started", intent)
        assertEquals(A::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(A::class.java, intent).setup().get()
    }

    private fun openWallet(phone: String): ProfileSourcesActivity {
        val main = signIn(phone)
        main.tap(main.getString(R.string.wallet))
        return started(main)
    }

    @Test
    fun w1AccountsAndBalancesW5Limits() {
        val phone = "+12025550141"
        val wallet = openWallet(phone)
        val id = server.accountId(phone)!!
        waitFor("the main balance card") { wallet.withText("$0.00") != null }
        assertEquals(0, server.walletBalance(id))
        assertEquals(1, server.walletProfile(id).accounts.size)
        // W5: the limits sheet shows the stand-in's day, week and month limits
        wallet.menu(55)
        waitFor("the limits") { wallet.find(wallet.getString(W.string.wallet_limits)) != null && wallet.find("$1000.00") != null }
        assertNotNull(wallet.find("$3000.00"))
        assertNotNull(wallet.find("$10000.00"))
    }
}
