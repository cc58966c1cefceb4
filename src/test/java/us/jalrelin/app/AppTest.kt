package us.jalrelin.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidkeystore.AndroidKeyStore
import java.time.Duration
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.fail
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.Base64
import java.util.UUID
import stubserver.Session
import stubserver.StubServer
import stubserver.obj
import stubserver.s
import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import us.jalrelin.app.ui.MainActivity
import us.jalrelin.app.ui.login.LoginFragment
import us.jalrelin.app.ui.profile.ProfileFragment

/**
 * What the tests share: the host as the start has it (a phone-sized screen, the platform's keystore), the
 * backend stand-in on a free loopback port with the app pointed at it (the `jalrelin.server` setting), MainActivity
 * launched as the launcher does, waits that run the main looper while the app's network threads answer, and
 * finders and taps on what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "en-rUS-w360dp-h800dp-xhdpi")
abstract class AppTest {
    companion object {
        lateinit var server: StubServer

        @BeforeClass @JvmStatic
        fun startServer() {
            AndroidKeyStore.install()
            server = StubServer(0).start()
            server.codeWaitSeconds = 0.0
            System.setProperty("jalrelin.server", server.baseUrl)
        }

        @AfterClass @JvmStatic
        fun stopServer() = server.stop()
    }

    /** Lets the app take every update the stand-in queued, so that no late push reaches the next test's app. */
    fun caughtUp() {
        waitFor("the app to have every update") {
            val account = runCatching { NCPCore.getInstance().currentAccount }.getOrNull()
            account == null || account.askCounter >= (server.accounts[account.accountId]?.seq ?: 0)
        }
    }

    /** As Android does when the app's process starts, the app's file provider is installed: no folders of an earlier test's app stay with it. */
    @Before
    fun fileProviderInstalled() {
        RuntimeEnvironment.getApplication().run { contentResolver.acquireContentProviderClient("$packageName.provider")?.close() }
    }

    /** After each test, once the app has caught up, the screens it opened end, so that none of theirs takes a late update. */
    @After
    fun ended() {
        caughtUp()
        opened.asReversed().forEach { it.close() }
    }

    /** The activity on top, whose screen a failed wait shows. */
    var launched: Activity? = null
    private val opened = mutableListOf<ActivityController<*>>()

    fun launch(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
            .setup().also { opened += it }.get().also { launched = it }

    /** Runs the main looper until [done] holds; fails after [seconds]. */
    fun waitFor(what: String, seconds: Int = 15, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what; the screen shows: " +
                launched?.shown()?.filterIsInstance<TextView>()?.map { it.text }?.filter { it.isNotEmpty() }?.joinToString(" | "))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    fun MainActivity.fragments() = supportFragmentManager.fragments.filter { it.isVisible }

    /** Signs [phone] (+1 and ten digits) in with the code the stand-in made; returns the activity on the main screen. */
    fun signedIn(phone: String): MainActivity {
        val activity = launch()
        repeat(2) { activity.click(activity.getString(R.string.next)) }
        activity.click(activity.getString(R.string.sign_register))
        waitFor("login screen") { activity.fragments().any { it is LoginFragment } }
        activity.pickCountry("United States")
        activity.field(activity.getString(R.string.phone_number_hint)).setText(phone.removePrefix("+1"))
        activity.click(activity.getString(R.string.continue_text))
        activity.click(activity.getString(R.string.ok))
        waitFor("a code for $phone") { server.lastCode(phone) != null }
        val code = server.lastCode(phone)!!
        waitFor("the code fields") { activity.shown().filterIsInstance<EditText>().count() >= code.length }
        activity.shown().filterIsInstance<EditText>().toList().takeLast(code.length)
            .forEachIndexed { i, edt -> edt.setText(code[i].toString()) }
        waitFor("the main screen", 40) { NCPCore.getInstance().currentAccount != null && activity.fragments().any { it is ProfileFragment } }
        // the app takes what others send once its socket has caught up
        val id = NCPCore.getInstance().currentAccount!!.accountId
        waitFor("the app synced") { server.online(id) && NCPCore.getInstance().network.currentState == NetworkController.ConnectionState.SYNCED }
        return activity
    }

    /** Picks [name] in the country list of the login screen. */
    fun Activity.pickCountry(name: String) {
        click(getString(R.string.select_country))
        field(getString(nexus.appui.R.string.search)).setText(name.dropLast(2))
        click(name)
    }

    fun View.all(): Sequence<View> = sequence {
        yield(this@all)
        if (this@all is ViewGroup) for (i in 0 until childCount) yieldAll(getChildAt(i).all())
    }

    /** The shown views of the activity and of the dialog on top, if any. */
    fun Activity.shown(): Sequence<View> =
        (ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.all() ?: emptySequence()) +
            window.decorView.all().filter { it.isShown }

    fun Activity.withText(text: String): TextView? =
        shown().filterIsInstance<TextView>().firstOrNull { it !is EditText && it.text.toString().equals(text, ignoreCase = true) }

    /** The shown text field with this hint. */
    fun Activity.field(hint: String): EditText {
        waitFor("a field '$hint'") { shown().any { it is EditText && it.hint?.toString() == hint } }
        return shown().filterIsInstance<EditText>().first { it.hint?.toString() == hint }
    }

    fun Activity.click(text: String) {
        waitFor("'$text' on screen") { withText(text) != null }
        var view: View = withText(text)!!
        while (!view.hasOnClickListeners() && view.parent is View) view = view.parent as View
        view.performClick()
        // at a person's pace: the app's buttons ignore a second tap within 600 ms
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
    }

    /** Taps the shown text, or the row around it that takes the tap. */
    open fun Activity.tap(text: String) {
        waitFor("'$text' on screen") { withText(text) != null }
        var v: View = withText(text)!!
        while (!v.hasOnClickListeners() && v.parent is View) v = v.parent as View
        if (v.hasOnClickListeners()) v.performClick() else withText(text)!!.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
    }

    /** Builds the activity the app started last, as the system would. */
    fun follow(from: Activity): Activity {
        var intent: Intent? = null
        waitFor("a new screen") {
            generateSequence { shadowOf(from).nextStartedActivity }.filter { it.component != null }.lastOrNull()?.let { intent = it }
            intent != null
        }
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(intent!!.component!!.className) as Class<Activity>, intent).setup()
            .also { opened += it }.get().also { launched = it }
    }

    /** Another user of the stand-in (or the signed-in user's own view of it): an account with a session of its own. */
    open inner class Party(val id: String) {
        constructor(phone: String, name: String) : this(server.createAccount(phone = phone, firstName = name))

        val session: Session = synchronized(server.lock) { server.newSession(server.accounts[id]!!) { null } }

        /** The stand-in's whole response to [method]. */
        fun answer(method: String, params: JsonObject): JsonObject {
            var out: String? = null
            server.answer(obj("id" to UUID.randomUUID().toString(), "method" to method, "params" to params), session, { null }) { out = it }
            return JsonParser.parseString(out!!).asJsonObject
        }

        /** The result of [method]; an error fails the test. */
        fun ask(method: String, params: JsonObject): JsonObject {
            val response = answer(method, params)
            return response.get("result")?.takeIf { it.isJsonObject }?.asJsonObject ?: error("$method: ${response.get("error")}")
        }

        fun dm(with: String) = ask("channel.create", obj("channelType" to "DM", "recipients" to listOf(with), "visibility" to "private")).s("id")!!

        fun write(channelId: String, vararg texts: String) = ask("message.bundle", obj("channelId" to channelId,
            "messages" to texts.map { obj("localId" to UUID.randomUUID().toString(), "type" to 1, "body" to it) }))

        fun messages(channelId: String) =
            ask("message.get", obj("channelId" to channelId, "id" to emptyList<String>(), "order" to "before", "limit" to 200))
                .getAsJsonArray("messages").map { it.asJsonObject }

        /** The notifications the stand-in queued for this account, by method. */
        fun pushes(method: String): List<JsonObject> = server.accounts[id]!!.log.toList().flatMap { entry ->
            entry.getAsJsonArray("other")?.map { JsonParser.parseString(String(Base64.getDecoder().decode(it.asString))).asJsonObject }
                ?: emptyList()
        }.filter { it.s("method") == method }
    }
}
