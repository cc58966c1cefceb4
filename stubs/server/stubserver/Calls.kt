// Stand-in for the app's backend, for tests and the start: calls. call.* signalling between the parties' sessions
// with the call.notify.* pushes, conferences, call history, ratings and statistics, and billing.call.precheck. The
// stand-in carries no media: an offer, answer or candidate one party sends (call.media.negotiate,
// call.candidateUpdate) is passed on to the others as call.notify.media.negotiate / .candidateUpdate, and they answer
// the same way. A phone (PSTN) call goes out over a route of the caller's plans (Billing.kt); the stand-in is its
// gateway: it answers the caller's offer in the call.media.negotiate reply, the far phone picks up at once, and the
// minutes are charged to the route when the call ends.
package stubserver

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.UUID

/**
 * Keeps every call in one map on the server, where each LiveCall holds its CallParty list and the
 * handlers below find the sender's own endpoint through own() or live() before changing any party
 * state. Each change goes out to the other parties' accounts as a push through toOthers. endCall
 * then ends the remaining parties, charges a phone route for the minutes rounded up from
 * connectedAt, and sends each account the finished call. Conferences held in a chat are mirrored
 * into that chat's active call by channelCall. Nothing in this file removes a call from the map,
 * so call.history pages over everything kept there.
 */
private const val NOT_AVAILABLE = 200
private const val UNAUTHORIZED_CALL = 202
private const val INCORRECT_USE = 203
private const val PERMISSION = 204
private const val ALREADY_ENDED = 205
private const val ALREADY_CONNECTED = 206
private const val ID_IN_USE = 208
private const val MAX_CONNECTED = 209
private const val NO_PERMISSION_TO_CALL = 211
private const val INSUFFICIENT_FUNDS = 103
private const val NO_ACTIVE_PLAN = 220
private const val NO_ROUTE_FOR_PLAN = 221
private const val MAX_PARTIES = 16

private val NORMAL = obj("reason" to "Normal Clearing", "code" to 16)
private val KICKED = obj("reason" to "Manager Request", "code" to 503)
private const val BUSY = 17
private val GONE = setOf("ENDED", "REMOVED")

class CallParty(val id: String, val accountId: String?, val phone: String?, val direction: String, val name: String?) {
    var state = "INITIATED"
    var role: String? = null
    var video: Boolean? = null
    var tracks: JsonArray? = null
    var route: PlanRoute? = null
    val live get() = state !in GONE
}

class LiveCall(val id: String, val type: String, val channel: String?, val title: String?) {
    var state = "active"
    val parties = ArrayList<CallParty>()
    val startedAt = now()
    var connectedAt: Long? = null
    var endedAt: Long? = null
    /** call.info (DTMF and text), cdr.quality.set and cdr.statistics.set as they came. */
    val info = ArrayList<JsonObject>()
    val ratings = ArrayList<JsonObject>()
    val stats = ArrayList<JsonObject>()
    val pstn get() = type == "peer2PSDN"
}

class CallsState {
    val calls = LinkedHashMap<String, LiveCall>()
}

val StubServer.liveCalls get() = part("calls") { CallsState() }

// ---- JSON ----

private fun CallParty.json() = obj("id" to id, "state" to state, "direction" to direction, "name" to name,
    "phoneNumber" to phone, "accountID" to accountId, "role" to role, "video" to video, "tracks" to tracks,
    "profilePlanID" to route?.plan?.id, "profilePlanServiceID" to route?.service?.id, "rate" to route?.rate,
    "currency" to route?.let { "USD" })

private fun LiveCall.json() = obj("id" to id, "type" to type, "channel" to channel, "state" to state,
    "participants" to parties.map { it.json() }, "startedAt" to startedAt, "endedAt" to endedAt, "connectedAt" to connectedAt)

private fun callerName(a: Account) =
    listOfNotNull(a.firstName, a.lastName).filter { it.isNotEmpty() }.joinToString(" ").ifEmpty { a.username?.ifEmpty { null } ?: a.phone ?: "" }

