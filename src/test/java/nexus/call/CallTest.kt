/*
 * Runs the app's calling features end to end under Robolectric. Each test signs the app in and
 * creates second accounts on the test server as Party objects, which send requests and read their
 * pushes while the test taps the app's notifications, screens and dialogs. Progress is checked
 * from both sides: the app's call manager and the server's live call records (each party's state,
 * tracks, keypad tones, ratings and statistics). Robolectric starts no service or activity by
 * itself, so each test takes the next started Intent from the shadow application and builds
 * CallService or CallActivity from it by hand. Because of this, the waits must run in the order
 * the app starts things.
 */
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
import stubserver.gatewayAnswer
import stubserver.o
import stubserver.objs
import stubserver.liveCalls
import stubserver.obj
import stubserver.s
import stubserver.i
import stubserver.b
import us.jalrelin.app.AppTest
import us.jalrelin.app.R
import us.jalrelin.app.ui.MainActivity
import us.jalrelin.app.ui.login.LoginFragment

/** Calls between the signed-in app and a second account driven through the stand-in with its own session. */
class CallTest : AppTest() {
    /**
     * A getter rather than a stored value, so each access reads the application Robolectric set up
     * for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Looked up through the NCPCore singleton on every access. Its calls map is what the waits
     * poll to learn the app's view of a call; it empties as calls end.
     */
    private val manager get() = getCallKit(NCPCore.getInstance()).callManager

    /** The other party, answering the app's offers as the stand-in's gateway would. */
    private inner class Party(id: String) : AppTest.Party(id) {
        /**
         * Creates a fresh account on the server and hands its id to the primary constructor. The
         * primary constructor attaches to an existing account, as Party(me) does to act for the
         * signed-in user from a second session.
         */
        constructor(phone: String, name: String) : this(server.createAccount(phone = phone, firstName = name))

        /**
         * Number of matching offers already answered. The code treats pushes as the whole history
         * so far, so offers before this index were handled by an earlier call and are skipped.
         */
        private var answered = 0

        /** Answers the offers the app sent on [callId] since the last time, as the stand-in's gateway would. */
        fun answerOffers(callId: String, endpoint: String) {
            // Keeps only negotiate pushes for this call whose SDP is an offer. Pushes carrying
            // answers, or pushes for other calls, are ignored.
            val offers = pushes("call.notify.media.negotiate").map { it.getAsJsonObject("params") }
                .filter { it.s("id") == callId && it.o("sdp")?.s("type") == "offer" }
            // Example: a first call finds two offers, answers both and sets answered to 2. A later
            // call that finds three offers answers only the third.
            offers.drop(answered).forEach { offer ->
                val sdp = obj("sdp" to gatewayAnswer(offer.o("sdp")!!.s("sdp")!!, 40000), "type" to "answer")
                answer("call.media.negotiate", obj("callID" to callId, "endpointID" to endpoint, "sdp" to sdp))
            }
            // Set from the list size rather than incremented, and also when nothing new was found.
            // This lets the method run on every pass of a waitFor loop without answering an offer
            // twice.
            answered = offers.size
        }
    }

