// Stand-in for the app's backend, for tests and the start: login and accounts. endpoint.* (code and password
// login), auth.* (step-up codes and password -> referenceID), account.* (profile, presence, identifiers,
// password, deletion, settings, privacy), access.endpoint.view.get, elastic.get, and the pushes they cause.
package stubserver

import com.google.gson.JsonObject

/** View catalogue: id, parent, name; depth and order follow from it. */
private val CATALOGUE = listOf(
    Triple(1, null, "MOBILE_ROOT"),
    Triple(2, 1, "SETTINGS_MAIN"), Triple(3, 1, "CONTACT_MAIN"), Triple(4, 1, "CHAT_MAIN"),
    Triple(5, 1, "BILLING_MAIN"), Triple(6, 1, "CALL_MAIN"),
    Triple(7, 2, "SETTINGS_BALANCE"), Triple(8, 2, "SETTINGS_BILLING"), Triple(9, 2, "SETTINGS_VERIFICATION"),
    Triple(10, 2, "SETTINGS_WALLET"), Triple(11, 2, "SETTINGS_ADD_ACCOUNT"), Triple(12, 2, "SETTINGS_SAVED_MESSAGES"),
    Triple(13, 5, "BILLING_EXTERNAL_REGISTER_VIEW")
)

val DEFAULT_VIEWS = CATALOGUE.map { it.third }

private const val CODE_TTL = 10 * 60 * 1000L
private const val CODE_ATTEMPTS = 5
private val AUTO_DELETE_PERIODS = listOf(30, 90, 180, 365)
private val PRIVACY_KEYS = mapOf("PHONE" to "phoneNumber", "STATUS" to "status", "AVATAR" to "avatar",
    "CALL" to "call", "GROUP_INVITE" to "groupInvite", "PAYMENT" to "payment")
private val VISIBILITIES = setOf("ALL", "CONTACTS", "NOBODY", "ENTITY")

fun viewsJson(a: Account): List<JsonObject> {
    val byId = CATALOGUE.associateBy { it.first }
    fun depth(id: Int?): Int = byId[id]?.second?.let { 1 + depth(it) } ?: 0
    return CATALOGUE.filter { it.third == "MOBILE_ROOT" || it.third in a.views }.mapIndexed { order, (id, parent, name) ->
        obj("id" to id, "parentId" to parent, "name" to name, "description" to name.lowercase().replace('_', ' '),
            "depth" to depth(id), "order" to order, "allowedActions" to listOf(obj("name" to "VIEW")))
    }
}

// ---- what others see ----

fun StubServer.allowed(a: Account, viewer: String?, key: String): Boolean {
    if (viewer == a.id) return true
    if (viewer == null || viewer in a.blocked) return false
    val rule = a.privacy.getValue(key)
    if (viewer in rule.black) return false
    if (viewer in rule.white) return true
    return when (rule.visibility) {
        "ALL" -> true
        "CONTACTS" -> isContact(a.id, viewer)
        else -> false
    }
}

fun StubServer.presenceJson(a: Account, viewer: String?): JsonObject {
    val on = online(a.id)
    val shown = allowed(a, viewer, "status") && (a.state != "INV" || viewer == a.id)
    return obj("state" to if (on && shown) a.state else "OFF", "status" to a.statusText, "emoji" to a.emoji,
        "activity" to a.activity, "lastChange" to a.lastChange.takeIf { shown })
}

/** PublicProfile of the account as the viewer may see it. */
fun StubServer.profileJson(a: Account, viewer: String?): JsonObject = obj(
    "accountID" to a.id, "accountType" to a.accountType, "category" to a.category, "visibility" to a.visibility,
    "firstName" to a.firstName, "lastName" to a.lastName, "username" to a.username, "status" to a.status,
    "avatar" to a.avatar?.takeIf { allowed(a, viewer, "avatar") },
    "presence" to presenceJson(a, viewer),
    "phones" to listOfNotNull(a.phone?.takeIf { allowed(a, viewer, "phoneNumber") }?.let { obj("number" to it, "type" to "MAIN") }),
    "emails" to listOfNotNull(a.email?.takeIf { viewer == a.id }?.let { obj("email" to it, "type" to a.emailType) })
)

fun privacyJson(a: Account) = obj(*a.privacy.map { (k, r) ->
    k to obj("blackList" to r.black, "whiteList" to r.white, "visibility" to r.visibility)
}.toTypedArray())