private fun survey(type: String) = obj("id" to "quality-$type", "type" to type, "askAfter" to 0, "numberOfStars" to 5,
    "text" to "How was the ${if (type == "video") "video" else "sound"}?", "description" to "Your rating helps us improve calls",
    "options" to listOfNotNull(
        obj("id" to "$type-echo", "askStars" to listOf(1, 2, 3), "type" to "check", "text" to "Echo"),
        obj("id" to "$type-noise", "askStars" to listOf(1, 2, 3), "type" to "check", "text" to "Noise or distortion"),
        obj("id" to "$type-dropped", "askStars" to listOf(1, 2), "type" to "check", "text" to "The call dropped"),
        if (type != "video") null
        else obj("id" to "video-frozen", "askStars" to listOf(1, 2, 3), "type" to "check", "text" to "The picture froze"),
        obj("id" to "$type-other", "askStars" to listOf(1, 2, 3, 4), "type" to "input", "text" to "Tell us more", "inputLimit" to 300)))

// ---- pushes ----

/** Sends a push to the accounts of the call's other live parties. */
private fun StubServer.toOthers(c: LiveCall, from: CallParty?, method: String, params: Any) =
    c.parties.filter { it !== from && it.live }.mapNotNull { it.accountId }.distinct()
        .filter { it != from?.accountId }.forEach { notify(it, method, params) }

/** Ends the call for everyone: its parties end, and each account gets the call for its history. */
private fun StubServer.endCall(c: LiveCall) {
    c.state = "ended"
    c.endedAt = now()
    c.parties.filter { it.live }.forEach { it.state = "ENDED" }
    c.parties.firstOrNull { it.route != null }?.let { caller ->
        val connected = c.connectedAt ?: return@let
        val minutes = ((c.endedAt!! - connected + 59_999) / 60_000).toInt()
        if (!chargeRoute(caller.route!!, minutes, "Call to ${c.parties.last().phone}")) log("call ${c.id}: $minutes min not paid")
    }
    c.parties.mapNotNull { it.accountId }.distinct().forEach { update(it, "call", c.json()) }
}

// ---- helpers ----

/** The call and the caller's own endpoint in it, from the params (callID/endpointID, or the cdr.* spelling). */
private fun Call.own(callKey: String = "callID", endpointKey: String = "endpointID"): Pair<LiveCall, CallParty> {
    val c = server.liveCalls.calls[params.need(callKey)] ?: fail(NOT_AVAILABLE, "Call not available")
    val p = c.parties.firstOrNull { it.id == params.need(endpointKey) && it.accountId == me.id }
        ?: fail(UNAUTHORIZED_CALL, "Not an endpoint of yours in this call")
    return c to p
}

/** As own(), for a call still going on with the endpoint in it. */
private fun Call.live(): Pair<LiveCall, CallParty> = own().also { (c, p) ->
    if (c.state == "ended" || !p.live) fail(NOT_AVAILABLE, "Call not available")
}

private fun Call.newEndpoint(): String = params.need("endpointID").also { id ->
    if (server.liveCalls.calls.values.any { c -> c.state != "ended" && c.parties.any { it.id == id && it.live } }) {
        fail(ID_IN_USE, "Endpoint in use")
    }
}

private fun party(id: String, a: Account, direction: String, video: Boolean? = null) =
    CallParty(id, a.id, null, direction, callerName(a)).also { it.video = video }

private fun videoOn(tracks: JsonArray?) = tracks?.any { t ->
    t.isJsonObject && t.asJsonObject.o("video")?.s("state") == "active"
}

/** A conference held in a chat is that chat's active call: its members see who is in it, until it ends. */
private fun StubServer.channelCall(c: LiveCall) {
    val channel = c.channel ?: return
    val inCall = c.parties.filter { it.live && it.state == "CONNECTED" }.mapNotNull { it.accountId }.distinct()
    setActiveCall(channel, if (c.state == "ended") null else obj("callId" to c.id, "activeParticipants" to inCall, "state" to "active"))
}

