// Stand-in for the app's backend, for tests and the start (it is not part of the app). A small working
// replacement that speaks the app's wire format on one loopback port: websocket /v1/wss, HTTP JSON /v1/api and the
// file CDN /v1/cdn/file/, with real behaviour on in-memory state. This file: the server object, its state, the
// method registry (method name -> handler) other parts add to, the pushes, and the calls tests use.
package stubserver

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.net.InetAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import okhttp3.WebSocket
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/** An answer in the wire error shape {id, reason, ...}. */
class ApiError(val code: Int, reason: String) : Exception(reason)

fun fail(code: Int, reason: String): Nothing = throw ApiError(code, reason)

/** Error ids of the stand-in's own; method-specific ids come from the app's request classes. */
object Err {
    const val BAD_PARAMS = 400
    const val UNAUTHORIZED = 401
    const val SUSPENDED = 403
    const val NOT_FOUND = 404
    const val UNKNOWN_METHOD = 405
    const val TAKEN = 409
    const val INTERNAL = 500
    const val API_KEY = 300041
}

/** One call of a method: who calls (null before login), its params and the headers it came with. */
class Call(
    val server: StubServer,
    val method: String,
    val params: JsonObject,
    val session: Session?,
    val header: (String) -> String?
) {
    /** The calling account; only for methods registered with auth = true. */
    val me: Account get() = server.accounts.getValue(session!!.accountId)
}

class Session(
    val id: String,
    val accountId: String,
    val token: String,
    val appVersion: String,
    val platform: String,
    val deviceName: String,
    val deviceId: String,
    var lang: String?
) {
    val createdAt = now()
    var lastActive = now()
    var suspended = false
    var trusted = false
    var geo: Pair<Double, Double>? = null
    var pushToken: String? = null
    var pushTokenType: Int? = null
    val sockets = ArrayList<WebSocket>()
}

class Rule(var visibility: String = "ALL") {
    val white = LinkedHashSet<String>()
    val black = LinkedHashSet<String>()
}

class Account(val id: String) {
    var phone: String? = null
    var email: String? = null
    var emailType = "MAIN"
    var username: String? = null
    var firstName: String? = null
    var lastName: String? = null
    var avatar: String? = null
    var salt = StubServer.token()
    var passwordHash: String? = null
    var accountType = 1
    var category = 0
    var visibility = 2
    var status = "ACTIVE"
    var state = "ON"
    var statusText: String? = null
    var emoji: String? = null
    var activity: String? = null
    var lastChange = now()
    var autoDeleteDays = 180
    val privacy = linkedMapOf("phoneNumber" to Rule(), "status" to Rule(), "avatar" to Rule(),
        "call" to Rule(), "groupInvite" to Rule(), "payment" to Rule())
    val blocked = LinkedHashSet<String>()
    var views: List<String> = DEFAULT_VIEWS
    var settingsId = 1
    var seq = 0
    val log = ArrayList<JsonObject>()
    /** Accounts that asked for this profile: they get its later changes. */
    val watchers = HashSet<String>()
}

class Code(val id: String, val identifier: String, val type: String, val code: String, val accountId: String?) {
    val sentAt = now()
    var attempts = 0
}

class Reference(val id: String, val accountId: String, val identifier: String?, val type: String?) {
    val at = now()
}

class StoredFile(val id: String, val name: String, val mime: String, val bytes: ByteArray, val owner: String)

class StubServer(private val requestedPort: Int = 0) {
    val lock = Any()
    private val web = MockWebServer()
    private val routes = HashMap<String, Pair<Boolean, Call.() -> Any?>>()

    val accounts = LinkedHashMap<String, Account>()
    val sessions = LinkedHashMap<String, Session>()
    val codes = HashMap<String, Code>()
    val references = HashMap<String, Reference>()
    val files = HashMap<String, StoredFile>()
    private val lastCodes = HashMap<String, String>()
    private val partState = HashMap<String, Any>()

    /** Payments answer unpaid; only test code may set this. */
    @Volatile
    var paid = false
    /** Seconds before a login code may be sent again (the app counts them down before it offers a resend). */
    var codeWaitSeconds = 60.0
    /** Sent in system.websocketReady; true makes the app post its errors (errors.endpoint.post). */
    var debug = false

