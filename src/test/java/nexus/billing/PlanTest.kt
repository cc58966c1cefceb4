/*
 * Robolectric tests drive the main screen's plans tab against an in-process StubServer and check
 * both the screens and the server's billing records. Each test starts with plansTab, which creates
 * and signs in an account, stores its id in me, and opens the tab; held and the other server
 * checks depend on me being set first. The text helpers (find, tap, tapOnTop, menu) look for
 * labels in showing dialogs and the activity, click the nearest view that has a click listener,
 * and then advance the main looper so that posted work runs. held copies the account's plans under
 * server.lock, and answeredLate holds back one server method so a test can act while a request is
 * still waiting.
 */
package nexus.billing

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.Duration
import java.util.UUID
import java.util.concurrent.CountDownLatch
import nexus.billing.ui.asset.AssetTypeFragment
import nexus.billing.ui.profile.ProfilePlanViewFragment
import nexus.billing.ui.profile.ProfilePlansFragment
import nexus.billing.ui.profile.ShowInfoFragment
import nexus.billing.ui.profile.voicemail.VoiceMailFragment
import nexus.call.ui.dialpad.DialPadActivity
import nexus.call.ui.dialpad.DialPadFragment
import nexus.chatui.messagelist.MessageListFragment
import nexus.passport.ui.verification.VerifyActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowDialog
import stubserver.Call
import stubserver.DEFAULT_VIEWS
import stubserver.StubServer
import stubserver.addProviderSubscriber
import stubserver.billing
import stubserver.endPlan
import stubserver.holdPlan
import stubserver.obj
import stubserver.s
import stubserver.suspendPlan
import us.jalrelin.app.AppTest
import us.jalrelin.app.ui.MainActivity

/** Plans, from the main screen's plans tab, against the stand-in's catalogue. */
class PlanTest : AppTest() {
    /**
     * The signed-in account's id. plansTab sets it; held, greetings and the ask calls read it, so
     * they only work after plansTab.
     */
    private lateinit var me: String

    /** Makes the account of [phone] (holding [plans] from the catalogue), signs it in and opens the plans tab;
     *  [externalRegister] keeps the view that adds plans through a provider instead of the catalogue. */
    private fun plansTab(phone: String, vararg plans: String, externalRegister: Boolean = false): MainActivity {
        me = server.createAccount(phone = phone)
        // Unless externalRegister is set, BILLING_EXTERNAL_REGISTER_VIEW is dropped from
        // DEFAULT_VIEWS before the account gets its views, so plans are added from the catalogue.
        if (!externalRegister) server.setViews(me, *DEFAULT_VIEWS.filter { it != "BILLING_EXTERNAL_REGISTER_VIEW" }.toTypedArray())
        // Plans are given before signing in, so they are already held when the app first opens the
        // tab.
        plans.forEach { server.holdPlan(me, it) }
        val activity = signedIn(phone)
        activity.click(activity.getString(R.string.plans))
        waitFor("my plans") { activity.fragments().any { it is ProfilePlansFragment } }
        return activity
    }

    /** The views of every dialog showing (the latest first), then the activity's shown views. */
    private fun MainActivity.onScreen(): Sequence<View> =
        ShadowDialog.getShownDialogs().reversed().filter { it.isShowing }.asSequence()
            .flatMap { d -> d.window!!.decorView.all().filter { it.isShown } } + shown()

    /**
     * Matches the whole text without regard to case and skips EditText, so typed input never
     * counts as a label. Dialogs come first in onScreen, so a match in a showing dialog wins over
     * one in the activity. Returns null when nothing matches.
     */
    private fun MainActivity.find(text: String) =
        onScreen().filterIsInstance<TextView>().firstOrNull { it !is EditText && it.text.toString().equals(text, ignoreCase = true) }

    /** Taps the row (or button) that shows [text]. */
    private fun MainActivity.tap(text: String) {
        // The wait lets loads and dialogs appear. The second find after it only fails if the view
        // disappears between the two calls.
        waitFor("'$text' on screen") { find(text) != null }
        tapView(find(text)!!)
    }

    private fun tapView(view: View) {
        var v = view
        // Rows usually handle clicks on a container rather than on the label, so this climbs to
        // the first ancestor with a click listener. If none has one, the topmost View reached is
        // clicked.
        while (!v.hasOnClickListeners() && v.parent is View) v = v.parent as View
        v.performClick()
        // Advancing the main looper by 700 ms lets delayed main-thread work started by the click
        // finish before the test goes on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
    }