/** A party leaves: a two-party call ends for both, a conference goes on while someone is in it. */
private fun StubServer.leave(c: LiveCall, p: CallParty, reason: JsonObject) {
    val before = p.state
    p.state = "ENDED"
    if (c.type == "conference") {
        toOthers(c, p, "call.notify.update", obj("callID" to c.id, "removed" to listOf(p.json())))
        val left = c.parties.filter { it.live && it.state == "CONNECTED" }
        if (left.isEmpty()) {
            // Those still invited stop ringing.
            c.parties.filter { it.live }.forEach { o ->
                o.accountId?.let { notify(it, "call.notify.bye", obj("endpointID" to o.id, "callID" to c.id, "reason" to reason)) }
            }
            endCall(c)
        } else if (p.role == "moderator" && left.none { it.role == "moderator" }) {
            left.first().role = "moderator"
            toOthers(c, null, "call.notify.event", c.json())
        }
        channelCall(c)
        return
    }
    if (p.direction == "in" && before != "CONNECTED" && reason.i("code") == BUSY) {
        toOthers(c, p, "call.notify.declined", obj("callID" to c.id, "endpointID" to p.id, "reason" to "busy"))
    } else {
        toOthers(c, p, "call.notify.bye", obj("endpointID" to p.id, "callID" to c.id, "reason" to reason))
    }
    endCall(c)
}

