// Stand-in for the app's backend, for tests and the start: plans. billing.* on a small catalogue the stand-in makes
// (providers in three countries, public plans with prices, services, call and SMS routes, phone numbers) and on the
// plans each account holds, with the billing.profile / billing.profile.plan pushes. A purchase stays a purchase: a
// plan or service with a price is activated only when the account's wallet balance pays it (Wallet.kt) or test code
// has set server.paid; otherwise the answer is "not paid" (error 103). Prices are US cents.
package stubserver

import com.google.gson.JsonObject
import java.util.UUID

class BillingProvider(val id: String, val name: String, val country: String, val type: String, val credentialType: String? = null)

/** routes: country code -> price per minute or message (null where the service's units cover it). */
class BillingService(val id: String, val type: String, val category: String, val activation: String,
    val purchase: Int? = null, val recurring: Int? = null, val units: Int? = null,
    val routes: Map<Int, Int?> = emptyMap(), val numbers: List<String> = emptyList()) {
    val price get() = (purchase ?: 0) + (recurring ?: 0)
}

class BillingPlan(val id: String, val name: String, val category: String, val provider: BillingProvider, val type: String,
    val text: String, val services: List<BillingService>, val verification: List<Pair<String, Int>> = emptyList())

private const val MONTH = 30 * 86_400_000L
private const val NOT_PAID = 103
private const val NO_ROUTE = 105
private const val NO_VOICEMAIL = 213
private const val GREETING_IN_USE = 214
private const val NO_GREETING = 215

private val US = BillingProvider("prov-us", "Stand-in Telecom", "US", "internal")
private val TJ = BillingProvider("prov-tj", "Stand-in Mobile", "TJ", "internal")
private val PARTNER = BillingProvider("prov-partner", "Partner Mobile", "RU", "external", "credentials")
private val PARTNER_TJ = BillingProvider("prov-partner-tj", "Partner Mobile TJ", "TJ", "external", "phoneNumber")
private val PROVIDERS = listOf(US, TJ, PARTNER, PARTNER_TJ)
private val COUNTRIES = mapOf(1 to "United States", 7 to "Russia", 44 to "United Kingdom", 49 to "Germany", 992 to "Tajikistan")
private val CODES = mapOf("US" to 1, "RU" to 7, "TJ" to 992)
private val CATEGORIES = mapOf("calls" to "Calls", "numbers" to "Phone numbers", "partner" to "Partner plans")

private val PLANS = listOf(
    BillingPlan("plan-trial", "Trial", "calls", US, "main", "10 free minutes to five countries", listOf(
        BillingService("svc-trial-minutes", "package", "voice", "mandatory", units = 10, routes = COUNTRIES.keys.associateWith { null }))),
    BillingPlan("plan-world", "World calls", "calls", US, "main", "Calls and SMS abroad, paid from your balance", listOf(
        BillingService("svc-world-voice", "route", "voice", "mandatory", routes = mapOf(1 to 2, 7 to 9, 44 to 3, 49 to 3, 992 to 12)),
        BillingService("svc-world-sms", "route", "sms", "mandatory", routes = mapOf(1 to 3, 7 to 5, 44 to 5, 49 to 5, 992 to 8)))),
    BillingPlan("plan-us-number", "US number", "numbers", US, "main", "A US number with 300 minutes a month, voicemail and a SIM card", listOf(
        BillingService("svc-us-number", "asset", "voice", "mandatory", purchase = 100, recurring = 500,
            numbers = (1..5).map { "+1555010010$it" }),
        BillingService("svc-us-minutes", "package", "voice", "mandatory", units = 300, routes = mapOf(1 to null)),
        BillingService("svc-us-sms", "route", "sms", "optional", routes = mapOf(1 to 2)),
        BillingService("svc-us-voicemail", "voicemail", "voice", "mandatory", recurring = 100),
        BillingService("svc-us-sim", "simcard", "voice", "mandatory", purchase = 500))),
    BillingPlan("plan-tj-number", "Tajik number", "numbers", TJ, "main", "A Tajik number with 100 minutes and 50 SMS a month", listOf(
        BillingService("svc-tj-number", "asset", "voice", "mandatory", recurring = 200, numbers = (1..4).map { "+99290000010$it" }),
        BillingService("svc-tj-minutes", "package", "voice", "mandatory", units = 100, routes = mapOf(992 to null)),
        BillingService("svc-tj-sms", "package", "sms", "mandatory", units = 50, routes = mapOf(992 to null))),
        verification = listOf("TJ" to 1)),
    BillingPlan("plan-partner", "Partner Mobile", "partner", PARTNER, "external", "Calls to Russia through your Partner Mobile plan",
        listOf(BillingService("svc-partner-voice", "route", "voice", "mandatory", routes = mapOf(7 to 0)))),
    BillingPlan("plan-partner-tj", "Partner Mobile TJ", "partner", PARTNER_TJ, "external",
        "60 minutes in Tajikistan from your Partner Mobile TJ plan",
        listOf(BillingService("svc-partner-tj-minutes", "package", "voice", "mandatory", units = 60, routes = mapOf(992 to null))))
)