    /** Who else hears of an account's profile changes, besides its watchers (contacts, chat members...). */
    val related = ArrayList<(String) -> Collection<String>>()
    /** Whether viewer is among owner's contacts (privacy visibility CONTACTS); the contact part sets it. */
    var isContact: (owner: String, viewer: String) -> Boolean = { _, _ -> false }
    /** elastic.get per index ("channel", "media", ...): (viewer, text) -> ids. */
    val searchers = HashMap<String, (String, String) -> List<String>>()
    val onAccountDeleted = ArrayList<(String) -> Unit>()
    /** An account got its phone number (at sign-up, or a new one): (accountId, the number it had before). */
    val onPhoneChanged = ArrayList<(String, String?) -> Unit>()
    /** Other plain HTTP paths on the same port (path prefix -> handler), looked at before the API's. */
    val pages = LinkedHashMap<String, (RecordedRequest) -> MockResponse>()

    val exported = ArrayList<JsonObject>()
    val postedErrors = ArrayList<JsonObject>()
    val supportAccountId: String

    init {
        installSessions()
        installAccounts()
        // Other parts (chat, contact, call, billing, wallet, passport) add their install call here.
        installChats()
        installContacts()
        installPassport()
        installWallet()
        installBilling()
        installCalls()
        supportAccountId = createAccount(username = "support", firstName = "Support")
        accounts.getValue(supportAccountId).accountType = 0
    }

    val port: Int get() = web.port
    val baseUrl: String get() = "http://127.0.0.1:$port"
    val socketUrl: String get() = "ws://127.0.0.1:$port/v1/wss"
    val apiUrl: String get() = "$baseUrl/v1/api"
    val fileUrl: String get() = "$baseUrl/v1/cdn/file/"