/** The gateway's answer to a caller's offer (and, for tests, a second party's): each section taken as offered, sound both ways, no picture sent back. */
fun gatewayAnswer(offer: String, port: Int): String {
    val ufrag = UUID.randomUUID().toString().take(8)
    // The fingerprint is 32 random bytes rather than the hash of any certificate, so unlike a real
    // DTLS endpoint, the answer points to no certificate that a peer could check it against.
    val fingerprint = (1..32).joinToString(":") { "%02X".format(StubServer.random.nextInt(256)) }
    val out = StringBuilder("v=0\r\no=- ${now()} 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
    var kind = ""
    offer.split(Regex("\r?\n")).forEach { line ->
        when {
            line.startsWith("a=group:") || line.startsWith("a=msid-semantic") -> out.append(line).append("\r\n")
            line.startsWith("m=") -> {
                out.append(line).append("\r\nc=IN IP4 127.0.0.1\r\na=ice-ufrag:$ufrag\r\na=ice-pwd:$ufrag$ufrag\r\n")
                    .append("a=fingerprint:sha-256 $fingerprint\r\na=setup:active\r\na=rtcp-mux\r\n")
                if (kind.isEmpty()) out.append("a=candidate:1 1 udp 2122260223 127.0.0.1 $port typ host generation 0\r\n")
                kind = line.substring(2).substringBefore(' ')
            }
            line.startsWith("a=mid:") || line.startsWith("a=rtpmap:") -> out.append(line).append("\r\n")
            line.matches(Regex("a=(sendrecv|sendonly|recvonly|inactive)")) -> {
                val theySend = line == "a=sendrecv" || line == "a=sendonly"
                val weSend = kind == "audio" && (line == "a=sendrecv" || line == "a=recvonly")
                val direction = when {
                    theySend && weSend -> "sendrecv"
                    theySend -> "recvonly"
                    weSend -> "sendonly"
                    else -> "inactive"
                }
                out.append("a=$direction\r\n")
                if (weSend) out.append("a=msid:gateway gateway-audio\r\n")
            }
        }
    }
    return out.toString()
}

fun StubServer.installCalls() {
    // ---- two-party and phone calls ----

    on("call.create") {
        val endpoint = newEndpoint()
        val video = params.b("video") ?: false
        val toAccount = params.s("toAccount")
        val call = if (toAccount != null) {
            val to = server.accounts[toAccount]?.takeIf { it.status == "ACTIVE" && it.id != me.id }
                ?: fail(INCORRECT_USE, "No one to call")
            if (!server.allowed(to, me.id, "call")) fail(NO_PERMISSION_TO_CALL, "The account takes no calls from you")
            LiveCall(UUID.randomUUID().toString(), "peer2peer", null, null).apply {
                parties += party(endpoint, me, "out", video)
                parties += party(UUID.randomUUID().toString().uppercase(), to, "in", video)
            }
        } else {
            val phone = normPhone(params.s("toPhone")) ?: fail(INCORRECT_USE, "toAccount or a valid toPhone needed")
            val planId = params.s("profilePlanID")
            if (planId != null && server.billing.plans[planId]?.takeIf { it.owner == me.id && it.state == "active" } == null) {
                fail(NO_ACTIVE_PLAN, "No active plan $planId")
            }
            val routes = server.planRoutes(me.id, "voice", phone, planId)
            if (routes.isEmpty()) fail(if (planId != null) NO_ROUTE_FOR_PLAN else NO_ACTIVE_PLAN, "No plan route to $phone")
            val route = routes.firstOrNull { server.payable(it) } ?: fail(INSUFFICIENT_FUNDS, "Insufficient funds for a call to $phone")
            LiveCall(UUID.randomUUID().toString(), "peer2PSDN", null, null).apply {
                parties += party(endpoint, me, "out", false).also { it.route = route }
                parties += CallParty(UUID.randomUUID().toString().uppercase(), null, phone, "in", phone).also { it.state = "RINGING" }
            }
        }
        server.liveCalls.calls[call.id] = call
        if (!call.pstn) server.toOthers(call, call.parties[0], "call.notify.invite", call.json())
        call.json()
    }

    on("call.received") {
        val (c, p) = live()
        if (p.state == "INITIATED") p.state = "RINGING"
        server.toOthers(c, p, "call.notify.event", c.json())
        obj("state" to p.state, "participants" to c.parties.map { it.json() })
    }

    on("call.answer") {
        val (c, p) = own()
        if (c.state == "ended" || p.state == "ENDED") fail(ALREADY_ENDED, "Call already ended")
        if (p.state == "CONNECTED") fail(ALREADY_CONNECTED, "Call already connected")
        if (!p.live) fail(NOT_AVAILABLE, "Call not available")
        p.state = "CONNECTED"
        c.connectedAt = c.connectedAt ?: now()
        c.parties.filter { it.direction == "out" && it.state != "CONNECTED" && it.live }.forEach { it.state = "CONNECTED" }
        if (c.type == "conference") server.toOthers(c, p, "call.notify.event", c.json()).also { server.channelCall(c) }
        else server.toOthers(c, p, "call.notify.answer", obj("callID" to c.id, "endpointID" to p.id))
        // The account's other devices stop ringing.
        server.sessionsOf(me.id).filter { it !== session }.forEach {
            server.direct(it, "call.notify.declined", obj("callID" to c.id, "endpointID" to p.id, "reason" to "answeredElsewhere"))
        }
        c.json()
    }

    on("call.bye") {
        val (c, p) = own()
        if (c.state != "ended" && p.live) server.leave(c, p, params.o("reason") ?: NORMAL)
        c.json()
    }

    // The call is still going on for this endpoint; when it is not, the app learns it here.
    on("call.ping") {
        live()
        JsonObject()
    }

    on("call.endpointReport") {
        val (c, p) = live()
        params.need("state").uppercase().takeIf { it in setOf("RINGING", "CONNECTING", "CONNECTED", "ONHOLD") }?.let {
            p.state = it
            server.toOthers(c, p, "call.notify.event", c.json())
        }
        c.json()
    }

    // ---- media ----

    on("call.media.negotiate") {
        val (c, p) = live()
        val sdp = params.o("sdp") ?: fail(INCORRECT_USE, "Missing sdp")
        params.get("tracks")?.takeIf { it.isJsonArray }?.let { p.tracks = it.asJsonArray }
        if (!c.pstn) {
            server.toOthers(c, p, "call.notify.media.negotiate", obj("id" to c.id, "sdp" to sdp, "tracks" to p.tracks))
            return@on obj("tracks" to c.parties.filter { it !== p && it.live }.flatMap { it.tracks ?: JsonArray() })
        }
        if (sdp.s("type") != "offer") return@on JsonObject()
        val phone = c.parties.first { it !== p }
        if (phone.state == "RINGING") {
            phone.state = "CONNECTED"
            p.state = "CONNECTED"
            c.connectedAt = now()
            server.log("call ${c.id}: ${phone.phone} answered")
            server.notify(me.id, "call.notify.answer", obj("callID" to c.id, "endpointID" to phone.id))
        }
        obj("sdp" to obj("sdp" to gatewayAnswer(sdp.s("sdp") ?: "", 40000 + StubServer.random.nextInt(20000)), "type" to "answer"))
    }

    on("call.candidateUpdate") {
        val (c, p) = live()
        if (!c.pstn) server.toOthers(c, p, "call.notify.candidateUpdate", obj("callID" to c.id, "endpointID" to p.id,
            "didGenerateCandidate" to (params.get("didGenerateCandidate") ?: JsonArray()),
            "didRemoveCandidate" to (params.get("didRemoveCandidate") ?: JsonArray())))
        JsonObject()
    }

    on("call.modify") {
        val (c, p) = live()
        p.tracks = params.get("tracks")?.takeIf { it.isJsonArray }?.asJsonArray ?: fail(INCORRECT_USE, "Missing tracks")
        p.video = videoOn(p.tracks)
        server.toOthers(c, p, "call.notify.event", c.json())
        c.json()
    }

    on("call.modify.tracks") {
        val (c, p) = live()
        val muted = params.objs("inactiveAudioTracks")
        if (muted.any { it.s("endpointID") != p.id } && c.type == "conference" && p.role != "moderator") {
            fail(PERMISSION, "Only the moderator mutes others")
        }
        val mutedIds = muted.mapNotNull { it.s("id") }.toSet()
        val shownIds = params.objs("activeVideoTracks").mapNotNull { it.s("id") }.toSet()
        c.parties.forEach { other ->
            other.tracks?.filter { it.isJsonObject }?.map { it.asJsonObject }?.forEach { t ->
                t.o("audio")?.takeIf { it.s("id") in mutedIds }?.addProperty("state", "inactive")
                t.o("video")?.takeIf { it.s("id") in shownIds }?.addProperty("state", "active")
            }
        }
        server.toOthers(c, p, "call.notify.event", c.json())
        c.json()
    }

    on("call.info") {
        val (c, p) = live()
        c.info += obj("endpointID" to p.id, "dtmf" to params.s("dtmf"), "txt" to params.s("txt"), "at" to now())
        if (c.pstn) params.s("dtmf")?.let { server.log("call ${c.id}: DTMF $it to ${c.parties.last().phone}") }
        else server.toOthers(c, p, "call.notify.info", obj("callID" to c.id))
        JsonObject()
    }

    // ---- conferences ----

    on("conference.create") {
        val c = LiveCall(UUID.randomUUID().toString(), "conference", UUID.randomUUID().toString(), params.need("title"))
        c.parties += party(newEndpoint(), me, "out").also { it.state = "CONNECTED"; it.role = "moderator" }
        c.connectedAt = now()
        server.liveCalls.calls[c.id] = c
        c.json()
    }

    on("conference.join") {
        val endpoint = newEndpoint()
        val channel = params.need("channelID")
        val c = server.liveCalls.calls.values.firstOrNull { it.type == "conference" && it.channel == channel && it.state != "ended" }
            ?: LiveCall(UUID.randomUUID().toString(), "conference", channel, null).also {
                it.connectedAt = now()
                server.liveCalls.calls[it.id] = it
            }
        if (c.parties.count { it.live } >= MAX_PARTIES) fail(MAX_CONNECTED, "The conference is full")
        c.parties.filter { it.accountId == me.id && it.live && it.state != "CONNECTED" }.forEach { it.state = "REMOVED" }
        val p = party(endpoint, me, "out").also {
            it.state = "CONNECTED"
            it.role = if (c.parties.none { o -> o.live }) "moderator" else "participant"
        }
        c.parties += p
        server.toOthers(c, p, "call.notify.update", obj("callID" to c.id, "added" to listOf(p.json())))
        server.channelCall(c)
        c.json()
    }

    on("conference.invite") {
        val (c, p) = live()
        if (c.type != "conference") fail(INCORRECT_USE, "Not a conference")
        val invited = (params.strs("participants") ?: fail(INCORRECT_USE, "Missing participants")).mapNotNull { id ->
            val a = server.accounts[id]?.takeIf { it.status == "ACTIVE" && server.allowed(it, me.id, "call") }
            a?.takeIf { c.parties.none { o -> o.accountId == id && o.live } }
        }
        if (c.parties.count { it.live } + invited.size > MAX_PARTIES) fail(MAX_CONNECTED, "The conference is full")
        val added = invited.map { a -> party(UUID.randomUUID().toString().uppercase(), a, "in").also { it.role = "participant" } }
        c.parties += added
        if (added.isNotEmpty()) {
            c.parties.filter { it.live && it !in added && it !== p }.mapNotNull { it.accountId }.distinct().forEach {
                server.notify(it, "call.notify.update", obj("callID" to c.id, "added" to added.map { a -> a.json() }))
            }
            added.mapNotNull { it.accountId }.forEach { server.notify(it, "call.notify.invite", c.json()) }
        }
        c.json()
    }

    on("conference.kick") {
        val (c, p) = live()
        if (c.type != "conference") fail(INCORRECT_USE, "Not a conference")
        if (p.role != "moderator") fail(PERMISSION, "Only the moderator kicks")
        val who = params.need("participant")
        val target = c.parties.firstOrNull { it.live && (it.id == who || it.accountId == who) && it !== p }
            ?: fail(INCORRECT_USE, "No such participant")
        target.state = "REMOVED"
        target.accountId?.let { server.notify(it, "call.notify.bye", obj("endpointID" to target.id, "callID" to c.id, "reason" to KICKED)) }
        server.toOthers(c, target, "call.notify.update", obj("callID" to c.id, "removed" to listOf(target.json())))
        server.channelCall(c)
        c.json()
    }

    // ---- history, ratings, statistics ----

    on("call.history") {
        val limit = (params.i("limit") ?: 20).coerceIn(1, 100)
        val mine = server.liveCalls.calls.values.filter { c -> c.parties.any { it.accountId == me.id } }.sortedByDescending { it.startedAt }
        val from = params.s("id")?.let { id ->
            mine.indexOfFirst { it.id == id }.takeIf { it >= 0 } ?: fail(NOT_AVAILABLE, "Call not found")
        }
        val page = when (params.s("order")) {
            "specific" -> listOf(mine[from ?: fail(INCORRECT_USE, "Missing id")])
            "after" -> mine.take(from ?: 0).takeLast(limit)
            "before" -> mine.drop((from ?: -1) + 1).take(limit)
            else -> mine.take(limit)
        }
        obj("calls" to page.map { it.json() })
    }

    on("cdr.quality.get") {
        val type = params.need("type").takeIf { it == "audio" || it == "video" } ?: fail(INCORRECT_USE, "type is audio or video")
        obj("callQuality" to survey(type))
    }

    on("cdr.quality.set") {
        val (c, p) = own("callId", "endpointId")
        val stars = params.i("stars")?.takeIf { it in 1..5 } ?: fail(INCORRECT_USE, "stars is 1 to 5")
        val options = listOf("audio", "video").flatMap { survey(it).objs("options") }.mapNotNull { it.s("id") }.toSet()
        params.objs("answers").forEach { if (it.s("optionId") !in options) fail(INCORRECT_USE, "Unknown option ${it.s("optionId")}") }
        c.ratings.removeIf { it.s("endpointID") == p.id }
        c.ratings += obj("endpointID" to p.id, "stars" to stars, "callDuration" to params.i("callDuration"),
            "answers" to params.get("answers"), "at" to now())
        JsonObject()
    }

    on("cdr.statistics.set") {
        val (c, p) = own("callId", "endpointId")
        params.o("totals") ?: fail(INCORRECT_USE, "Missing totals")
        c.stats += obj("endpointID" to p.id, "stats" to params)
        while (c.stats.size > 100) c.stats.removeAt(0)
        JsonObject()
    }

    // What a call to a phone number would cost, and from which number it goes out.
    on("billing.call.precheck") {
        val phone = normPhone(params.need("destinationNumber")) ?: fail(INCORRECT_USE, "Invalid number")
        val routes = server.planRoutes(me.id, "voice", phone)
        val route = routes.firstOrNull { server.payable(it) } ?: routes.firstOrNull()
            ?: return@on obj("reject" to
                if (server.billing.plans.values.any { it.owner == me.id && it.state == "pending" }) "DIDNotApproved" else "noDID")
        val balance = server.walletBalance(me.id)
        val clid = obj("ntype" to if (route.plan.live.any { it.number != null }) "DID" else "phone", "number" to route.callerId)
        val rate = route.rate ?: 0
        val minutes = when {
            route.isPackage -> route.service.available
            rate == 0 -> 24 * 60
            else -> balance / rate
        }
        val offer = obj("balance" to balance / 100.0, "currency" to "USD", "clid" to clid, "durationMin" to minutes,
            "rate" to rate / 100.0, "rateCurrency" to "USD")
        when {
            minutes <= 0 -> obj("reject" to "lowBalance")
            minutes < 5 -> obj("confirm" to offer.apply { addProperty("reason", "lowBalance") })
            else -> obj("accept" to offer)
        }
    }
}