private val DEFAULT_GREETINGS = listOf(VoiceGreeting("vm-standard", "Standard greeting", null, null),
    VoiceGreeting("vm-short", "Short greeting", null, null))

class VoiceGreeting(val id: String, val name: String, val fileId: String?, val createdAt: Long?)

class UserService(val id: String, val svc: BillingService) {
    var state = "pending"
    val selectedAt = now()
    var activatedAt: Long? = null
    var number: String? = null
    var available = svc.units ?: 0
    var forwarded = false
    val imsi = "31026" + "%010d".format(StubServer.random.nextInt(1_000_000_000))
    var greeting: VoiceGreeting? = null
    var updatedAt = now()
    val expiration get() = activatedAt?.takeIf { svc.recurring != null }?.plus(MONTH)
}

class UserPlan(val id: String, val owner: String, val plan: BillingPlan) {
    var state = "pending"
    val selectedAt = now()
    var activatedAt: Long? = null
    var charged = 0
    /** provider/login (or provider/number) of an external plan. */
    var link: String? = null
    val services = ArrayList<UserService>()
    val live get() = services.filter { it.state != "removed" }
    val due get() = live.filter { it.state == "pending" }.sumOf { it.svc.price }
}

class BillingState {
    val profiles = HashMap<String, String>()
    val plans = LinkedHashMap<String, UserPlan>()
    /** Numbers held, and by which service. */
    val numbers = HashMap<String, String>()
    val greetings = HashMap<String, ArrayList<VoiceGreeting>>()
    /** External providers' subscribers: provider id -> login -> password (null: none set yet). */
    val subscribers = HashMap<String, HashMap<String, String?>>()
    val links = HashMap<String, String>()
    val sms = ArrayList<JsonObject>()
    /** The identity level an account holds for a country; the passport part sets it. */
    var verifiedLevel: (accountId: String, country: String) -> Int = { _, _ -> 0 }
}

val StubServer.billing get() = part("billing") { BillingState() }

/** For tests and the start: adds a subscriber of an external provider (password null: not set yet). */
fun StubServer.addProviderSubscriber(providerId: String, login: String, password: String?) = synchronized(lock) {
    billing.subscribers.getOrPut(providerId) { HashMap() }[login] = password
}

/** For tests: the backend suspends a plan (a renewal it could not charge), with the billing.profile.plan push. */
fun StubServer.suspendPlan(profilePlanId: String) = synchronized(lock) {
    billing.plans[profilePlanId]?.let { it.state = "suspended"; planChanged(it) }
}

/** For tests: the backend ends a plan (its provider dropped it), with the billing.profile.plan push. */
fun StubServer.endPlan(profilePlanId: String) = synchronized(lock) {
    billing.plans[profilePlanId]?.let { p -> p.services.forEach { release(it) }; p.state = "removed"; planChanged(p) }
}

/** For tests: the account holds the catalogue plan [planId] with its mandatory services, active and paid for (a number
 *  service takes the first free number), with the billing.profile push. */