    /** A finger down and up at x on the view. */
    private fun android.view.View.touch(x: Float) = listOf(android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP).forEach {
        // Each event is built at time 0 with y fixed at 5 and no meta state, and is dispatched
        // straight to the view. Views that react to raw touches get the tap this way; keypad keys,
        // the rating bar and the conference bar do.
        dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, it, x, 5f, 0))
    }

    /** Taps the call screen's end button; the call ends in the app, and its rating is cancelled unless [rate]. */
    private fun hangUp(screen: CallActivity, rate: Boolean = false) {
        // Snapshot taken before the tap because the map empties as the call ends. The list is
        // still needed afterwards to cancel each call's rating.
        val calls = manager.calls.values.toList()
        // The end button is found from its label. The label's parent holds a group whose first
        // child is the tappable view, so a change to that layout breaks this path.
        val end = screen.withText(app.getString(nexus.call.R.string.call_end))!!.parent as android.view.ViewGroup
        ((end.getChildAt(0) as android.view.ViewGroup).getChildAt(0)).performClick()
        // Waits until the manager holds no call at all, not only the call shown on this screen.
        waitFor("the call to end in the app") { manager.calls.isEmpty() }
        // With rate set, the dialog is left open for the test to fill in.
        if (!rate) calls.forEach { ratingCancelled(it) }
    }

    /**
     * A call that connected is rated once it ends: the app asks for the rating with a dialog, which is cancelled here
     * (else it would show late, in a later test).
     */
    private fun ratingCancelled(call: NexusCall) {
        // Declined or missed calls never connected, so they get no rating dialog and nothing waits
        // for one.
        if (call.connectedAt == null) return
        // The dialog is recognised by its rate_call title in the activity AppTest reports as
        // launched.
        waitFor("the rating dialog") { launched!!.withText(app.getString(nexus.call.R.string.rate_call)) != null }
        launched!!.click(app.getString(nexus.call.R.string.cancel))
    }

    /** The next screen of this kind the app opened. */
    private fun opened(screen: Class<*>): android.content.Intent {
        // Set inside the wait's lambda and read after it, so it lives outside the closure.
        var intent: android.content.Intent? = null
        waitFor("the ${screen.simpleName}") {
            // Pops started-activity intents until one names the wanted class; the sequence stops
            // at the first null. Intents for other screens popped on the way are dropped, so a
            // later call to opened cannot find them.
            intent = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == screen.name }
            intent != null
        }
        // Not null here, because the wait's condition only held once the lambda had stored a
        // match.
        return intent!!
    }

    /** Bob calls; the app answers from its ringing notification and offers its media, which Bob answers. Returns the call screen. */
    private fun answeredCall(me: String, bob: Party, bobEndpoint: String, callId: String): CallActivity {
        // Peeks first so the wait does not consume the intent, then takes it for buildService.
        waitFor("the call service") { shadowOf(app).peekNextStartedService() != null }
        // create and onStartCommand are run by hand with flags 0 and start id 1. Robolectric does
        // not run a started service on its own.
        val service = Robolectric.buildService(CallService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
        // The foreground notification has actions only once it is the ringing one with its answer
        // and decline buttons.
        waitFor("the ringing notification") { shadowOf(service).lastForegroundNotification?.actions != null }
        // The answer action is chosen by its localized title, and its pending intent is fired as a
        // user tap would fire it.
        shadowOf(service).lastForegroundNotification.actions.first { it.title == app.getString(nexus.call.R.string.answer) }
            .actionIntent.send()
        // The app's media offer may arrive after the answer tap. Calling answerOffers on every
        // pass answers it whenever it shows up, and the loop ends once the app reports the call
        // active.
        waitFor("the call connected") {
            bob.answerOffers(callId, bobEndpoint)
            manager.calls.values.any { it.serverId == callId && it.state == CallState.active }
        }
        // The call screen is built from the intent the app itself started, so it gets the extras
        // the app put there.
        return Robolectric.buildActivity(CallActivity::class.java, opened(CallActivity::class.java)).setup().get()
    }

    @Test
    fun incomingCallIsAnsweredFromTheNotificationAndEndsWhenTheCallerHangsUp() {
        signedIn("+12025550141")
        val me = server.accountId("+12025550141")!!
        val bob = Party("+12025550142", "Bob")
        // A random uppercase UUID gives the caller's endpoint an id unique to this call. The same
        // id is needed later for call.bye.
        val bobEndpoint = UUID.randomUUID().toString().uppercase()
        // Audio-only call from the other party to the signed-in account. The server's id for it
        // links the app's call (serverId) to the live record.
        val callId = bob.answer("call.create", obj("endpointID" to bobEndpoint, "toAccount" to me, "video" to false))
            .getAsJsonObject("result").s("id")!!
        // The server's record of the call; mine is the app's party in it, whose state is polled
        // below.
        val live = server.liveCalls.calls[callId]!!
        val mine = live.parties.first { it.accountId == me }

        // call.notify.invite reaches the app, which tells the stand-in it rings (call.received) and starts its call service.
        waitFor("the incoming call") { manager.calls.values.any { it.serverId == callId && it.incoming } }
        // The server marks the app's side RINGING only after the app has sent call.received.
        waitFor("call.received") { mine.state == "RINGING" }
        waitFor("the call service") { shadowOf(app).peekNextStartedService() != null }
        // The service intent is popped here; a later wait for a started service would need a new
        // one.
        val service = Robolectric.buildService(CallService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
        waitFor("the ringing notification") { shadowOf(service).lastForegroundNotification?.actions != null }
        val ringing = shadowOf(service).lastForegroundNotification
        val answer = ringing.actions.first { it.title == app.getString(nexus.call.R.string.answer) }

        // Fires the answer action; the server's party state then moves to CONNECTED.
        answer.actionIntent.send()
        waitFor("the answer on the stand-in") { mine.state == "CONNECTED" }
        waitFor("call.notify.answer to the caller") { bob.pushes("call.notify.answer").any { it.getAsJsonObject("params").s("callID") == callId } }
        // Each pass drains the whole activity queue. The flag is OR-ed so that a match seen on an
        // earlier pass keeps it true. The screen itself is never built in this test.
        var screen = false
        waitFor("the call screen") {
            generateSequence { shadowOf(app).nextStartedActivity }.forEach { screen = screen || it.component?.className == CallActivity::class.java.name }
            screen
        }

        // Kept before the hang-up because the call leaves the manager's map when it ends, and
        // ratingCancelled still needs its connectedAt.
        val call = manager.calls.values.first { it.serverId == callId }
        // The caller hangs up. The app must end its side from the pushed bye, and the server marks
        // both the call and the app's party ended.
        bob.answer("call.bye", obj("callID" to callId, "endpointID" to bobEndpoint))
        waitFor("the call to end in the app") { manager.calls.values.none { it.serverId == callId } }
        assertEquals("ended", live.state)
        assertTrue(mine.state == "ENDED")
        ratingCancelled(call)
    }

    @Test
    fun declinedCallShowsInTheCallListWhoseRowCallsBackAndTheCallerHangsUp() {
        // The main activity is kept for the calls tab opened after the decline.
        val activity = signedIn("+12025550151")
        val me = server.accountId("+12025550151")!!
        val bob = Party("+12025550152", "Bob")
        val bobEndpoint = UUID.randomUUID().toString().uppercase()
        val first = bob.answer("call.create", obj("endpointID" to bobEndpoint, "toAccount" to me, "video" to false))
            .getAsJsonObject("result").s("id")!!
        waitFor("the call service") { shadowOf(app).peekNextStartedService() != null }
        val service = Robolectric.buildService(CallService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
        waitFor("the ringing notification") { shadowOf(service).lastForegroundNotification?.actions != null }
        // Fires the decline action instead of answer. The call never connects, so no rating
        // follows it.
        shadowOf(service).lastForegroundNotification.actions.first { it.title == app.getString(nexus.call.R.string.decline) }
            .actionIntent.send()
        waitFor("call.notify.declined to the caller") { bob.pushes("call.notify.declined").any { it.getAsJsonObject("params").s("callID") == first } }
        waitFor("the declined call to end") { manager.calls.isEmpty() }

        // the calls tab lists the call with Bob; its row calls him back (the user lets the app use the microphone).
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        activity.click(activity.getString(R.string.tab_calls))
        waitFor("Bob's row") { activity.shown().filterIsInstance<android.widget.TextView>().any { it.text.trim() == "Bob" } }
        // the row, the nearest clickable view around Bob's name
        generateSequence<android.view.View>(activity.shown().filterIsInstance<android.widget.TextView>().first { it.text.trim() == "Bob" }) {
            // Climbs from the name's text view through its parents until a view with a click
            // listener is found, which is taken as the row.
            it.parent as? android.view.View
        }.first { it.hasOnClickListeners() }.performClick()
        // Any invite to the other party counts. Its first call was placed by that party, so the
        // only invite it receives is this callback.
        waitFor("call.create to Bob") { bob.pushes("call.notify.invite").isNotEmpty() }
        val invite = bob.pushes("call.notify.invite").last().getAsJsonObject("params")
        val callId = invite.s("id")!!
        val live = server.liveCalls.calls[callId]!!
        // The other party's id inside the live record, which it must use as its endpointID on this
        // call.
        val bobsSide = live.parties.first { it.accountId == bob.id }.id
        waitFor("the call created in the app") { manager.calls.values.any { it.serverId == callId } }
        val call = manager.calls.values.first { it.serverId == callId }
        // Waits until the app's offer has reached the other party, so received and answer are sent
        // only after the app is ready for them.
        waitFor("the offer to Bob") { bob.pushes("call.notify.media.negotiate").any { it.getAsJsonObject("params").s("id") == callId } }
        // A null error member in the response means the server accepted the request.
        assertTrue(bob.answer("call.received", obj("callID" to callId, "endpointID" to bobsSide)).get("error").isJsonNull)
        assertTrue(bob.answer("call.answer", obj("callID" to callId, "endpointID" to bobsSide)).get("error").isJsonNull)
        // Either state counts, since how fast the app goes from connecting to active is not fixed
        // here.
        waitFor("the answer in the app") { call.state == CallState.connecting || call.state == CallState.active }

        // the caller hangs up on the call screen, which the call service opens; Bob gets call.notify.bye.
        waitFor("the call service") { shadowOf(app).peekNextStartedService() != null }
        // The service is started with start id 2 and never kept; only the call screen it opens is
        // used.
        Robolectric.buildService(CallService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 2)
        var screen: CallActivity? = null
        // Pops started activities until the call screen appears, then builds and sets it up in the
        // same pass.
        waitFor("the call screen") {
            generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == CallActivity::class.java.name }
                ?.let { screen = Robolectric.buildActivity(CallActivity::class.java, it).setup().get() }
            screen != null
        }
        // Same end-button path as hangUp, tapped directly so the test can first wait for the bye
        // to reach the other party.
        val end = screen!!.withText(app.getString(nexus.call.R.string.call_end))!!.parent as android.view.ViewGroup
        ((end.getChildAt(0) as android.view.ViewGroup).getChildAt(0)).performClick()
        waitFor("call.notify.bye to Bob") { bob.pushes("call.notify.bye").any { it.getAsJsonObject("params").s("callID") == callId } }
        waitFor("the call to end in the app") { manager.calls.isEmpty() }
        assertEquals("ended", live.state)
        ratingCancelled(call)
    }

    @Test
    fun inCallMuteSpeakerVideoAndCameraFlipReachTheOtherSide() {
        signedIn("+12025550701")
        val me = server.accountId("+12025550701")!!
        val bob = Party("+12025550702", "Bob")
        val bobEndpoint = UUID.randomUUID().toString().uppercase()
        val callId = bob.answer("call.create", obj("endpointID" to bobEndpoint, "toAccount" to me, "video" to false))
            .getAsJsonObject("result").s("id")!!
        // The app's party in the live call, whose tracks list records what the app reports about
        // its microphone and camera.
        val mine = server.liveCalls.calls[callId]!!.parties.first { it.accountId == me }
        val screen = answeredCall(me, bob, bobEndpoint, callId)
        val call = manager.calls.values.first { it.serverId == callId }
        // Looks through the party's tracks for the first object holding a member named after the
        // kind; it is null while no such track exists.
        fun myTrack(kind: String) = mine.tracks?.map { it.asJsonObject }?.firstNotNullOfOrNull { it.o(kind) }

        // Mute: call.modify tells the stand-in the microphone track is muted; a second tap unmutes it.
        val mute = screen.withText(app.getString(nexus.call.R.string.call_mute).lowercase())!!.parent as android.view.ViewGroup
        // The label is lowercased to match the text as the screen shows it. The button is the
        // label parent's first child, and the same child toggles mute off again.
        mute.getChildAt(0).performClick()
        waitFor("the muted track") { myTrack("audio")?.s("state") == "muted" }
        // The local flag is checked only once the server already shows the muted track.
        assertTrue(!call.isLocalAudioEnabled)
        mute.getChildAt(0).performClick()
        waitFor("the unmuted track") { myTrack("audio")?.s("state") == "active" }

        // Speaker: the audio goes to the loudspeaker.
        val speaker = screen.withText(app.getString(nexus.call.R.string.call_speaker))!!.parent as android.view.ViewGroup
        speaker.getChildAt(0).performClick()
        // Both the call's own flag and the system AudioManager must show the speaker on.
        waitFor("the speaker") { call.isSpeaker && (app.getSystemService(android.content.Context.AUDIO_SERVICE) as android.media.AudioManager).isSpeakerphoneOn }

        // Camera on: the app offers a video track (call.media.negotiate), Bob answers, and the stand-in holds it active.
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO)
        // The camera label is also lowercased. The tap adds a video track, which needs a new offer
        // and answer before the server records it.
        screen.click(app.getString(nexus.call.R.string.camera).lowercase())
        // The app's video offer has to be answered by the other party before the server holds the
        // track active, so answers are sent on every pass.
        waitFor("the video track") {
            bob.answerOffers(callId, bobEndpoint)
            myTrack("video")?.s("state") == "active"
        }
        // The first video source is the front camera.
        assertEquals("frontCamera", myTrack("video")!!.s("source"))

        // Flip: the back camera goes out with call.modify.
        screen.click(app.getString(nexus.call.R.string.flip))
        // A flip changes only the source on the existing track, with no new negotiation.
        waitFor("the back camera") { myTrack("video")?.s("source") == "backCamera" }
        assertEquals(true, mine.video)

        // Camera off: the video track leaves the call.
        screen.click(app.getString(nexus.call.R.string.camera).lowercase())
        // Removing the video sends another offer, so answers are sent again until the local track
        // and the server's track are both gone.
        waitFor("no video track") {
            bob.answerOffers(callId, bobEndpoint)
            call.localVideoTrack == null && myTrack("video") == null
        }
        hangUp(screen)
    }

    @Test
    fun phoneCallFromTheDialpadGoesOverThePlanRouteTakesKeypadTonesAndIsRatedAfterwards() {
        val activity = signedIn("+12025550711")
        val me = server.accountId("+12025550711")!!
        // The account holds the free trial plan (10 minutes to five countries), taken through its own second session.
        val own = Party(me)
        // The selected plan's id in the result is the profile plan that is then activated and
        // later matched against the call's route.
        val planId = own.answer("billing.plan.select", obj("planID" to "plan-trial")).getAsJsonObject("result").s("id")!!
        own.answer("billing.profile.plan.activate", obj("profilePlanID" to planId))

        // the calls tab's dialpad; the typed number finds the plan's route, and the call button calls it.
        activity.click(activity.getString(R.string.tab_calls))
        // The dialpad opens from the floating action button on the calls tab.
        waitFor("the dialpad button") { activity.shown().any { it is com.google.android.material.floatingactionbutton.FloatingActionButton } }
        activity.shown().first { it is com.google.android.material.floatingactionbutton.FloatingActionButton }.performClick()
        val dialpad = Robolectric.buildActivity(nexus.call.ui.dialpad.DialPadActivity::class.java,
            opened(nexus.call.ui.dialpad.DialPadActivity::class.java)).setup().get()
        dialpad.findViewById<EditText>(nexus.call.R.id.digits)!!.setText("+12025550799")
        // The dialpad shows the plan's name, Trial, once the typed number matches a route of the
        // active plan.
        waitFor("the plan's route") { dialpad.withText("Trial") != null }
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        dialpad.findViewById<android.view.View>(nexus.call.R.id.dialpad_floating_action_button)!!.performClick()
        // Reads the server's calls under its lock, since the server changes them from other
        // threads. It returns the first call with a party for this account.
        fun myCall() = synchronized(server.lock) { server.liveCalls.calls.values.firstOrNull { c -> c.parties.any { it.accountId == me } } }
        waitFor("the phone call") { myCall() != null }
        val live = myCall()!!
        // The call is to a phone number and goes over the selected plan's route, with the dialled
        // number on the last party.
        assertTrue(live.pstn)
        assertEquals(planId, live.parties.first { it.accountId == me }.route!!.plan.id)
        assertEquals("+12025550799", live.parties.last().phone)
        waitFor("the call connected") { manager.calls.values.any { it.serverId == live.id && it.state == CallState.active } }

        // DTMF: the call screen (which the call service opens) has a keypad that sends each key as call.info.
        waitFor("the call service") { shadowOf(app).peekNextStartedService() != null }
        // Start id 1 again; this test builds the call screen from the activity the service opens.
        Robolectric.buildService(CallService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        val screen = Robolectric.buildActivity(CallActivity::class.java, opened(CallActivity::class.java)).setup().get()
        val keypad = screen.withText(app.getString(nexus.call.R.string.keypad))!!.parent as android.view.ViewGroup
        keypad.getChildAt(0).performClick()
        // A null-safe check, since the view may not exist until the keypad has been inflated.
        waitFor("the keypad") { screen.findViewById<android.view.View>(nexus.call.R.id.five)?.isShown == true }
        screen.findViewById<android.view.View>(nexus.call.R.id.five)!!.touch(1f)
        // Each key goes out as one info entry with a dtmf member. The waits check both the values
        // and their order.
        waitFor("the first tone on the stand-in") { live.info.mapNotNull { it.s("dtmf") } == listOf("5") }
        screen.findViewById<android.view.View>(nexus.call.R.id.pound)!!.touch(1f)
        waitFor("the tones on the stand-in") { live.info.mapNotNull { it.s("dtmf") } == listOf("5", "#") }
        // Keys pressed in quick succession go out in the order pressed.
        val keys = listOf(nexus.call.R.id.one, nexus.call.R.id.two, nexus.call.R.id.three, nexus.call.R.id.four,
            nexus.call.R.id.six, nexus.call.R.id.zero, nexus.call.R.id.star, nexus.call.R.id.nine)
        keys.forEach { screen.findViewById<android.view.View>(it)!!.touch(1f) }
        // Ten entries are expected: the two tones already sent plus the eight keys just pressed.
        waitFor("all the tones on the stand-in") { synchronized(server.lock) { live.info.size } == 10 }
        assertEquals(listOf("5", "#", "1", "2", "3", "4", "6", "0", "*", "9"), synchronized(server.lock) { live.info.map { it.s("dtmf") } })

        // Hang up; the minute is taken from the plan's package.
        hangUp(screen, rate = true)
        assertEquals("ended", live.state)
        // The trial package starts at 10 minutes, so one minute taken from it leaves 9 available.
        assertEquals(9, live.parties.first { it.accountId == me }.route!!.service.available)

        // the call's statistics reach the stand-in, and the rating dialog sends the stars (cdr.quality.set).
        waitFor("the statistics") { live.stats.isNotEmpty() }
        waitFor("the rating dialog") { activity.withText(app.getString(nexus.call.R.string.rate_call)) != null }
        val stars = activity.shown().filterIsInstance<nexus.call.ui.views.TamosRatingBar>().first()
        // A touch one pixel inside the bar's right edge picks the highest value, and the assertion
        // below expects 5 stars.
        stars.touch(stars.width - 1f)
        activity.click(app.getString(nexus.call.R.string.send))
        waitFor("the rating") { live.ratings.isNotEmpty() }
        assertEquals(5, live.ratings.single().i("stars"))
    }

    @Test
    fun groupConferenceIsJoinedFromItsInviteAndItsNewModeratorInvitesAndRemovesAMember() {
        signedIn("+12025550721")
        val me = server.accountId("+12025550721")!!
        val bob = Party("+12025550722", "Bob")
        val carol = Party("+12025550723", "Carol")
        // A group with the signed-in account and a second party. Its conference later offers the
        // second party as a member to invite.
        val channel = bob.answer("channel.create", obj("channelType" to "group", "title" to "Team", "recipients" to listOf(me, carol.id)))
            .getAsJsonObject("result").s("id")!!
        // Bob starts the group's conference (conference.join) and invites me.
        val bobEndpoint = UUID.randomUUID().toString().uppercase()
        // The other party starts the group's conference and gets the call's server id, then
        // invites only the signed-in account.
        val callId = bob.answer("conference.join", obj("channelID" to channel, "endpointID" to bobEndpoint)).getAsJsonObject("result").s("id")!!
        bob.answer("conference.invite", obj("callID" to callId, "endpointID" to bobEndpoint, "participants" to listOf(me)))
        val live = server.liveCalls.calls[callId]!!
        val mine = live.parties.first { it.accountId == me }

        // join: the app rings and joins from its notification.
        val screen = answeredCall(me, bob, bobEndpoint, callId)
        // answeredCall waited until the app reported the call active; the server's record must
        // also show it connected.
        assertEquals("CONNECTED", mine.state)

        // Bob leaves: the conference goes on with me as its moderator.
        bob.answer("call.bye", obj("callID" to callId, "endpointID" to bobEndpoint))
        // Both sides must agree: the server's role for the app's party and the app's own
        // isMeModerator flag.
        waitFor("me as moderator") { mine.role == "moderator" && manager.calls.values.any { it.serverId == callId && it.isMeModerator } }

        // Invite: "Add members" opens the group's member picker; Carol is picked and gets the invite.
        screen.click(app.getString(nexus.call.R.string.add_members))
        // The picker is the activity the call screen started; its intent is kept to route the
        // result back.
        val pick = opened(nexus.chatui.chat.SelectParticipantsActivity::class.java)
        val picker = Robolectric.buildActivity(nexus.chatui.chat.SelectParticipantsActivity::class.java, pick).setup().get()
        picker.click("Carol")
        // Fires menu item id 5 on the picker; its result code and intent are then read back from
        // the picker's shadow.
        shadowOf(picker).clickMenuItem(5)
        // Robolectric does not route results between separately built activities, so the picker's
        // result is delivered to the call screen by hand.
        shadowOf(screen).receiveResult(pick, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        waitFor("the invite to Carol") { carol.pushes("call.notify.invite").any { it.getAsJsonObject("params").s("id") == callId } }
        // Carol's party record exists once she is invited; her answer uses its id as her endpoint.
        val carolsSide = live.parties.first { it.accountId == carol.id }
        assertTrue(carol.answer("call.answer", obj("callID" to callId, "endpointID" to carolsSide.id)).get("error").isJsonNull)

        // Kick: Carol's row in the call sheet offers to remove her.
        fun carolsRow() = screen.shown().filterIsInstance<nexus.call.ui.views.RowCallParticipants>().firstOrNull { it.nameTv.text == "Carol" }
        waitFor("Carol in the call") { carolsRow() != null }
        carolsRow()!!.performClick()
        screen.click(app.getString(nexus.call.R.string.call_kick))
        waitFor("Carol removed") { carolsSide.state == "REMOVED" }
        waitFor("the bye to Carol") { carol.pushes("call.notify.bye").any { it.getAsJsonObject("params").s("callID") == callId } }
        // Removing one member leaves the conference running; only the final hang-up ends it.
        assertEquals("active", live.state)
        hangUp(screen)
        assertEquals("ended", live.state)
    }

    @Test
    fun aLowRatingAsksWhatWentWrongAndSendsTheAnswers() {
        val activity = signedIn("+12025560101")
        val me = server.accountId("+12025560101")!!
        val bob = Party("+12025560102", "Bob")
        val bobEndpoint = UUID.randomUUID().toString().uppercase()
        val callId = bob.answer("call.create", obj("endpointID" to bobEndpoint, "toAccount" to me, "video" to false))
            .getAsJsonObject("result").s("id")!!
        // The call screen is not needed; the caller's bye ends the call and starts the rating.
        answeredCall(me, bob, bobEndpoint, callId)
        bob.answer("call.bye", obj("callID" to callId, "endpointID" to bobEndpoint))
        waitFor("the call to end in the app") { manager.calls.isEmpty() }

        // Two stars: the dialog turns to the questions asked for them; the ticked one and the comment go with the stars.
        waitFor("the rating dialog") { activity.withText(app.getString(nexus.call.R.string.rate_call)) != null }
        val stars = activity.shown().filterIsInstance<nexus.call.ui.views.TamosRatingBar>().first()
        // A touch at x = 70 is where the test expects the second star; the assertion below checks
        // it was read as two.
        stars.touch(70f)
        // For this rating the dialog goes on to questions instead of sending the stars at once.
        activity.click(app.getString(nexus.call.R.string.next))
        fun echo() = activity.shown().filterIsInstance<android.widget.CheckBox>().firstOrNull { it.text.toString() == "Echo" }
        waitFor("the questions for two stars") { echo() != null }
        echo()!!.performClick()
        activity.field("Tell us more").setText("Bob sounded twice")
        activity.click(app.getString(nexus.call.R.string.send))
        val live = server.liveCalls.calls[callId]!!
        // The rating is added from the server's side, so it is read under the server's lock.
        waitFor("the rating") { synchronized(server.lock) { live.ratings.isNotEmpty() } }
        val rating = synchronized(server.lock) { live.ratings.single() }
        assertEquals(2, rating.i("stars"))
        // The answers are keyed by option id: the ticked box is audio-echo, and the free-text
        // comment is stored under audio-other.
        val answers = rating.getAsJsonArray("answers").map { it.asJsonObject }.associateBy { it.s("optionId") }
        assertEquals(true, answers["audio-echo"]!!.b("value"))
        assertEquals("Bob sounded twice", answers["audio-other"]!!.s("comment"))
    }

    @Test
    fun aGroupsLiveConferenceShowsAsABarInItsChatWhoseTapJoinsIt() {
        val activity = signedIn("+12025560111")
        val me = server.accountId("+12025560111")!!
        val bob = Party("+12025560112", "Bob")
        val channel = bob.ask("channel.create", obj("channelType" to "group", "title" to "Crew", "recipients" to listOf(me))).s("id")!!
        // Bob starts the group's conference.
        val bobEndpoint = UUID.randomUUID().toString().uppercase()
        // Only the other party is in the conference; the app is not invited and joins from the
        // chat instead.
        val callId = bob.ask("conference.join", obj("channelID" to channel, "endpointID" to bobEndpoint)).s("id")!!
        val live = server.liveCalls.calls[callId]!!

        // join: the group's chat shows its live conference; a tap on the bar joins it (conference.join).
        activity.click(activity.getString(R.string.tab_chats))
        // Opens the group's chat by its title in the chats list.
        activity.click("Crew")
        fun bar() = activity.shown().filterIsInstance<nexus.chatui.widgets.ActiveCallView>().firstOrNull()
        waitFor("the conference bar") { bar() != null }
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        // A raw touch rather than a click reaches the bar. The microphone permission is granted
        // first so joining is not held up.
        bar()!!.touch(5f)
        waitFor("me in the conference") { synchronized(server.lock) { live.parties.any { it.accountId == me && it.state == "CONNECTED" } } }
        // The app's join sends an offer that must be answered before the app reports the
        // conference in its manager.
        waitFor("the conference in the app") {
            bob.answerOffers(callId, bobEndpoint)
            manager.calls.values.any { it.serverId == callId }
        }
        // The other party is told of the change in membership.
        waitFor("the update to Bob") { bob.pushes("call.notify.update").any { it.getAsJsonObject("params").s("callID") == callId } }

        // Leaving: Bob goes on alone in the group's conference.
        waitFor("the call service") { shadowOf(app).peekNextStartedService() != null }
        Robolectric.buildService(CallService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        hangUp(Robolectric.buildActivity(CallActivity::class.java, opened(CallActivity::class.java)).setup().get())
        // Reads the last party record for this account, so the latest record is the one checked.
        assertEquals("ENDED", synchronized(server.lock) { live.parties.last { it.accountId == me }.state })
        assertEquals("active", live.state)
        // The other party leaves too, so the conference does not stay open on the server.
        bob.answer("call.bye", obj("callID" to callId, "endpointID" to bobEndpoint))
    }

    @Test
    fun theCallsTabCreatesAConferenceTheUserModerates() {
        val activity = signedIn("+12025560121")
        val me = server.accountId("+12025560121")!!
        // Granted before the menu tap, so creating the conference is not held up by a permission
        // request.
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)

        // create: the calls tab's menu starts a new conference (conference.create) with the user as its moderator.
        activity.click(activity.getString(R.string.tab_calls))
        activity.click(app.getString(nexus.call.R.string.conference_call))
        // Finds a conference-type call on the server that has a party for this account, read under
        // the server's lock.
        fun mine() = synchronized(server.lock) { server.liveCalls.calls.values.firstOrNull { c -> c.type == "conference" && c.parties.any { it.accountId == me } } }
        waitFor("the conference on the stand-in") { mine() != null }
        val live = mine()!!
        // The conference takes its title from the menu item's label.
        assertEquals(app.getString(nexus.call.R.string.conference_call), live.title)
        assertEquals("moderator", live.parties.single().role)
        waitFor("the conference in the app") { manager.calls.values.any { it.serverId == live.id && it.isMeModerator } }

        // The call screen (which the call service opens) ends it.
        waitFor("the call service") { shadowOf(app).peekNextStartedService() != null }
        Robolectric.buildService(CallService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        // With only the moderator in it, hanging up ends the whole conference on the server.
        hangUp(Robolectric.buildActivity(CallActivity::class.java, opened(CallActivity::class.java)).setup().get())
        assertEquals("ended", live.state)
    }

    @Test
    fun callsFromOneCallerWithinAnHourShowAsOneRowWithTheirCount() {
        val activity = signedIn("+12025560131")
        val me = server.accountId("+12025560131")!!
        val bob = Party("+12025560132", "Bob")
        // Bob calls twice and gives up each time before the app answers: two missed calls.
        repeat(2) {
            // Each call gets its own endpoint. It is ended and the manager emptied before the next
            // starts, so the two calls stay separate.
            val bobEndpoint = UUID.randomUUID().toString().uppercase()
            val callId = bob.ask("call.create", obj("endpointID" to bobEndpoint, "toAccount" to me, "video" to false)).s("id")!!
            waitFor("the incoming call") { manager.calls.values.any { it.serverId == callId } }
            bob.answer("call.bye", obj("callID" to callId, "endpointID" to bobEndpoint))
            waitFor("the missed call to end") { manager.calls.isEmpty() }
        }

        // the calls tab groups them under Bob with their count.
        activity.click(activity.getString(R.string.tab_calls))
        fun rows() = activity.shown().filterIsInstance<nexus.call.ui.views.RowCallItem>().toList()
        // The two missed calls show as one row named with their count in parentheses.
        waitFor("Bob's row with two calls") { rows().map { it.callNumber.nameTv.text.trim() } == listOf("Bob (2)") }
        assertEquals(app.getString(nexus.call.R.string.missed_call), rows().single().callTypeTv.text)
    }

    @Test
    fun aRowOfTheCallHistoryWithSomeoneCallsThemBack() {
        val activity = signedIn("+12025560151")
        val me = server.accountId("+12025560151")!!
        val bob = Party("+12025560152", "Bob")
        // Bob calls and gives up before the app answers: a missed call with him.
        val bobEndpoint = UUID.randomUUID().toString().uppercase()
        val missed = bob.ask("call.create", obj("endpointID" to bobEndpoint, "toAccount" to me, "video" to false)).s("id")!!
        waitFor("the incoming call") { manager.calls.values.any { it.serverId == missed } }
        bob.answer("call.bye", obj("callID" to missed, "endpointID" to bobEndpoint))
        waitFor("the missed call to end") { manager.calls.isEmpty() }

        // the call history with Bob lists the call; its row calls him back.
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        // Opens the history with the other party's account id. follow then builds the activity the
        // main activity started.
        nexus.call.ui.calllist.CallHistoryActivity.getInstance(activity, bob.id, null)
        val history = follow(activity)
        waitFor("the call in the history") { history.shown().any { it is nexus.call.ui.views.RowCallHistory } }
        history.shown().first { it is nexus.call.ui.views.RowCallHistory }.performClick()
        waitFor("call.create to Bob") { bob.pushes("call.notify.invite").isNotEmpty() }
        // The newest invite is taken, which is the callback placed from the history row.
        val callId = bob.pushes("call.notify.invite").last().getAsJsonObject("params").s("id")!!
        waitFor("the call created in the app") { manager.calls.values.any { it.serverId == callId } }
        val bobsSide = server.liveCalls.calls[callId]!!.parties.first { it.accountId == bob.id }.id
        // The other party hangs up the callback unanswered, so no rating dialog follows.
        bob.answer("call.bye", obj("callID" to callId, "endpointID" to bobsSide))
        waitFor("the call to end in the app") { manager.calls.isEmpty() }
    }

    @Test
    fun dialpadSearchShowsTheLetterOfTheContactsItFinds() {
        // A shared phone book object, cleared so that rows left by other tests do not count. Each
        // row here is four strings.
        val book = nexus.contact.ContactTest.PhoneBook
        book.people.clear()
        book.people += arrayOf("1", "Alice", "Ash", "+12025570101")
        book.people += arrayOf("2", "Bob", "Best", "+12025570202")
        // Registered under the ContactsContract authority so the app's contact reads go to this
        // phone book.
        Robolectric.setupContentProvider(nexus.contact.ContactTest.PhoneBook::class.java, android.provider.ContactsContract.AUTHORITY)
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_CONTACTS)
        val activity = signedIn("+12025570100")
        activity.click(activity.getString(R.string.tab_contacts))
        // runBlocking calls the suspending contact list from the test thread.
        fun contacts() = kotlinx.coroutines.runBlocking { nexus.contact.getContactKit(NCPCore.getInstance()).controller.getContactsList(false) }
        // Both rows must have been synced into the app before the dialpad can find them.
        waitFor("the phone book synced") { contacts().size == 2 }

        activity.click(activity.getString(R.string.tab_calls))
        waitFor("the dialpad button") { activity.shown().any { it is com.google.android.material.floatingactionbutton.FloatingActionButton } }
        activity.shown().first { it is com.google.android.material.floatingactionbutton.FloatingActionButton }.performClick()
        val dialpad = Robolectric.buildActivity(nexus.call.ui.dialpad.DialPadActivity::class.java,
            opened(nexus.call.ui.dialpad.DialPadActivity::class.java)).setup().get()
        val digits = dialpad.findViewById<EditText>(nexus.call.R.id.digits)!!
        // Picks the recycler view whose adapter is the dialpad's contact adapter; it is null until
        // that list exists.
        fun list() = dialpad.window.decorView.all().filterIsInstance<androidx.recyclerview.widget.RecyclerView>()
            .firstOrNull { it.adapter is nexus.call.ui.dialpad.ContactsRecyclerAdapter }
        // The letters the list draws beside its rows.
        fun letters(): List<String> {
            val drawn = mutableListOf<String>()
            // A Canvas that records the text drawn into it, so the section letters can be read
            // without rendering.
            val canvas = object : android.graphics.Canvas() {
                override fun drawText(text: String, x: Float, y: Float, paint: android.graphics.Paint) { drawn += text }
            }
            val rv = list()!!
            // Only the first item decoration is drawn, and only if the list has one; otherwise the
            // result is empty.
            if (rv.itemDecorationCount > 0) rv.getItemDecorationAt(0).onDrawOver(canvas, rv, androidx.recyclerview.widget.RecyclerView.State())
            return drawn
        }
        // A single 0 is expected to match both numbers, under letters A and B.
        digits.setText("0")
        waitFor("both contacts listed") { list()?.adapter?.itemCount == 2 && letters().toSet() == setOf("A", "B") }
        // With 0202 only the second contact is expected, so a single row under its letter.
        digits.setText("0202")
        waitFor("Bob alone, under his letter") { list()!!.adapter!!.itemCount == 1 && letters() == listOf("B") }
    }
}
