package nexus.call

import android.widget.EditText
import org.robolectric.RuntimeEnvironment
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.Base64
import java.util.UUID
import nexus.call.helpers.CallState
import nexus.call.ui.CallActivity
import nexus.call.ui.CallService
import nexus.core.NCPCore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubserver.Session
import stubserver.liveCalls
import stubserver.obj
import stubserver.s
import us.jalrelin.app.AppTest
import us.jalrelin.app.R
import us.jalrelin.app.ui.MainActivity
import us.jalrelin.app.ui.login.LoginFragment

/** V1-V3 and V7: calls between the signed-in app and a second account driven through the stand-in with its own session. */
class CallTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    private val manager get() = getCallKit(NCPCore.getInstance()).callManager

    private fun signIn(phone: String): MainActivity {
        val activity = launch()
        repeat(2) { activity.click(activity.getString(R.string.next)) }
        activity.click(activity.getString(R.string.sign_register))
        waitFor("login screen") { activity.supportFragmentManager.fragments.any { it is LoginFragment && it.isVisible } }
        activity.click(activity.getString(R.string.select_country))
        activity.field(activity.getString(nexus.appui.R.string.search)).setText("United States")
        activity.click("United States")
        activity.field(activity.getString(R.string.phone_number_hint)).setText(phone)
        activity.click(activity.getString(R.string.continue_text))
        activity.click(activity.getString(R.string.ok))
        waitFor("a code for +1$phone") { server.lastCode("+1$phone") != null }
        val code = server.lastCode("+1$phone")!!
        waitFor("the code fields") { activity.shown().filterIsInstance<EditText>().count() >= code.length }
        activity.shown().filterIsInstance<EditText>().toList().takeLast(code.length)
            .forEachIndexed { i, edt -> edt.setText(code[i].toString()) }
        waitFor("the main screen") { NCPCore.getInstance().currentAccount != null }
        return activity
    }

    /** The other party: an account with its own session on the stand-in. */
    private inner class Party(phone: String) {
        val id = server.createAccount(phone = phone, firstName = "Bob")
        val session: Session = synchronized(server.lock) { server.newSession(server.accounts[id]!!) { null } }

        fun ask(method: String, params: JsonObject): JsonObject {
            var out: String? = null
            server.answer(obj("id" to UUID.randomUUID().toString(), "method" to method, "params" to params), session, { null }) { out = it }
            return JsonParser.parseString(out!!).asJsonObject
        }

        /** The notifications the stand-in queued for this account, by method. */
        fun pushes(method: String): List<JsonObject> = server.accounts[id]!!.log.toList().flatMap { entry ->
            entry.getAsJsonArray("other")?.map { JsonParser.parseString(String(Base64.getDecoder().decode(it.asString))).asJsonObject }
                ?: emptyList()
        }.filter { it.s("method") == method }
    }

    @Test
    fun incomingCallIsAnsweredFromTheNotificationAndEndsWhenTheCallerHangsUp() {
        signIn("2025550141")
        val me = server.accountId("+12025550141")!!
        val bob = Party("+12025550142")
        val bobEndpoint = UUID.randomUUID().toString().uppercase()
        val callId = bob.ask("call.create", obj("endpointID" to bobEndpoint, "toAccount" to me, "video" to false))
            .getAsJsonObject("result").s("id")!!
        val live = server.liveCalls.calls[callId]!!
        val mine = live.parties.first { it.accountId == me }

        // call.notify.invite reaches the app, which tells the stand-in it rings (call.received) and starts its call service.
        waitFor("the incoming call") { manager.calls.values.any { it.serverId == callId && it.incoming } }
        waitFor("call.received") { mine.state == "RINGING" }
        waitFor("the call service") { shadowOf(app).peekNextStartedService() != null }
        val service = Robolectric.buildService(CallService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
        waitFor("the ringing notification") { shadowOf(service).lastForegroundNotification?.actions != null }
        val ringing = shadowOf(service).lastForegroundNotification
        val answer = ringing.actions.first { it.title == app.getString(nexus.call.R.string.answer) }

        answer.actionIntent.send()
        waitFor("the answer on the stand-in") { mine.state == "CONNECTED" }
        waitFor("call.notify.answer to the caller") { bob.pushes("call.notify.answer").any { it.getAsJsonObject("params").s("callID") == callId } }
        var screen = false
        waitFor("the call screen") {
            generateSequence { shadowOf(app).nextStartedActivity }.forEach { screen = screen || it.component?.className == CallActivity::class.java.name }
            screen
        }

        bob.ask("call.bye", obj("callID" to callId, "endpointID" to bobEndpoint))
        waitFor("the call to end in the app") { manager.calls.values.none { it.serverId == callId } }
        assertEquals("ended", live.state)
        assertTrue(mine.state == "ENDED")
    }

    @Test
    fun declinedCallShowsInTheCallListWhoseRowCallsBackAndTheCallerHangsUp() {
        val activity = signIn("2025550151")
        val me = server.accountId("+12025550151")!!
        val bob = Party("+12025550152")
        val bobEndpoint = UUID.randomUUID().toString().uppercase()
        val first = bob.ask("call.create", obj("endpointID" to bobEndpoint, "toAccount" to me, "video" to false))
            .getAsJsonObject("result").s("id")!!
        waitFor("the call service") { shadowOf(app).peekNextStartedService() != null }
        val service = Robolectric.buildService(CallService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
        waitFor("the ringing notification") { shadowOf(service).lastForegroundNotification?.actions != null }
        shadowOf(service).lastForegroundNotification.actions.first { it.title == app.getString(nexus.call.R.string.decline) }
            .actionIntent.send()
        waitFor("call.notify.declined to the caller") { bob.pushes("call.notify.declined").any { it.getAsJsonObject("params").s("callID") == first } }
        waitFor("the declined call to end") { manager.calls.isEmpty() }

        // V7: the calls tab lists the call with Bob; V1: its row calls him back (the user lets the app use the microphone).
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        activity.click(activity.getString(R.string.tab_calls))
        waitFor("Bob's row") { activity.shown().filterIsInstance<android.widget.TextView>().any { it.text.trim() == "Bob" } }
        // the row, the nearest clickable view around Bob's name
        generateSequence<android.view.View>(activity.shown().filterIsInstance<android.widget.TextView>().first { it.text.trim() == "Bob" }) {
            it.parent as? android.view.View
        }.first { it.hasOnClickListeners() }.performClick()
        waitFor("call.create to Bob") { bob.pushes("call.notify.invite").isNotEmpty() }
        val invite = bob.pushes("call.notify.invite").last().getAsJsonObject("params")
        val callId = invite.s("id")!!
        val live = server.liveCalls.calls[callId]!!
        val bobsSide = live.parties.first { it.accountId == bob.id }.id
        waitFor("the call created in the app") { manager.calls.values.any { it.serverId == callId } }
        val call = manager.calls.values.first { it.serverId == callId }
        waitFor("the offer to Bob") { bob.pushes("call.notify.media.negotiate").any { it.getAsJsonObject("params").s("id") == callId } }
        assertTrue(bob.ask("call.received", obj("callID" to callId, "endpointID" to bobsSide)).get("error").isJsonNull)
        assertTrue(bob.ask("call.answer", obj("callID" to callId, "endpointID" to bobsSide)).get("error").isJsonNull)
        waitFor("the answer in the app") { call.state == CallState.connecting || call.state == CallState.active }

        // V3: the caller hangs up on the call screen, which the call service opens; Bob gets call.notify.bye.
        waitFor("the call service") { shadowOf(app).peekNextStartedService() != null }
        Robolectric.buildService(CallService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 2)
        var screen: CallActivity? = null
        waitFor("the call screen") {
            generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == CallActivity::class.java.name }
                ?.let { screen = Robolectric.buildActivity(CallActivity::class.java, it).setup().get() }
            screen != null
        }
        val end = screen!!.withText(app.getString(nexus.call.R.string.call_end))!!.parent as android.view.ViewGroup
        ((end.getChildAt(0) as android.view.ViewGroup).getChildAt(0)).performClick()
        waitFor("call.notify.bye to Bob") { bob.pushes("call.notify.bye").any { it.getAsJsonObject("params").s("callID") == callId } }
        waitFor("the call to end in the app") { manager.calls.isEmpty() }
        assertEquals("ended", live.state)
    }
}