fun StubServer.settingsJson(a: Account) = obj(
    "id" to a.settingsId,
    "voip" to obj("id" to 1, "iceServers" to emptyList<Any>(), "continualGatheringPolicy" to 1,
        "activeResetSrtpParams" to false, "iceTransportPolicy" to 3, "bundlePolicy" to 1, "rtcpMuxPolicy" to 1,
        "tcpCandidatePolicy" to 0, "candidateNetworkPolicy" to 0, "disableIPV6" to false, "disableIPV6OnWiFi" to false,
        "maxIPv6Networks" to 5, "disableLinkLocalNetworks" to false, "sdpSemantics" to 1,
        "rtcpAudioReportIntervalMs" to 5000, "rtcpVideoReportIntervalMs" to 1000, "shouldPruneTurnPorts" to false,
        "iceCandidatePoolSize" to 0, "shouldPresumeWritableWhenFullyRelayed" to false,
        "shouldSurfaceIceCandidatesOnIceTransportTypeChanged" to false, "iceConnectionReceivingTimeout" to -1,
        "iceBackupCandidatePairPingInterval" to -1),
    "network" to obj("baseURL" to baseUrl, "apiURL" to apiUrl, "socketURL" to socketUrl, "contentServerURL" to fileUrl,
        "appWebsiteURL" to baseUrl, "privacyPolicyURL" to "$baseUrl/privacy", "supportAccountID" to supportAccountId,
        "bugReportEmail" to "bugs@jalrelin.test",
        "generalReconnect" to listOf(1, 5), "inCallReconnect" to listOf(1, 3)),
    "user" to obj("autoDelete" to obj("enabled" to (a.autoDeleteDays > 0), "days" to a.autoDeleteDays),
        "authInfo" to obj("hasPassword" to (a.passwordHash != null))),
    "app" to obj("autoDelete" to obj("enabled" to true, "periods" to AUTO_DELETE_PERIODS, "defaultPeriod" to 180),
        "voicemail" to obj("greeting" to obj("length" to obj("min" to 1.0, "max" to 60.0))),
        "networkStats" to obj("callStats" to obj("debugFrequencyS" to 5.0, "frequencyS" to 30.0)))
)

// ---- pushes ----

/** Own sessions get the whole profile; those who follow the account get it as they may see it. */
fun StubServer.profileChanged(a: Account) {
    notify(a.id, "account.set.profile.notification", profileJson(a, a.id))
    audience(a.id).forEach { update(it, "profile", profileJson(a, it)) }
}

fun StubServer.presenceChanged(a: Account, own: Boolean) {
    a.lastChange = now()
    if (own) notify(a.id, "account.presence.notification", obj("presence" to presenceJson(a, a.id), "accountID" to a.id))
    audience(a.id).forEach {
        notify(it, "account.presence.notification", obj("presence" to presenceJson(a, it), "accountID" to a.id))
    }
}

fun StubServer.settingsChanged(a: Account) {
    a.settingsId++
    notify(a.id, "account.settings.notification", settingsJson(a))
}

/** Deletes the account: its sessions hear of it and end, its identifiers are free again. */
fun StubServer.removeAccount(a: Account) {
    val t = now()
    notify(a.id, "account.delete.notification", obj("scheduledAt" to t, "deletedAt" to t))
    sessionsOf(a.id).forEach { removeSession(it) }
    a.status = "DELETED"
    a.phone = null; a.email = null; a.username = null; a.avatar = null
    a.firstName = null; a.lastName = null; a.passwordHash = null
    audience(a.id).forEach { update(it, "profile", profileJson(a, it)) }
    onAccountDeleted.forEach { it(a.id) }
    log("account ${a.id} deleted")
}

// ---- step-up ----

private fun StubServer.takeCode(codeId: String, code: String, accountId: String?, wrong: Int): Code {
    val c = codes[codeId]?.takeIf { it.accountId == accountId } ?: fail(wrong, "Code not found")
    if (now() - c.sentAt > CODE_TTL) {
        codes.remove(c.id)
        fail(wrong, "Code expired")
    }
    if (c.code != code.trim()) {
        if (++c.attempts >= CODE_ATTEMPTS) codes.remove(c.id)
        fail(wrong, "Wrong code")
    }
    codes.remove(c.id)
    return c
}

fun StubServer.newReference(a: Account, identifier: String?, type: String?): String {
    references.values.removeIf { now() - it.at > CODE_TTL }
    val r = Reference(StubServer.token(), a.id, identifier, type)
    references[r.id] = r
    return r.id
}

/** Consumes a referenceID of this account (from auth.validate.code or auth.password.login); when identifier is
 *  given, the reference must come from a code sent to it. */