    /** Taps [text] on the screen on top (the fragment pushed last). */
    private fun MainActivity.tapOnTop(text: String) {
        // Searches only the view of the fragment added last, so the same label on screens beneath
        // is not hit. It is recomputed on each call because the fragment stack changes while
        // waiting.
        fun view() = fragments().lastOrNull()?.view?.all()?.filterIsInstance<TextView>()
            ?.firstOrNull { it.isShown && it.text.toString().equals(text, ignoreCase = true) }
        waitFor("'$text' on top") { view() != null }
        tapView(view()!!)
    }

    private fun MainActivity.menu(id: Int) {
        waitFor("menu item $id") { shown().filterIsInstance<Toolbar>().any { it.menu.findItem(id) != null } }
        // Uses the last toolbar in shown() order that carries the item and runs the item's action
        // directly, without opening the overflow menu.
        shown().filterIsInstance<Toolbar>().last { it.menu.findItem(id) != null }.menu.performIdentifierAction(id, 0)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
    }

    /**
     * The server changes billing while the test polls, so the list is copied under server.lock.
     * Filtering on owner == me leaves out other accounts' plans.
     */
    private fun held() = synchronized(server.lock) { server.billing.plans.values.filter { it.owner == me } }

    private fun MainActivity.openPlan(name: String) {
        tap(name)
        waitFor("the detail of $name") { fragments().any { it is ProfilePlanViewFragment } }
    }

    /** Adds the catalogue plan [name] of [category] in [country] through the add screen and subscribes. */
    private fun MainActivity.subscribe(category: String, country: String, name: String) {
        // Category, country and plan name are tapped on the top screen only, because the same
        // names can also appear on screens beneath it.
        menu(55)
        tapOnTop(category)
        tapOnTop(country)
        tapOnTop(name)
        tap(getString(R.string.subscribe))
        tap(getString(nexus.appui.R.string.ok))
        // Waits on the server record rather than the screen, so the flow only goes on once the
        // subscription is stored.
        waitFor("the plan held") { held().any { it.plan.name == name } }
        tap(getString(R.string.continuee))
        // Either fragment is accepted because the detail screen can push AssetTypeFragment
        // straight away when the plan needs an action first, as the number choice does in later
        // tests.
        waitFor("plan detail or the action it opens") { fragments().any { it is ProfilePlanViewFragment || it is AssetTypeFragment } }
    }

    /** Runs [block] while the stand-in holds its answer to [method], as a slow backend does; the answer goes out after. */
    private fun answeredLate(method: String, block: () -> Unit) {
        // Reads StubServer's private routes map by reflection to get the method's auth flag and
        // handler. getValue throws if the method is not registered.
        @Suppress("UNCHECKED_CAST")
        val routes = StubServer::class.java.getDeclaredField("routes").apply { isAccessible = true }
            .get(server) as Map<String, Pair<Boolean, Call.() -> Any?>>
        val (auth, handler) = routes.getValue(method)
        val gate = CountDownLatch(1)
        // Registers the method again with a handler that blocks on the latch, so the server answer
        // for it waits until block is done.
        server.on(method, auth) { gate.await(); handler(this) }
        // finally both releases any waiting request and puts the original handler back. A failing
        // block therefore neither leaves a request hanging nor keeps the slow route for later
        // steps.
        try { block() } finally { gate.countDown(); server.on(method, auth, handler) }
    }

    @Test
    fun subscribeToAFreePlanSeeItActiveAndRemoveIt() {
        val activity = plansTab("+12025550401")
        waitFor("no plan yet") { activity.find(activity.getString(R.string.hannt_plan)) != null }
        // Holding activation back keeps the progress dialog up long enough to press back while it
        // shows.
        answeredLate("billing.profile.plan.activate") {
            activity.subscribe("Calls", "United States", "Trial")
            // nothing to pay and no action pending: the detail screen activates the plan by itself
            waitFor("the activation running") { activity.fragments().any { it is ProfilePlanViewFragment && it.progressDialog.isShowing } }
            // leaving before the answer leaves My plans usable
            activity.onBackPressedDispatcher.onBackPressed()
            waitFor("my plans with no dialog over it") {
                activity.fragments().any { it is ProfilePlansFragment } && ShadowDialog.getShownDialogs().none { it.isShowing }
            }
        }
        // Once answeredLate has released the latch, the waiting activation completes on the
        // server, so the plan turns active even though its screen was left.
        waitFor("the plan active") { held().single().state == "active" }
        assertEquals("plan-trial", held().single().plan.id)
        waitFor("my plans listing it as active") {
            activity.fragments().any { it is ProfilePlansFragment } && activity.find("Trial") != null &&
                activity.find(activity.getString(R.string.active)) != null
        }
        activity.openPlan("Trial")
        // This menu item followed by yes_delete removes the plan. The server keeps the record with
        // state removed, which is why single() still finds it.
        activity.menu(22)
        activity.tap(activity.getString(R.string.yes_delete))
        waitFor("the plan removed") { held().single().state == "removed" }
        waitFor("my plans empty again") { activity.find(activity.getString(R.string.hannt_plan)) != null }
    }