    fun start(): StubServer {
        val router = Router(this)
        web.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.requestUrl?.encodedPath ?: ""
                return pages.entries.firstOrNull { path.startsWith(it.key) }?.value?.invoke(request) ?: router.dispatch(request)
            }
        }
        web.start(InetAddress.getByName("127.0.0.1"), requestedPort)
        log("listening on $baseUrl")
        return this
    }

    fun stop() = web.shutdown()

    /** Registers a method; auth = true needs a live session (bearer token or the websocket's). */
    fun on(method: String, auth: Boolean = true, handler: Call.() -> Any?) {
        routes[method] = auth to handler
    }

    /** State a part keeps for itself, made on first use. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> part(key: String, make: () -> T): T = synchronized(lock) { partState.getOrPut(key, make) as T }

    // ---- requests ----

    private var deferred: ArrayList<() -> Unit>? = null

    /** Answers one request {id, version, method, params}; reply gets the response before any push it caused. */
    fun answer(req: JsonObject, session: Session?, header: (String) -> String?, reply: (String) -> Unit) {
        val method = req.s("method") ?: ""
        val response = JsonObject()
        response.addProperty("method", method)
        response.addProperty("id", req.s("id") ?: "")
        response.add("version", req.get("version")?.takeIf { it.isJsonPrimitive } ?: JsonPrimitive(1.0))
        synchronized(lock) {
            val pushes = ArrayList<() -> Unit>()
            deferred = pushes
            try {
                val (auth, handler) = routes[method] ?: fail(Err.UNKNOWN_METHOD, "Unknown method: $method")
                val live = session?.takeIf { sessions[it.id] === it }
                if (auth && live == null) fail(Err.UNAUTHORIZED, "Session not found or expired")
                if (auth && live!!.suspended && !method.startsWith("session.") && !method.startsWith("auth.") &&
                    !method.startsWith("system.")) fail(Err.SUSPENDED, "Session suspended")
                live?.lastActive = now()
                val params = req.get("params")?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
                response.add("result", toJson(Call(this, method, params, live, header).handler() ?: JsonObject()))
                response.add("error", JsonNull.INSTANCE)
            } catch (e: Exception) {
                if (e !is ApiError) log("$method failed: $e")
                response.add("result", JsonNull.INSTANCE)
                response.add("error", errorJson((e as? ApiError)?.code ?: Err.INTERNAL, e.message ?: e.toString()))
            } finally {
                deferred = null
            }
            reply(response.toString())
            pushes.forEach { it() }
        }
    }

    /** Runs an action now, or inside a request after its response has gone out. */
    fun later(action: () -> Unit) {
        val pending = deferred
        if (pending != null) pending.add(action) else action()
    }

    /** Sends a frame to a websocket as a binary UTF-8 frame (inside a request: after its response). */
    fun send(ws: WebSocket, frame: String) = later { ws.send(frame.toByteArray().toByteString()) }

    // ---- pushes ----

    /** Appends one update (kind: channel, call, profile, contact or other) to the account's queue and pushes it
     *  as system.updates to the account's connected sessions. */
    fun update(accountId: String, kind: String, item: JsonElement) = synchronized(lock) {
        val a = accounts[accountId] ?: return@synchronized
        val entry = obj("seq" to ++a.seq, kind to listOf(item))
        a.log += entry
        if (a.log.size > LOG_CAP) a.log.removeAt(0)
        val frame = notification("system.updates", entry)
        sessionsOf(accountId).forEach { s -> s.sockets.forEach { send(it, frame) } }
    }

    /** A notification {method, version, params} queued for the account (system.updates other[], Base64). */
    fun notify(accountId: String, method: String, params: Any) = update(accountId, "other",
        JsonPrimitive(Base64.getEncoder().encodeToString(notification(method, params).toByteArray())))

    /** A notification sent straight to one session's sockets, outside the queue. */
    fun direct(s: Session, method: String, params: Any) = synchronized(lock) {
        val frame = notification(method, params)
        s.sockets.forEach { send(it, frame) }
    }

    fun audience(accountId: String): Set<String> = synchronized(lock) {
        val all = HashSet(accounts[accountId]?.watchers ?: emptySet<String>())
        related.forEach { all += it(accountId) }
        all - accountId
    }

    fun sessionsOf(accountId: String) = sessions.values.filter { it.accountId == accountId }

    fun online(accountId: String) = sessionsOf(accountId).any { it.sockets.isNotEmpty() }

    // ---- calls for tests and the start ----

    /** The last login/verification code made for a phone number or email (any formatting). */
    fun lastCode(identifier: String): String? = synchronized(lock) { lastCodes[normIdentifier(identifier)] }

    fun accountId(identifier: String): String? = synchronized(lock) {
        val id = normIdentifier(identifier)
        byPhone(id)?.id ?: byEmail(id)?.id ?: byUsername(identifier)?.id
    }

    /** Makes an account (for the password sign-in job and for other test users); returns its id. */
    fun createAccount(
        phone: String? = null, username: String? = null, email: String? = null, password: String? = null,
        firstName: String? = null, lastName: String? = null
    ): String = synchronized(lock) {
        val a = Account(UUID.randomUUID().toString())
        a.phone = phone?.let { normPhone(it) ?: error("bad phone $it") }
        a.email = email?.let { normEmail(it) ?: error("bad email $it") }
        a.username = username
        a.firstName = firstName
        a.lastName = lastName
        password?.let { a.passwordHash = hash(a, it) }
        accounts[a.id] = a
        if (a.phone != null) onPhoneChanged.forEach { it(a.id, null) }
        a.id
    }

    fun sessionIds(accountId: String): List<String> = synchronized(lock) { sessionsOf(accountId).map { it.id } }

    /** Ends a session from the server side: it gets session.unauthorized and its sockets close. */
    fun terminateSession(sessionId: String) = synchronized(lock) { sessions[sessionId]?.let { terminate(it) } }

    fun suspendSession(sessionId: String) = synchronized(lock) {
        sessions[sessionId]?.let {
            it.suspended = true
            direct(it, "session.suspended", errorJson(Err.SUSPENDED, "Session suspended"))
        }
    }

    fun deleteAccount(accountId: String) = synchronized(lock) { accounts[accountId]?.let { removeAccount(it) } }

    /** Closes the account's sockets as a lost connection does; its sessions stay, and updates queue until they are back. */
    fun dropSockets(accountId: String) = synchronized(lock) {
        sessionsOf(accountId).forEach { s -> s.sockets.toList().forEach { ws -> later { ws.close(1001, "going away") } } }
    }

    /** Gives the account these views (names from the catalogue) and tells its sessions to fetch them again. */
    fun setViews(accountId: String, vararg names: String) = synchronized(lock) {
        accounts[accountId]?.let {
            it.views = names.toList()
            notify(it.id, "access.views.updated.notification", obj("syncViews" to now()))
        }
    }

    /** Sends wakeup {method, params, metadata{accountID, sessionID}} to each connected session of the account. */
    fun wakeup(accountId: String) = synchronized(lock) {
        sessionsOf(accountId).forEach { s ->
            val frame = obj("method" to "wakeup", "params" to JsonObject(),
                "metadata" to obj("accountID" to s.accountId, "sessionID" to s.id)).toString()
            s.sockets.forEach { send(it, frame) }
        }
    }

    // ---- shared helpers ----

    fun byPhone(p: String?) = p?.let { x -> accounts.values.firstOrNull { it.phone == x } }
    fun byEmail(e: String?) = e?.let { x -> accounts.values.firstOrNull { it.email == x } }
    fun byUsername(u: String?) = u?.let { x -> accounts.values.firstOrNull { it.username.equals(x, true) } }

    fun hash(a: Account, password: String): String =
        MessageDigest.getInstance("SHA-256").digest((a.salt + password).toByteArray()).joinToString("") { "%02x".format(it) }

    /** A new random code for the identifier, "sent" (logged) and kept for lastCode(). */
    fun newCode(identifier: String, type: String, accountId: String?): Code {
        codes.values.removeIf { it.identifier == identifier && it.accountId == accountId }
        val c = Code(UUID.randomUUID().toString(), identifier, type, "%04d".format(random.nextInt(10000)), accountId)
        codes[c.id] = c
        lastCodes[identifier] = c.code
        log("code for $identifier: ${c.code}")
        return c
    }

    fun newSession(a: Account, header: (String) -> String?): Session {
        val s = Session(UUID.randomUUID().toString(), a.id, token(), header("X-App-Version") ?: "",
            header("X-Platform") ?: "android", header("X-Device-Name") ?: "", header("X-Device-ID") ?: "",
            header("X-App-Language"))
        sessions[s.id] = s
        return s
    }

    fun log(message: String) = println("[stub-server] $message")

    companion object {
        const val LOG_CAP = 5000
        val random = SecureRandom()
        fun token(): String = ByteArray(32).also { random.nextBytes(it) }.let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }
    }
}