fun StubServer.holdPlan(accountId: String, planId: String): UserPlan = synchronized(lock) {
    val p = UserPlan(UUID.randomUUID().toString(), accountId, PLANS.first { it.id == planId })
    p.plan.services.filter { it.activation == "mandatory" }.forEach { s ->
        val held = p.add(s)
        s.numbers.firstOrNull { billing.numbers[it] == null }?.let { held.number = it; billing.numbers[it] = held.id }
        activate(held)
    }
    p.state = "active"
    p.activatedAt = now()
    billing.plans[p.id] = p
    billingProfileChanged(accountId)
    p
}

// ---- routes (also used by calls) ----

class PlanRoute(val plan: UserPlan, val service: UserService, val rate: Int?, val callerId: String) {
    val isPackage get() = service.svc.type == "package"
}

private fun prefixOf(routes: Map<Int, Int?>, destination: String): Int? {
    val digits = destination.filter { it.isDigit() }
    return routes.keys.filter { digits.startsWith(it.toString()) }.maxByOrNull { it.toString().length }
}

/** The routes a call ("voice") or SMS to destination can take over the account's active plans (only the named
 *  one when given): included units first, then by rate. */
fun StubServer.planRoutes(accountId: String, type: String, destination: String, profilePlanId: String? = null): List<PlanRoute> =
    billing.plans.values.filter { it.owner == accountId && it.state == "active" && (profilePlanId == null || it.id == profilePlanId) }
        .flatMap { p ->
            val caller = p.live.firstNotNullOfOrNull { it.number } ?: accounts[accountId]?.phone ?: ""
            p.live.filter { it.state == "active" && it.svc.category == type && it.svc.type in setOf("route", "package") }
                .mapNotNull { s -> prefixOf(s.svc.routes, destination)?.let { PlanRoute(p, s, s.svc.routes[it], caller) } }
        }.sortedWith(compareBy({ !(it.isPackage && it.service.available > 0) }, { it.rate ?: Int.MAX_VALUE }))

/** Whether one unit (minute or message) on the route can be paid now. */
fun StubServer.payable(r: PlanRoute) =
    if (r.isPackage) r.service.available > 0 else (r.rate ?: 0) == 0 || paid || walletBalance(r.plan.owner) >= r.rate!!

/** Charges units (minutes or messages) to the route: from the service's units, else from the wallet balance. */
fun StubServer.chargeRoute(r: PlanRoute, units: Int, what: String): Boolean {
    if (units <= 0) return true
    if (r.isPackage) {
        val used = minOf(units, r.service.available)
        r.service.available -= used
        planChanged(r.plan)
        return used == units
    }
    val cost = (r.rate ?: 0) * units
    return cost == 0 || walletPay(r.plan.owner, cost, "USD", what) != null || paid
}

// ---- JSON ----

private fun assetJson(number: String) = obj("id" to "num" + number.filter { it.isDigit() }, "number" to number)

private fun StubServer.serviceJson(s: BillingService, holder: UserService? = null) = obj("id" to s.id, "type" to s.type,
    "category" to s.category, "units" to s.units, "currency" to "USD", "activation" to s.activation,
    "recurringAmount" to s.recurring, "purchaseAmount" to s.purchase, "recurringInterval" to MONTH.takeIf { s.recurring != null },
    "assets" to s.numbers.takeIf { it.isNotEmpty() }
        ?.filter { billing.numbers[it] == null || billing.numbers[it] == holder?.id }?.map { assetJson(it) })

private fun BillingProvider.json() =
    obj("id" to id, "name" to name, "country" to country, "type" to type, "credentialType" to credentialType)

private fun StubServer.planDefJson(p: BillingPlan) = obj("id" to p.id, "name" to p.name, "category" to obj("id" to p.category),
    "provider" to p.provider.json(), "type" to p.type,
    "verificationRequired" to p.verification.map { (c, l) -> obj("country" to c, "level" to l) },
    "services" to p.services.map { serviceJson(it) })

