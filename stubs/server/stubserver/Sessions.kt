// Stand-in for the app's backend, for tests and the start: sessions and sync. Websocket connect
// (system.websocketReady), the per-account update queue (session.queue.difference, system.updates), session.*
// methods and the system.* / exporter / errors methods.
package stubserver

import com.google.gson.JsonObject
import okhttp3.WebSocket

fun StubServer.connected(s: Session, ws: WebSocket) {
    val wasOnline = online(s.accountId)
    s.sockets += ws
    s.lastActive = now()
    send(ws, notification("system.websocketReady", obj("accountID" to s.accountId, "appVersion" to s.appVersion,
        "platform" to s.platform, "sessionID" to s.id, "debug" to debug.takeIf { it })))
    if (!wasOnline) presenceChanged(accounts.getValue(s.accountId), own = false)
}

fun StubServer.disconnected(s: Session, ws: WebSocket) = synchronized(lock) {
    if (s.sockets.remove(ws) && sessions[s.id] === s && !online(s.accountId)) accounts[s.accountId]?.let { presenceChanged(it, own = false) }
}

/** Ends a session: its token stops working (its socket, if any, only answers errors from now on). */
fun StubServer.removeSession(s: Session) {
    val wasOnline = online(s.accountId)
    sessions.remove(s.id)
    if (wasOnline && !online(s.accountId)) accounts[s.accountId]?.let { presenceChanged(it, own = false) }
}

/** Ends a session from elsewhere: it is told (session.unauthorized) and its sockets close. */
fun StubServer.terminate(s: Session) {
    removeSession(s)
    direct(s, "session.unauthorized", errorJson(Err.UNAUTHORIZED, "Session terminated"))
    s.sockets.toList().forEach { ws -> later { ws.close(1008, "session terminated") } }
}

/** Updates after fromSeq, in pages; a fresh device (fromSeq < 0) learns the current seq and is told to resync. */
fun StubServer.difference(a: Account, from: Int, to: Int?): JsonObject {
    val marker = listOf(obj("seq" to a.seq))
    val first = a.log.firstOrNull()?.get("seq")?.asInt
    return when {
        from < 0 -> obj("updates" to marker, "more" to false, "resync" to true)
        from > a.seq -> obj("updates" to marker, "more" to false, "resync" to true)
        first != null && from < first - 1 ->
            if (from == 0) obj("updates" to marker, "more" to false) else obj("updates" to marker, "more" to false, "resync" to true)
        else -> {
            val rest = a.log.filter { val q = it.get("seq").asInt; q > from && (to == null || q <= to) }
            obj("updates" to rest.take(PAGE), "more" to (rest.size > PAGE))
        }
    }
}

private const val PAGE = 100

fun StubServer.installSessions() {
    on("session.queue.difference") { server.difference(me, params.i("fromSeq") ?: -1, params.i("toSeq")) }

    on("system.ping") { JsonObject() }

    on("session.get") {
        obj("sessions" to server.sessionsOf(me.id).map {
            obj("sessionID" to it.id, "appVersion" to it.appVersion, "platform" to it.platform,
                "deviceName" to it.deviceName, "ip" to "127.0.0.1", "isSuspended" to it.suspended,
                "isCurrent" to (it === session), "createdAt" to it.createdAt,
                "lastActive" to it.lastActive)
        })
    }

    on("session.remove") {
        val s = server.sessions[params.need("sessionID")]?.takeIf { it.accountId == me.id }
            ?: fail(Err.NOT_FOUND, "Session not found")
        if (s === session) server.removeSession(s) else server.terminate(s)
        JsonObject()
    }

    on("session.logout") {
        server.removeSession(session!!)
        JsonObject()
    }

    on("session.language.set") {
        session!!.lang = params.need("lang")
        JsonObject()
    }

    on("session.location.set") {
        val geo = params.o("geo") ?: fail(Err.BAD_PARAMS, "Missing geo")
        session!!.geo = (geo.d("longitude") ?: fail(Err.BAD_PARAMS, "Missing longitude")) to
            (geo.d("latitude") ?: fail(Err.BAD_PARAMS, "Missing latitude"))
        JsonObject()
    }

    on("session.push.update") {
        session!!.pushToken = params.need("token")
        session.pushTokenType = params.i("tokenType")
        JsonObject()
    }

    on("session.set.trusted") {
        server.useReference(me, params.need("referenceID"))
        session!!.trusted = true
        session.suspended = false
        JsonObject()
    }

    // A device got a push meant for a session it does not hold: stop pushing to that session.
    on("session.wrongdevice") {
        server.sessions[params.need("sessionID")]?.takeIf { it.accountId == params.s("accountID") }?.pushToken = null
        JsonObject()
    }

    on("system.get.info") {
        val id = params.s("systemID")
        if (id == null) obj("systems" to SYSTEMS.values)
        else obj("system" to (SYSTEMS[id] ?: fail(Err.NOT_FOUND, "System not found")))
    }

    // The app writes its events over plain HTTP, without the account's token: they are kept by device.
    on("exporter.write", auth = false) {
        params.objs("events").forEach { server.exported += obj("accountID" to session?.accountId, "deviceID" to header("X-Device-ID"), "event" to it) }
        while (server.exported.size > StubServer.LOG_CAP) server.exported.removeAt(0)
        JsonObject()
    }

    on("app.navigation.set") {
        params.objs("navigations").forEach { server.exported += obj("accountID" to me.id, "navigation" to it) }
        JsonObject()
    }

    on("errors.endpoint.post", auth = false) {
        params.need("reason")
        server.postedErrors += obj("accountID" to session?.accountId, "error" to params)
        while (server.postedErrors.size > StubServer.LOG_CAP) server.postedErrors.removeAt(0)
        server.log("app error: ${params.s("reason")}")
        JsonObject()
    }
}

private val SYSTEMS = mapOf("main" to obj("systemID" to "main", "name" to "Stand-in", "color" to "#2196F3",
    "description" to "Local backend stand-in"))