// ---- JSON ----

/** Times go on the wire as epoch milliseconds (the app reads them as Double and compares with currentTimeMillis). */
fun now() = System.currentTimeMillis()

fun toJson(v: Any?): JsonElement = when (v) {
    null -> JsonNull.INSTANCE
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject().apply { v.forEach { (k, x) -> if (x != null) add(k.toString(), toJson(x)) } }
    is Iterable<*> -> JsonArray().apply { v.forEach { add(toJson(it)) } }
    is Array<*> -> toJson(v.asList())
    else -> JsonPrimitive(v.toString())
}

/** A JSON object; null values are left out. */
fun obj(vararg pairs: Pair<String, Any?>) = toJson(mapOf(*pairs)) as JsonObject

fun notification(method: String, params: Any) = obj("method" to method, "version" to 1.0, "params" to params).toString()

fun errorJson(code: Int, reason: String) = obj("id" to code, "reason" to reason, "possibleCauses" to emptyList<String>(),
    "suggestedFixes" to emptyList<String>(), "documentationLinks" to emptyList<String>())

fun JsonObject.s(k: String): String? = get(k)?.takeIf { it.isJsonPrimitive }?.asString
fun JsonObject.i(k: String): Int? = get(k)?.takeIf { it.isJsonPrimitive }?.asNumber?.toInt()
fun JsonObject.d(k: String): Double? = get(k)?.takeIf { it.isJsonPrimitive }?.asDouble
fun JsonObject.b(k: String): Boolean? = get(k)?.takeIf { it.isJsonPrimitive }?.asBoolean
fun JsonObject.o(k: String): JsonObject? = get(k)?.takeIf { it.isJsonObject }?.asJsonObject
fun JsonObject.objs(k: String): List<JsonObject> =
    get(k)?.takeIf { it.isJsonArray }?.asJsonArray?.filter { it.isJsonObject }?.map { it.asJsonObject } ?: emptyList()
fun JsonObject.strs(k: String): List<String>? =
    get(k)?.takeIf { it.isJsonArray }?.asJsonArray?.filter { it.isJsonPrimitive }?.map { it.asString }
fun JsonObject.need(k: String): String = s(k)?.takeIf { it.isNotBlank() } ?: fail(Err.BAD_PARAMS, "Missing $k")

fun ByteArray.toByteString() = okio.ByteString.of(*this)

// ---- identifiers ----

fun normPhone(s: String?): String? = s?.filter { it.isDigit() }?.takeIf { it.length in 7..15 }?.let { "+$it" }
fun normEmail(s: String?): String? = s?.trim()?.lowercase()?.takeIf { Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(it) }
fun normIdentifier(s: String): String = if ('@' in s) normEmail(s) ?: s else normPhone(s) ?: s