private fun StubServer.userServiceJson(p: UserPlan, s: UserService) = obj("id" to s.id, "serviceID" to s.svc.id,
    "state" to s.state, "activation" to if (s.svc.activation == "mandatory") "auto" else "manual", "category" to s.svc.category,
    "type" to s.svc.type, "selectedAt" to s.selectedAt, "activatedAt" to s.activatedAt, "expirationDate" to s.expiration,
    "nextActivationAt" to s.expiration, "recurringInterval" to MONTH.takeIf { s.svc.recurring != null },
    "asset" to s.number?.let { assetJson(it) },
    "units" to s.svc.units?.let { obj("available" to s.available, "total" to it) },
    "simcard" to if (s.svc.type != "simcard") null else obj("msisdn" to (p.live.firstNotNullOfOrNull { it.number }
        ?: accounts[p.owner]?.phone ?: ""), "imsi" to s.imsi, "forwarded" to s.forwarded, "updatedAt" to s.updatedAt),
    "voicemail" to s.greeting?.let { obj("id" to it.id, "fileID" to (it.fileId ?: ""), "name" to it.name, "updatedAt" to s.updatedAt) })

private fun StubServer.actionsJson(p: UserPlan): List<JsonObject> {
    fun state(done: Boolean) = if (done) "completed" else "pending"
    val identity = p.plan.verification.map { (country, level) ->
        obj("identity" to obj("info" to obj("id" to "${p.id}-identity-$country",
            "state" to state(billing.verifiedLevel(p.owner, country) >= level),
            "required" to listOf(obj("country" to country, "level" to level)))))
    }
    val assets = p.live.filter { it.svc.type == "asset" }.map {
        obj("asset" to obj("info" to obj("id" to "${it.id}-asset", "state" to state(it.number != null),
            "selectedService" to serviceJson(it.svc, it), "selectedAsset" to it.number?.let { n -> assetJson(n) })))
    }
    val due = p.due
    val balance = if (due == 0 && p.charged == 0) emptyList() else listOf(obj("balance" to obj("info" to obj(
        "id" to "${p.id}-balance", "state" to state(due == 0), "profilePaymentSource" to walletProfile(p.owner).main.id,
        "required" to due, "currency" to "USD"))))
    return identity + assets + balance
}

fun StubServer.planJson(p: UserPlan): JsonObject {
    val expires = p.live.mapNotNull { it.expiration }.minOrNull()
    return obj("id" to p.id, "planID" to p.plan.id, "state" to p.state, "name" to p.plan.name, "selectedAt" to p.selectedAt,
        "activatedAt" to p.activatedAt, "expirationDate" to expires, "nextActivationAt" to expires,
        "recurringInterval" to MONTH.takeIf { p.live.any { it.svc.recurring != null } },
        "services" to p.live.map { userServiceJson(p, it) }, "actions" to actionsJson(p))
}

private fun StubServer.billingProfileJson(accountId: String) = obj(
    "id" to billing.profiles.getOrPut(accountId) { UUID.randomUUID().toString() },
    "plans" to billing.plans.values.filter { it.owner == accountId && it.state != "removed" }.map { planJson(it) })

// ---- pushes ----

private fun StubServer.planChanged(p: UserPlan) = notify(p.owner, "billing.profile.plan", planJson(p))

private fun StubServer.billingProfileChanged(accountId: String) = notify(accountId, "billing.profile", billingProfileJson(accountId))

// ---- helpers ----

private fun money(cents: Int) = "$%d.%02d".format(cents / 100, cents % 100)

private fun serviceName(s: BillingService) = when (s.type) {
    "asset" -> "Phone number"
    "package" -> "${s.units} ${if (s.category == "sms") "SMS" else "minutes"}"
    "route" -> if (s.category == "sms") "SMS" else "Calls"
    "voicemail" -> "Voicemail"
    "simcard" -> "SIM card"
    else -> s.type
}

private fun serviceText(s: BillingService) = listOfNotNull(s.purchase?.let { "${money(it)} once" },
    s.recurring?.let { "${money(it)} a month" },
    s.routes.entries.joinToString { (code, rate) -> "${COUNTRIES[code]}" + (rate?.let { " ${money(it)}" } ?: "") }.ifEmpty { null })
    .joinToString(", ")