fun StubServer.useReference(a: Account, id: String, identifier: String? = null, code: Int = Err.BAD_PARAMS): Reference {
    val r = references[id]?.takeIf { it.accountId == a.id && now() - it.at <= CODE_TTL }
        ?: fail(code, "Invalid referenceID")
    if (identifier != null && r.identifier != identifier) fail(code, "referenceID is not for $identifier")
    references.remove(id)
    return r
}

private fun mask(id: String) = if ('@' in id) id.replace(Regex("(?<=.).(?=[^@]*@)"), "*")
    else id.replace(Regex("(?<=.{3}).(?=.{2})"), "*")

private fun Call.login(a: Account): JsonObject {
    if (a.status != "ACTIVE") fail(102027, "Account deleted")
    val s = server.newSession(a, header)
    server.log("login ${a.id} session ${s.id}")
    return obj("token" to s.token, "accountID" to a.id, "views" to viewsJson(a))
}

fun StubServer.installAccounts() {
    // ---- login ----

    on("endpoint.send.code", auth = false) {
        val phone = params.s("phoneNumber")
        val c = when {
            phone != null -> server.newCode(normPhone(phone) ?: fail(300124, "Invalid phone number"), "PHONE", null)
            params.s("email") != null ->
                server.newCode(normEmail(params.s("email")) ?: fail(300021, "Invalid email"), "EMAIL", null)
            else -> fail(Err.BAD_PARAMS, "phoneNumber or email needed")
        }
        obj("codeId" to c.id, "waitTime" to server.codeWaitSeconds)
    }

    on("endpoint.resend.code", auth = false) {
        val old = server.codes[params.need("codeId")]?.takeIf { it.accountId == null } ?: fail(300039, "Code not found")
        if (normPhone(params.s("phoneNumber")) != old.identifier) fail(300042, "Phone number does not match the code")
        if (now() - old.sentAt < server.codeWaitSeconds * 1000) fail(300040, "Too early to send a new code")
        val c = server.newCode(old.identifier, old.type, null)
        obj("codeId" to c.id, "waitTime" to server.codeWaitSeconds)
    }

    on("endpoint.validate.code", auth = false) {
        val given = normPhone(params.s("phoneNumber")) ?: normEmail(params.s("email"))
        val pending = server.codes[params.need("codeId")]
        if (given != null && pending != null && pending.identifier != given) fail(300039, "Code is for another number")
        val c = server.takeCode(params.need("codeId"), params.need("code"), null, 300039)
        val a = (if (c.type == "EMAIL") server.byEmail(c.identifier) else server.byPhone(c.identifier))
            ?: server.accounts.getValue(server.createAccount(phone = c.identifier.takeIf { c.type == "PHONE" },
                email = c.identifier.takeIf { c.type == "EMAIL" }))
        login(a)
    }

    on("endpoint.signin", auth = false) {
        val name = params.need("username")
        val a = when (params.s("usernameType")?.uppercase()) {
            "PHONE" -> server.byPhone(normPhone(name))
            "EMAIL" -> server.byEmail(normEmail(name))
            else -> server.byUsername(name)
        }
        if (a?.passwordHash == null || a.passwordHash != server.hash(a, params.s("password") ?: "")) {
            fail(102027, "Wrong login or password")
        }
        login(a)
    }

    on("access.endpoint.view.get") { obj("views" to viewsJson(me)) }

    // ---- step-up: a code or the password gives a referenceID ----

    on("auth.send.code") {
        val id = params.s("identifier")
        val (identifier, type) = when {
            id == null -> (me.phone?.let { it to "PHONE" } ?: me.email?.let { it to "EMAIL" }
                ?: fail(301404, "No phone or email"))
            params.s("type") == "EMAIL" -> (normEmail(id) ?: fail(Err.BAD_PARAMS, "Invalid email")) to "EMAIL"
            params.s("type") == "PHONE" -> (normPhone(id) ?: fail(Err.BAD_PARAMS, "Invalid phone number")) to "PHONE"
            else -> fail(Err.BAD_PARAMS, "Codes go to a PHONE or an EMAIL")
        }
        val c = server.newCode(identifier, type, me.id)
        obj("codeId" to c.id, "waitTime" to server.codeWaitSeconds,
            "info" to obj("deliveredBy" to if (type == "EMAIL") "email" else "sms", "maskedHint" to mask(identifier)))
    }

    on("auth.validate.code") {
        val c = server.takeCode(params.need("codeId"), params.need("code"), me.id, 300048)
        obj("referenceID" to server.newReference(me, c.identifier, c.type))
    }

    on("auth.password.login") {
        if (me.passwordHash == null || me.passwordHash != server.hash(me, params.s("password") ?: "")) {
            fail(300401, "Wrong password")
        }
        obj("referenceID" to server.newReference(me, null, null))
    }

    // ---- account ----

    on("account.get.profile") {
        val ids = params.strs("accountIDs")
        if (ids.isNullOrEmpty()) {
            val p = server.profileJson(me, me.id)
            obj("profile" to p, "profiles" to listOf(p))
        } else {
            val found = ids.mapNotNull { server.accounts[it] }
            found.forEach { it.watchers += me.id }
            obj("profiles" to found.map { server.profileJson(it, me.id) },
                "notFound" to ids.filter { it !in server.accounts })
        }
    }

    on("account.set.profile") {
        val a = me
        val username = params.s("username")?.trim()
        if (!username.isNullOrEmpty()) {
            if (username.length !in 5..32 || !Regex("^[a-zA-Z0-9_.]+$").matches(username)) {
                fail(Err.BAD_PARAMS, "Invalid username")
            }
            if (server.byUsername(username).let { it != null && it !== a }) fail(Err.TAKEN, "Username taken")
        }
        val avatar = params.s("avatar")
        if (!avatar.isNullOrEmpty() && avatar !in server.files) fail(Err.BAD_PARAMS, "Unknown file $avatar")
        username?.let { a.username = it }
        params.s("firstname")?.let { a.firstName = it.trim() }
        params.s("lastname")?.let { a.lastName = it.trim() }
        avatar?.let { a.avatar = it }
        server.profileChanged(a)
        obj("profile" to obj("firstname" to a.firstName, "lastname" to a.lastName, "username" to a.username,
            "avatar" to a.avatar))
    }

    on("account.set.presence") {
        val state = params.s("state")
        if (state != null && state !in setOf("ON", "OFF", "DND", "INV", "IDL")) fail(Err.BAD_PARAMS, "Invalid state")
        state?.let { me.state = it }
        params.s("status")?.let { me.statusText = it }
        params.s("emoji")?.let { me.emoji = it }
        params.s("activity")?.let { me.activity = it }
        server.presenceChanged(me, own = true)
        obj("presence" to server.presenceJson(me, me.id))
    }

    on("account.check.availability") {
        val id = params.need("identifier")
        val exists = when (params.s("type")) {
            "PHONE" -> server.byPhone(normPhone(id) ?: fail(Err.BAD_PARAMS, "Invalid phone number"))
            "EMAIL" -> server.byEmail(normEmail(id) ?: fail(Err.BAD_PARAMS, "Invalid email"))
            "USERNAME" -> server.byUsername(id)
            else -> fail(Err.BAD_PARAMS, "Unknown type")
        } != null
        obj("exists" to exists)
    }

    on("account.get.info") {
        val id = params.need("identifier")
        val a = when (params.s("type")) {
            "NUMBER" -> server.byPhone(normPhone(id))?.takeIf { server.allowed(it, me.id, "phoneNumber") }
            "EMAIL" -> server.byEmail(normEmail(id))?.takeIf { it.visibility == 2 || it === me }
            "USERNAME" -> server.byUsername(id)?.takeIf { it.visibility == 2 || it === me }
            else -> fail(Err.BAD_PARAMS, "Unknown type")
        }?.takeIf { it.status == "ACTIVE" && me.id !in it.blocked } ?: fail(Err.NOT_FOUND, "Account not found")
        a.watchers += me.id
        obj("profile" to server.profileJson(a, me.id))
    }

    on("account.phone.set") {
        val phone = normPhone(params.s("phone")) ?: fail(101503, "Wrong phone format")
        if (server.byPhone(phone).let { it != null && it !== me }) fail(101501, "Phone number in use")
        server.useReference(me, params.need("referenceID"), phone, 101505)
        val old = me.phone
        me.phone = phone
        server.onPhoneChanged.forEach { it(me.id, old) }
        server.profileChanged(me)
        obj("number" to phone, "type" to (params.s("type") ?: "MAIN"))
    }

    on("account.email.set") {
        val email = normEmail(params.s("email")) ?: fail(101403, "Wrong email format")
        if (server.byEmail(email).let { it != null && it !== me }) fail(101401, "Email in use")
        server.useReference(me, params.need("referenceID"), email)
        me.email = email
        me.emailType = params.s("type") ?: "MAIN"
        server.profileChanged(me)
        obj("email" to email)
    }

    on("account.password.set") {
        val password = params.need("password")
        server.useReference(me, params.need("referenceID"))
        me.salt = StubServer.token()
        me.passwordHash = server.hash(me, password)
        server.notify(me.id, "account.set.password.notification", obj("accountID" to me.id, "auth" to obj("hasPassword" to true)))
        server.settingsChanged(me)
        JsonObject()
    }

    on("account.delete") {
        val a = me
        server.useReference(a, params.need("referenceID"), code = 100705)
        server.removeAccount(a)
        obj("scheduledAt" to now(), "message" to "Account deleted")
    }

    on("account.get.settings") { server.settingsJson(me) }

    on("account.privacy.get") { obj("privacy" to privacyJson(me), "blocked" to me.blocked) }

    on("account.privacy.set") {
        val a = me
        val add = params.objs("add")
        val remove = params.objs("remove")
        (add + remove).forEach {
            val type = it.need("privacyType")
            if (type != "ACCOUNT" && type != "PROFILE" && type !in PRIVACY_KEYS) fail(Err.BAD_PARAMS, "Unknown privacyType $type")
            it.s("visibility")?.let { v -> if (v !in VISIBILITIES) fail(Err.BAD_PARAMS, "Unknown visibility $v") }
        }
        add.forEach {
            val white = it.strs("whitelist").orEmpty()
            val black = it.strs("blacklist").orEmpty()
            when (val type = it.need("privacyType")) {
                "ACCOUNT" -> a.blocked += black - a.id
                "PROFILE" -> it.s("visibility")?.let { v -> a.visibility = when (v) { "NOBODY" -> 0; "ENTITY" -> 1; else -> 2 } }
                else -> a.privacy.getValue(PRIVACY_KEYS.getValue(type)).apply {
                    it.s("visibility")?.let { v -> visibility = v }
                    this.white += white; this.black -= white.toSet()
                    this.black += black; this.white -= black.toSet()
                }
            }
        }
        remove.forEach {
            val white = it.strs("whitelist").orEmpty()
            val black = it.strs("blacklist").orEmpty()
            when (val type = it.need("privacyType")) {
                "ACCOUNT" -> a.blocked -= black.toSet()
                "PROFILE" -> Unit
                else -> a.privacy.getValue(PRIVACY_KEYS.getValue(type)).apply { this.white -= white.toSet(); this.black -= black.toSet() }
            }
        }
        server.notify(a.id, "account.privacy.set.notification", obj("privacy" to privacyJson(a), "blocked" to a.blocked))
        server.audience(a.id).forEach { server.update(it, "profile", server.profileJson(a, it)) }
        JsonObject()
    }

    on("account.set.autodelete") {
        val days = params.i("days") ?: fail(Err.BAD_PARAMS, "Missing days")
        if (days !in AUTO_DELETE_PERIODS) fail(Err.BAD_PARAMS, "days must be one of $AUTO_DELETE_PERIODS")
        me.autoDeleteDays = days
        server.notify(me.id, "account.set.autodelete.notification", obj("autoDelete" to obj("enabled" to true, "days" to days)))
        server.settingsChanged(me)
        obj("days" to days)
    }

    on("account.invite.contact") {
        val to = normPhone(params.s("phone")) ?: normEmail(params.s("email")) ?: fail(Err.BAD_PARAMS, "phone or email needed")
        server.log("invitation from ${me.id} to $to (${params.s("language") ?: "en"})")
        obj("message" to if (server.byPhone(to) ?: server.byEmail(to) != null) "$to is already here" else "Invitation sent to $to")
    }

    on("elastic.get") {
        val text = params.s("text")?.trim()?.lowercase() ?: ""
        val from = (params.i("from") ?: 0).coerceAtLeast(0)
        val size = (params.i("size") ?: 20).coerceIn(0, 100)
        val index = params.s("index") ?: "all"
        fun page(ids: List<String>) = ids.drop(from).take(size)
        val profiles = if (index != "all" && index != "profile" || text.isEmpty()) emptyList() else page(
            server.accounts.values.filter { a ->
                a.status == "ACTIVE" && a.visibility == 2 && me.id !in a.blocked && a.id != me.id &&
                    (a.username?.lowercase()?.contains(text) == true ||
                        listOfNotNull(a.firstName, a.lastName).joinToString(" ").lowercase().contains(text) ||
                        (text.any { it.isDigit() } && a.phone?.contains(text.filter { it.isDigit() }) == true &&
                            server.allowed(a, me.id, "phoneNumber")))
            }.map { it.id })
        fun other(key: String) = if (index != "all" && index != key || text.isEmpty()) emptyList()
            else page(server.searchers[key]?.invoke(me.id, text).orEmpty())
        obj("channels" to other("channel"), "profiles" to profiles, "medias" to other("media"))
    }
}