    @Test
    fun forwardCallsToTheAppAndBack() {
        val activity = plansTab("+12025560200", "plan-us-number")
        // single() also checks that the account holds exactly one plan. The SIM card service
        // carries the forwarded flag.
        fun sim() = held().single().services.first { it.svc.type == "simcard" }
        // Expects exactly one switch on screen, the forwarding switch; single() throws otherwise.
        fun switchOn() = activity.shown().filterIsInstance<SwitchCompat>().single().isChecked
        val forward = activity.getString(R.string.forward_to_app)
        /** Opens the plan again, from what the app holds of it, and waits for it to show [on]. */
        fun reopened(on: Boolean) {
            // Reopening rebuilds the detail from the app's data, so a switch that only changed on
            // screen would be caught. The description text shows that loading has finished.
            activity.onBackPressedDispatcher.onBackPressed()
            activity.openPlan("US number")
            waitFor("the plan shown with forwarding ${if (on) "on" else "off"}") {
                switchOn() == on && activity.find("A US number with 300 minutes a month, voicemail and a SIM card") != null
            }
        }
        activity.openPlan("US number")
        activity.tap(forward)
        waitFor("calls forwarded") { sim().forwarded }
        reopened(true)
        activity.tap(forward)
        waitFor("forwarding off") { !sim().forwarded }
        reopened(false)
    }

    @Test
    fun pickANumberThenThePaidPlanWaitsForPayment() {
        val activity = plansTab("+12025550402")
        activity.subscribe("Phone numbers", "United States", "US number")
        // the plan needs a number first: the detail screen opens the number choice
        activity.tap("Phone number")
        // Only digits are compared, so spaces, dashes or a plus sign in the shown number do not
        // matter.
        fun number() = activity.onScreen().filterIsInstance<TextView>().firstOrNull { it.text.filter(Char::isDigit).startsWith("1555010010") }
        waitFor("the free numbers") { number() != null }
        // Keeps the digits and adds a plus, giving the form the server stores, e.g. "+1 555 010
        // 0100" becomes "+15550100100".
        val picked = "+" + number()!!.text.filter(Char::isDigit)
        tapView(number()!!)
        waitFor("the number held") { held().single().services.any { it.number == picked } }
        activity.tap(activity.getString(R.string.okay))
        // activating takes the price: the wallet is empty and the stand-in's payment answers not paid
        waitFor("the not-paid answer") { activity.find(activity.getString(R.string.request_error_repeat)) != null }
        // The failed payment leaves the plan pending rather than removing it.
        assertEquals("pending", held().single().state)
        activity.tap(activity.getString(nexus.appui.R.string.ok))
        // server.paid makes payments succeed; finally sets it back whatever the outcome of the
        // steps in between.
        server.paid = true
        try {
            activity.tap(activity.getString(R.string.activate))
            waitFor("the plan active") { held().single().state == "active" }
        } finally { server.paid = false }
    }

    @Test
    fun aPlanThatAsksForAVerifiedIdentityWaitsForIt() {
        val activity = plansTab("+12025560202")
        activity.subscribe("Phone numbers", "Tajikistan", "Tajik number")
        activity.tap("Phone number")
        fun number() = activity.onScreen().filterIsInstance<TextView>().firstOrNull { it.text.filter(Char::isDigit).startsWith("99290000010") }
        waitFor("the free numbers") { number() != null }
        tapView(number()!!)
        waitFor("the number held") { held().single().services.any { it.number != null } }
        activity.tap(activity.getString(R.string.okay))
        // the plan opens the verification its country asks for instead of activating
        var verify: Intent? = null
        waitFor("the verification screen") {
            // nextStartedActivity takes each recorded intent once, so the first VerifyActivity
            // intent is kept in verify and never polled again. Other intents started in between
            // are discarded.
            verify = verify ?: shadowOf(activity).nextStartedActivity?.takeIf { it.component?.className == VerifyActivity::class.java.name }
            verify != null
        }
        // The verification is asked for the plan's country, TJ here.
        assertEquals("TJ", verify!!.getStringExtra("COUNTRY_CODE"))
        waitFor("the verification asked on the plan") { activity.find(activity.getString(R.string.verification)) != null }
        assertEquals("pending", held().single().state)
    }