private fun Call.plan(): UserPlan = server.billing.plans[params.need("profilePlanID")]
    ?.takeIf { it.owner == me.id && it.state != "removed" } ?: fail(Err.NOT_FOUND, "Profile plan not found")

private fun Call.userService(p: UserPlan): UserService =
    p.live.firstOrNull { it.id == params.need("profilePlanServiceID") } ?: fail(Err.NOT_FOUND, "Service not found")

private fun catalogue(id: String?) = PLANS.firstOrNull { it.id == id } ?: fail(Err.NOT_FOUND, "Plan not found")

private fun UserPlan.add(s: BillingService) = UserService(UUID.randomUUID().toString(), s).also { services += it }

/** Takes a price from the wallet balance, or from outside when test code has set paid; else "not paid". */
private fun StubServer.pay(accountId: String, amount: Int, what: String) {
    if (amount > 0 && walletPay(accountId, amount, "USD", what) == null && !paid) {
        fail(NOT_PAID, "Not paid: ${money(amount)} for $what is more than the wallet balance")
    }
}

private fun StubServer.activate(s: UserService) {
    s.state = "active"
    s.activatedAt = now()
    s.available = s.svc.units ?: 0
    s.updatedAt = now()
}

private fun StubServer.release(s: UserService) {
    s.number?.let { billing.numbers.remove(it) }
    s.state = "removed"
}

private fun StubServer.voicemailServices(accountId: String) =
    billing.plans.values.filter { it.owner == accountId && it.state != "removed" }.flatMap { it.live }.filter { it.svc.type == "voicemail" }

private fun Call.external(): BillingProvider =
    PROVIDERS.firstOrNull { it.id == params.need("providerID") && it.type == "external" } ?: fail(Err.NOT_FOUND, "Provider not found")

/** Checks a login against the provider's subscribers. */
private fun StubServer.loginStatus(provider: BillingProvider, login: JsonObject): String {
    val subscribers = billing.subscribers[provider.id].orEmpty()
    val user = login.s("username") ?: ""
    return when {
        user !in subscribers -> "invalidIdentifier"
        subscribers[user] == null -> "passwordNotYetSet"
        subscribers[user] != login.s("password") -> "incorrectPassword"
        else -> "valid"
    }
}

fun StubServer.installBilling() {
    // One subscriber of the login-type partner provider, its password logged like the login codes.
    val password = StubServer.token().take(8)
    addProviderSubscriber(PARTNER.id, "demo", password)
    log("${PARTNER.name} subscriber: demo / $password")

    on("billing.profile") { server.billingProfileJson(me.id) }
    on("billing.profile.sync") { server.billingProfileJson(me.id) }

    on("billing.plans") { obj("plans" to PLANS.filter { it.type != "external" }.map { server.planDefJson(it) }) }

    on("billing.plan") { server.planDefJson(catalogue(params.need("planID"))) }

    on("billing.plan.service.routes") {
        val s = catalogue(params.need("planID")).services.firstOrNull { it.id == params.need("serviceID") }
            ?: fail(Err.NOT_FOUND, "Service not found")
        obj("routes" to s.routes.map { (code, rate) ->
            obj("name" to COUNTRIES[code], "prefix" to code, "amount" to rate, "currency" to "USD".takeIf { rate != null })
        })
    }

    on("billing.description") {
        val lang = params.need("language")
        val asked = listOf("planIDs", "serviceIDs", "providerIDs", "planCategoryIDs").associateWith { params.strs(it) }
        val all = asked.values.all { it == null }
        fun wanted(key: String, id: String) = all || asked[key]?.contains(id) == true
        fun d(key: String, id: String, name: String, text: String) = obj("id" to "$id-$lang", "language" to lang,
            key.removeSuffix("s") to id, "name" to name, "title" to name, "shortText" to text, "longText" to text)
        obj("descriptions" to
            PLANS.filter { wanted("planIDs", it.id) }.map { d("planIDs", it.id, it.name, it.text) } +
            PLANS.flatMap { it.services }.filter { wanted("serviceIDs", it.id) }
                .map { d("serviceIDs", it.id, serviceName(it), serviceText(it)) } +
            PROVIDERS.filter { wanted("providerIDs", it.id) }.map { d("providerIDs", it.id, it.name, "${it.name}, ${it.country}") } +
            CATEGORIES.filter { wanted("planCategoryIDs", it.key) }.map { (id, name) -> d("planCategoryIDs", id, name, name) })
    }

    // ---- the account's plans ----

    on("billing.plan.select") {
        val plan = catalogue(params.need("planID")).takeIf { it.type != "external" }
            ?: fail(Err.BAD_PARAMS, "External plans are registered through their provider")
        val held = server.billing.plans.values.firstOrNull { it.owner == me.id && it.plan === plan && it.state != "removed" }
        if (held != null) return@on server.planJson(held)
        val p = UserPlan(UUID.randomUUID().toString(), me.id, plan)
        plan.services.filter { it.activation == "mandatory" }.forEach { p.add(it) }
        server.billing.plans[p.id] = p
        server.billingProfileChanged(me.id)
        server.planJson(p)
    }

    on("billing.profile.plan.get") {
        val p = server.billing.plans[params.need("profilePlanId")]?.takeIf { it.owner == me.id }
            ?: fail(Err.NOT_FOUND, "Profile plan not found")
        server.planJson(p)
    }

    on("billing.profile.plan.activate") {
        val p = plan()
        if (p.state == "active") return@on server.planJson(p)
        p.plan.verification.forEach { (country, level) ->
            if (server.billing.verifiedLevel(me.id, country) < level) {
                fail(Err.BAD_PARAMS, "Identity verification ($country, level $level) needed")
            }
        }
        if (p.live.any { it.svc.type == "asset" && it.number == null }) fail(Err.BAD_PARAMS, "Select a number first")
        val due = p.due
        server.pay(me.id, due, p.plan.name)
        p.charged += due
        p.live.filter { it.state == "pending" }.forEach { server.activate(it) }
        p.state = "active"
        p.activatedAt = now()
        server.planChanged(p)
        server.planJson(p)
    }

    on("billing.profile.plan.remove") {
        val p = plan()
        p.services.forEach { server.release(it) }
        p.state = "removed"
        p.link?.let { server.billing.links.remove(it) }
        server.billingProfileChanged(me.id)
        JsonObject()
    }

    on("billing.profile.plan.assets") {
        val p = plan()
        obj("assets" to p.plan.services.filter { it.type == "asset" }.map { s ->
            server.serviceJson(s, p.live.firstOrNull { it.svc === s })
        })
    }

    on("billing.profile.plan.asset.select") {
        val p = plan()
        val s = p.plan.services.firstOrNull { it.id == params.need("serviceID") && it.type == "asset" }
            ?: fail(Err.NOT_FOUND, "Service not found")
        val number = s.numbers.firstOrNull { assetJson(it).s("id") == params.need("assetID") } ?: fail(Err.NOT_FOUND, "Number not found")
        val holder = p.live.firstOrNull { it.svc === s } ?: p.add(s)
        if (server.billing.numbers[number].let { it != null && it != holder.id }) fail(Err.TAKEN, "The number is taken")
        holder.number?.let { server.billing.numbers.remove(it) }
        holder.number = number
        server.billing.numbers[number] = holder.id
        server.planChanged(p)
        server.planJson(p)
    }

    on("billing.profile.plan.route") {
        val type = params.need("type").takeIf { it == "voice" || it == "sms" } ?: fail(Err.BAD_PARAMS, "type is voice or sms")
        val destination = params.need("destination")
        val routes = server.planRoutes(me.id, type, destination, params.s("profilePlanID"))
        obj("routes" to routes.map {
            val ids = arrayOf("callerID" to it.callerId, "profilePlanID" to it.plan.id, "profilePlanServiceID" to it.service.id)
            if (it.isPackage) obj("package" to obj("total" to it.service.svc.units, "available" to it.service.available, *ids))
            else obj("route" to obj("rate" to it.rate, "currency" to "USD", *ids))
        }, "plans" to PLANS.filter { p ->
            p.type != "external" && p.services.any { it.category == type && prefixOf(it.routes, destination) != null }
        }.map { server.planDefJson(it) },
            "profilePlans" to routes.map { it.plan }.distinct().map { server.planJson(it) })
    }

    // ---- services of a plan ----

    on("billing.profile.plan.service.add") {
        val p = plan()
        val s = p.plan.services.firstOrNull { it.id == params.need("serviceID") } ?: fail(Err.NOT_FOUND, "Service not found")
        if (p.live.none { it.svc === s }) p.add(s)
        server.planChanged(p)
        server.planJson(p)
    }

    on("billing.profile.plan.service.activate") {
        val p = plan()
        val s = userService(p)
        if (p.state != "active") fail(Err.BAD_PARAMS, "Activate the plan first")
        if (s.svc.type == "asset" && s.number == null) fail(Err.BAD_PARAMS, "Select a number first")
        if (s.state != "active") {
            server.pay(me.id, s.svc.price, "${p.plan.name}: ${serviceName(s.svc)}")
            p.charged += s.svc.price
            server.activate(s)
            server.planChanged(p)
        }
        server.planJson(p)
    }

    on("billing.profile.plan.service.remove") {
        val p = plan()
        val s = userService(p)
        if (s.svc.activation == "mandatory") fail(Err.BAD_PARAMS, "A mandatory service can't be removed")
        server.release(s)
        server.planChanged(p)
        server.planJson(p)
    }

    on("billing.profile.plan.service.forwarding") {
        val p = plan()
        val s = userService(p).takeIf { it.svc.type == "simcard" && it.state == "active" } ?: fail(Err.BAD_PARAMS, "No active SIM card")
        s.forwarded = params.b("forwarding") ?: fail(Err.BAD_PARAMS, "Missing forwarding")
        s.updatedAt = now()
        server.planChanged(p)
        server.userServiceJson(p, s)
    }

    on("billing.setForwarding") {
        val on = params.b("setForwarding") ?: fail(Err.BAD_PARAMS, "Missing setForwarding")
        server.billing.plans.values.filter { it.owner == me.id && it.state == "active" }.forEach { p ->
            p.live.filter { it.svc.type == "simcard" && it.state == "active" }.forEach { it.forwarded = on; it.updatedAt = now() }
            server.planChanged(p)
        }
        JsonObject()
    }

    on("billing.profile.plan.service.sms") {
        val p = plan()
        val s = userService(p).takeIf { it.svc.category == "sms" && it.state == "active" && p.state == "active" }
            ?: fail(Err.BAD_PARAMS, "No active SMS service")
        val to = normPhone(params.need("destination")) ?: fail(Err.BAD_PARAMS, "Invalid number")
        val body = params.need("body")
        val route = server.planRoutes(me.id, "sms", to, p.id).firstOrNull { it.service === s } ?: fail(NO_ROUTE, "No route to $to")
        val state = if (server.payable(route) && server.chargeRoute(route, 1, "SMS to $to")) "sent" else "failed"
        val id = UUID.randomUUID().toString()
        server.billing.sms += obj("id" to id, "from" to route.callerId, "to" to to, "body" to body, "state" to state, "at" to now())
        server.log("SMS $id from ${route.callerId} to $to: $state")
        obj("id" to id, "state" to state)
    }

    // ---- voicemail greetings ----

    on("billing.voicemail.get") {
        val services = server.voicemailServices(me.id).ifEmpty { fail(NO_VOICEMAIL, "No voicemail service") }
        obj("currentGreetingId" to services.firstNotNullOfOrNull { it.greeting?.id },
            "defaultGreetings" to DEFAULT_GREETINGS.map { obj("id" to it.id, "name" to it.name) },
            "customGreetings" to server.billing.greetings[me.id].orEmpty().map {
                obj("id" to it.id, "name" to it.name, "fileId" to it.fileId, "createdAt" to it.createdAt)
            })
    }

    on("billing.voicemail.add") {
        val fileId = params.need("fileId").takeIf { it in server.files } ?: fail(Err.BAD_PARAMS, "Unknown file")
        val g = VoiceGreeting(UUID.randomUUID().toString(), params.need("name"), fileId, now())
        server.billing.greetings.getOrPut(me.id) { ArrayList() } += g
        obj("id" to g.id)
    }

    on("billing.voicemail.remove") {
        val mine = server.billing.greetings[me.id]
        val g = mine?.firstOrNull { it.id == params.need("id") } ?: fail(NO_GREETING, "Greeting not found")
        if (server.voicemailServices(me.id).any { it.greeting === g }) fail(GREETING_IN_USE, "The greeting is in use")
        mine.remove(g)
        JsonObject()
    }

    on("billing.profile.plan.service.voicemail.set") {
        val p = plan()
        val s = userService(p).takeIf { it.svc.type == "voicemail" } ?: fail(Err.BAD_PARAMS, "Not a voicemail service")
        val id = params.need("id")
        s.greeting = (DEFAULT_GREETINGS + server.billing.greetings[me.id].orEmpty()).firstOrNull { it.id == id }
            ?: fail(NO_GREETING, "Greeting not found")
        s.updatedAt = now()
        server.planChanged(p)
        server.userServiceJson(p, s)
    }

    // ---- plans held at an external provider ----

    on("billing.profile.plan.external.providers") { obj("providers" to PROVIDERS.filter { it.type == "external" }.map { it.json() }) }

    on("billing.profile.plan.external.validate") {
        val provider = external()
        val credentials = params.o("credentials") ?: fail(Err.BAD_PARAMS, "Missing credentials")
        val login = credentials.o("login")
        val number = credentials.o("phone")?.s("number")
        when {
            login != null -> obj("status" to server.loginStatus(provider, login))
            number != null -> {
                val phone = normPhone(number)?.takeIf { it.removePrefix("+").startsWith(CODES.getValue(provider.country).toString()) }
                    ?: return@on obj("status" to "invalidIdentifier", "note" to "Not a ${provider.country} number")
                server.newCode(phone, "PHONE", me.id)
                obj("status" to "valid", "note" to "A code was sent to $phone")
            }
            else -> fail(Err.BAD_PARAMS, "login or phone needed")
        }
    }

    on("billing.profile.plan.external.register") {
        val provider = external()
        val credentials = params.o("credentials") ?: fail(Err.BAD_PARAMS, "Missing credentials")
        val login = credentials.o("login")
        val validated = credentials.o("validated")
        val link = when {
            login != null -> server.loginStatus(provider, login).let {
                if (it != "valid") fail(Err.BAD_PARAMS, it)
                "${provider.id}/${login.s("username")}"
            }
            validated != null -> {
                val phone = normPhone(validated.need("identifier")) ?: fail(Err.BAD_PARAMS, "invalidIdentifier")
                val code = server.codes.values.firstOrNull { it.identifier == phone && it.accountId == me.id }
                if (code == null || code.code != validated.s("validationCode")?.trim()) fail(Err.BAD_PARAMS, "invalidCode")
                server.codes.remove(code.id)
                "${provider.id}/$phone"
            }
            else -> fail(Err.BAD_PARAMS, "login or validated needed")
        }
        if (server.billing.links[link].let { it != null && it != me.id }) fail(Err.TAKEN, "Registered to another account")
        server.billing.plans.values.firstOrNull { it.link == link && it.state != "removed" }?.let { return@on server.planJson(it) }
        // The provider bills the plan itself, so it is active at once.
        val p = UserPlan(UUID.randomUUID().toString(), me.id, PLANS.first { it.provider === provider })
        p.link = link
        p.plan.services.forEach { server.activate(p.add(it)) }
        p.state = "active"
        p.activatedAt = now()
        server.billing.plans[p.id] = p
        server.billing.links[link] = me.id
        server.billingProfileChanged(me.id)
        server.planJson(p)
    }
}