    @Test
    fun addAServiceSeeItsRoutePricesActivateAndRemoveIt() {
        val activity = plansTab("+12025550403", "plan-us-number")
        activity.openPlan("US number")
        // a package's info screen: the service's own title and text, not the plan's
        activity.tap("300 minutes")
        waitFor("the package's info") { activity.fragments().lastOrNull() is ShowInfoFragment }
        val info = activity.fragments().last() as ShowInfoFragment
        assertEquals("300 minutes", info.toolbar.title)
        // The last TextView of the info screen carries the service's own text, here its country.
        assertEquals("United States", info.view!!.all().filterIsInstance<TextView>().last().text.toString())
        activity.onBackPressedDispatcher.onBackPressed()
        activity.menu(11)
        // the optional SMS service (under its heading), with the price of each route
        waitFor("the SMS service and its route prices") {
            // SMS has to appear twice, once as the section heading and once as the service's name,
            // together with a route and its price.
            activity.onScreen().count { it is TextView && it.text.toString() == "SMS" } == 2 &&
                activity.find("United States (+1)") != null && activity.find("$0.02") != null
        }
        activity.tap("United States (+1)")
        activity.tap(activity.getString(nexus.appui.R.string.ok))
        fun sms() = held().single().services.firstOrNull { it.svc.id == "svc-us-sms" }
        // A newly added service stays pending until the plan is activated again.
        waitFor("the service added") { sms()?.state == "pending" }
        waitFor("back on the plan") { activity.fragments().any { it is ProfilePlanViewFragment } && activity.find(activity.getString(R.string.activate)) != null }
        activity.tap(activity.getString(R.string.activate))
        activity.tap(activity.getString(nexus.appui.R.string.ok))
        waitFor("the service active") { sms()?.state == "active" }
        // an optional service can be removed again
        activity.tap(activity.getString(R.string.delete))
        activity.tap(activity.getString(nexus.appui.R.string.ok))
        waitFor("the service removed") { sms()?.state == "removed" }
    }

    @Test
    fun recordAGreetingUploadUseAndRemoveIt() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // the microphone: silence, at the pace of 16-bit mono sound at 44.1 kHz
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                // Sleeps sizeInBytes / 88,200 seconds to pace reads like real capture: 44,100
                // samples a second × 2 bytes × 1 channel = 88,200 bytes a second, so a 4,410-byte
                // read takes 50 ms.
                Thread.sleep(sizeInBytes * 1000L / 88_200)
                return sizeInBytes
            }
        })
        val activity = plansTab("+12025550405", "plan-us-number")
        activity.openPlan("US number")
        activity.tap(activity.getString(R.string.voice_mail))
        waitFor("the greetings") { activity.find("Standard greeting") != null }
        activity.tap(activity.getString(R.string.record))
        // the shortest greeting is five seconds
        Thread.sleep(5500)
        activity.tap(activity.getString(R.string.stop))
        waitFor("the name dialog") { activity.onScreen().any { it is EditText && it.hint == activity.getString(R.string.greeting_name) } }
        activity.onScreen().filterIsInstance<EditText>().first { it.hint == activity.getString(R.string.greeting_name) }.setText("Away")
        activity.tap(activity.getString(R.string.save))
        fun greetings() = synchronized(server.lock) { server.billing.greetings[me].orEmpty().toList() }
        waitFor("the greeting uploaded and added") { greetings().any { it.name == "Away" && it.fileId != null } }
        // Checks that the audio itself reached the server's file store, not only the greeting's
        // record.
        assertNotNull(server.files[greetings().single().fileId])
        waitFor("the greeting listed") { activity.find("Away") != null }
        fun vm() = held().single().services.first { it.svc.type == "voicemail" }
        activity.tap("Away")
        waitFor("the recorded greeting set") { vm().greeting?.name == "Away" }
        fun delete() {
            // The long click goes to the label's parent, the row.
            activity.find("Away")!!.let { (it.parent as View).performLongClick() }
            activity.tap(activity.getString(R.string.delete))
        }
        // the greeting in use can't be removed
        delete()
        waitFor("the refusal") { activity.find(activity.getString(R.string.request_error_repeat)) != null }
        activity.tap(activity.getString(nexus.appui.R.string.ok))
        // The refused delete leaves the greeting on the server.
        assertEquals(1, greetings().size)
        activity.tap("Standard greeting")
        waitFor("the default greeting set") { vm().greeting?.id == "vm-standard" }
        delete()
        waitFor("the greeting removed") { greetings().isEmpty() }
    }

    @Test
    fun registerAPlanHeldAtAnExternalProvider() {
        // The provider holds subscriber 700100 with password secret7, which the form has to match.
        server.addProviderSubscriber("prov-partner", "700100", "secret7")
        val activity = plansTab("+12025550406", externalRegister = true)
        activity.menu(55)
        activity.tap("Partner Mobile")
        fun fill(password: String) {
            val fields = activity.onScreen().filterIsInstance<EditText>()
            fields.first { it.hint == activity.getString(R.string.user_id) }.setText("700100")
            fields.first { it.hint == activity.getString(R.string.password) }.setText(password)
            activity.tap(activity.getString(R.string.continuee))
        }
        fill("wrong")
        waitFor("the provider's refusal") { activity.find("Incorrect password or login") != null }
        activity.tap(activity.getString(nexus.appui.R.string.ok))
        // A wrong password must not create any plan for the account.
        assertEquals(emptyList<Any>(), held())
        fill("secret7")
        waitFor("the plan registered") { held().any { it.plan.id == "plan-partner" && it.state == "active" } }
        waitFor("my plans listing it") { activity.find("Partner Mobile") != null && activity.find(activity.getString(R.string.active)) != null }
    }

    @Test
    fun registerAPlanHeldAtAnExternalProviderByPhoneNumber() {
        val activity = plansTab("+12025560201", externalRegister = true)
        activity.menu(55)
        activity.tap("Partner Mobile TJ")
        val field = activity.onScreen().filterIsInstance<EditText>().first { it.hint == activity.getString(R.string.phone_number) }
        fun send(text: String) {
            field.setText(text)
            activity.tap(activity.getString(R.string.continuee))
        }
        // the provider holds numbers of its own country only
        send("+12025560201")
        waitFor("the provider's refusal") { activity.find("Not a TJ number") != null }
        activity.tap(activity.getString(nexus.appui.R.string.ok))
        send("+992 900 000 299")
        // The same field is reused for the code: its hint switches to the prompt naming the
        // number. lastCode reads the code the server generated for that number.
        waitFor("the code sent to the number") { server.lastCode("+992900000299") != null && field.hint == "A code was sent to +992900000299" }
        val code = server.lastCode("+992900000299")!!
        // Makes a code that is sure to be wrong by adding one modulo 10000 and padding to four
        // digits, e.g. 0123 becomes 0124 and 9999 becomes 0000.
        send(((code.toInt() + 1) % 10000).toString().padStart(4, '0'))
        waitFor("a wrong code refused") { activity.find(activity.getString(R.string.request_error_repeat)) != null }
        activity.tap(activity.getString(nexus.appui.R.string.ok))
        assertEquals(emptyList<Any>(), held())
        send(code)
        // link joins the provider id and the verified number with a slash.
        waitFor("the plan registered") { held().any { it.plan.id == "plan-partner-tj" && it.state == "active" && it.link == "prov-partner-tj/+992900000299" } }
        waitFor("my plans listing it") { activity.find("Partner Mobile TJ") != null && activity.find(activity.getString(R.string.active)) != null }
    }

    @Test
    fun aPlanChangePushedByTheServerShowsInMyPlans() {
        val activity = plansTab("+12025550407", "plan-trial")
        waitFor("my plans listing it as active") { activity.find("Trial") != null && activity.find(activity.getString(R.string.active)) != null }
        // The change is made on the server alone, with no action in the app, so the list can only
        // update from what the server pushes.
        server.suspendPlan(held().single().id)
        waitFor("the pushed state shown") { activity.find(activity.getString(R.string.suspended)) != null }
        // billing.profile: a plan the backend gives the account
        server.holdPlan(me, "plan-world")
        waitFor("the pushed plan listed") { activity.find("World calls") != null && activity.find(activity.getString(R.string.active)) != null }
        // a plan pushed as removed leaves the list
        server.endPlan(held().first { it.plan.id == "plan-trial" }.id)
        waitFor("the ended plan gone") { activity.find("Trial") == null && activity.find("World calls") != null }
    }

    @Test
    fun chooseThePlanAndRouteOfAPhoneCall() {
        val main = plansTab("+12025550408", "plan-trial", "plan-world")
        main.click(main.getString(us.jalrelin.app.R.string.tab_calls))
        waitFor("the dial pad button") { main.shown().any { it is FloatingActionButton } }
        main.shown().filterIsInstance<FloatingActionButton>().first().performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(DialPadActivity::class.java.name, intent.component?.className)
        // Robolectric only records started activities, so DialPadActivity is built here from the
        // captured intent.
        val pad = Robolectric.buildActivity(DialPadActivity::class.java, intent).setup().get()
        val fragment = pad.supportFragmentManager.fragments.filterIsInstance<DialPadFragment>().single()
        pad.shown().filterIsInstance<EditText>().first().setText("+12025550777")
        // the route with included minutes comes first
        val trial = held().first { it.plan.id == "plan-trial" }.id
        val world = held().first { it.plan.id == "plan-world" }.id
        // Checks the fragment's selected plan as well as the label shown.
        waitFor("the first route chosen") { fragment.selectedPlanId == trial && pad.withText("Trial") != null }
        // the user picks the plan that charges from the balance instead
        tapView(pad.withText("Trial")!!)
        waitFor("the plans for this number") { pad.withText("World calls") != null }
        tapView(pad.withText("World calls")!!)
        // The route now selected must belong to World calls, with a rate of 2.
        waitFor("the chosen route") { fragment.selectedPlanId == world && fragment.selectedRoute?.route?.rate == 2 }
    }

    /** What [accountId] asks the stand-in from a session of its own; returns the result. */
    private fun ask(accountId: String, method: String, params: JsonObject): JsonObject {
        // Opens a fresh session for the account under server.lock and passes one request with id,
        // method and params through server.answer. The reply is read right after the call, so
        // answer has to call back before it returns, or out!! throws.
        val session = synchronized(server.lock) { server.newSession(server.accounts[accountId]!!) { null } }
        var out: String? = null
        server.answer(obj("id" to UUID.randomUUID().toString(), "method" to method, "params" to params), session, { null }) { out = it }
        return JsonParser.parseString(out!!).asJsonObject.getAsJsonObject("result")
    }

    @Test
    fun sendAnSmsThroughAPlanFromADirectChat() {
        val bob = server.createAccount(phone = "+12025550419", firstName = "Bob")
        val activity = plansTab("+12025550409", "plan-world")
        // Bob opens a private direct channel with me and posts a message, so the chat appears in
        // my list under his name.
        val chat = ask(bob, "channel.create", obj("channelType" to "DM", "recipients" to listOf(me), "visibility" to "private")).s("id")!!
        ask(bob, "message.bundle", obj("channelId" to chat, "messages" to listOf(obj("localId" to UUID.randomUUID().toString(), "type" to 1, "body" to "Text me"))))
        activity.click(activity.getString(us.jalrelin.app.R.string.tab_chats))
        activity.tap("Bob")
        waitFor("the chat screen") { activity.fragments().any { it is MessageListFragment } && activity.find("Text me") != null }
        waitFor("the message field") { activity.shown().any { it is EditText } }
        // The text goes into the last EditText shown.
        activity.shown().filterIsInstance<EditText>().last().setText("@SMS Hello Bob")
        // the plan with an SMS route to Bob's number, at its price per message
        waitFor("the SMS plan") { activity.find("World calls") != null && activity.find("$0.03") != null }
        activity.tap("World calls")
        waitFor("the plans for this number") { ShadowDialog.getShownDialogs().any { it.isShowing } && activity.find("World calls") != null }
        activity.tap("World calls")
        waitFor("the chosen plan shown") { activity.find("World calls") != null && activity.find("$0.03") != null }
        server.paid = true
        try {
            activity.shown().filterIsInstance<ImageView>()
                .first { it.drawable != null && shadowOf(it.drawable).createdFromResId == nexus.chatui.R.drawable.ic_send }.performClick()
            // Sent messages are checked on the server's billing records, by recipient, body and
            // sent state.
            waitFor("the SMS sent") { synchronized(server.lock) { server.billing.sms.any { it.s("to") == "+12025550419" && it.s("body") == "Hello Bob" && it.s("state") == "sent" } } }
        } finally { server.paid = false }
    }
}
