// Stand-in for the app's backend, for tests and the start: the wallet. wallet.* on the balances, transactions,
// transfers and payment intents it holds, and the six wallet.* pushes. Money moves only between balances held here;
// money from outside (a card, bank or Google Pay top-up, a card registration) goes through a payment that answers
// "not paid" (the intent fails) unless test code has set server.paid; a card or bank is paid on its payment page (the
// intent's action), settled when the app asks after the intent on the page's return. Amounts are minor units (cents).
package stubserver

import com.google.gson.JsonObject
import java.util.UUID

/** Units of each currency per US dollar. */
private val RATES = mapOf("USD" to 1.0, "TJS" to 10.9, "RUB" to 92.0)

/**
 * Every conversion uses the fixed RATES table, whatever the time, so the rate sent with a
 * conversion never changes, unlike live exchange rates.
 */
private fun convertMoney(amount: Int, from: String, to: String) =
    if (from == to) amount else Math.round(amount / RATES.getValue(from) * RATES.getValue(to)).toInt()

/** A kind of money source; min and max are per operation, in US cents. */
data class WalletSource(val id: String, val type: String, val actionType: String, val currencies: List<String>,
    val min: Int, val max: Int, val capabilities: List<String>, val name: String, val text: String) {
    val hasBalance get() = "balance" in capabilities
}

private val SOURCES = listOf(
    WalletSource("wallet", "wallet", "native", listOf("USD", "TJS", "RUB"), 1, 1_000_000,
        listOf("balance", "credit", "debit", "charge", "conversion", "register"), "Wallet", "A balance kept in the app"),
    WalletSource("card", "card", "web", listOf("USD", "RUB", "TJS"), 100, 500_000, listOf("debit", "register"),
        "Bank card", "Top up from a Visa, Mastercard or Mir card"),
    WalletSource("bank", "bank", "web", listOf("USD"), 1_000, 2_000_000, listOf("debit", "withdrawal", "register"),
        "Bank account", "Top up from a bank account"),
    WalletSource("googlePay", "googlePay", "native", listOf("USD"), 100, 200_000, listOf("debit"),
        "Google Pay", "Pay with Google Pay")
)

/** Per-period limits of a level-1 profile (US cents; count is per day). */
private val LIMITS = mapOf("count" to 50, "day" to 100_000, "week" to 300_000, "month" to 1_000_000, "year" to 5_000_000)
private val PERIODS = listOf("day" to 86_400_000L, "week" to 7 * 86_400_000L, "month" to 30 * 86_400_000L,
    "year" to 365 * 86_400_000L)
private const val FORBIDDEN = 403

/** A profile source: one of an account's money sources (its balances, registered cards and banks). */
class WalletAccount(val id: String, val owner: String, val source: WalletSource, val currency: String, val type: String) {
    var state = "ready"
    var balance = 0
    val createdAt = now()
    val last4 = "%04d".format(StubServer.random.nextInt(10000))
}

class WalletTx(val id: String, val owner: String, val category: String, var state: String, val amount: Int,
    val currency: String, val description: JsonObject, val outgoing: Boolean) {
    val createdAt = now()
    var completedAt: Long? = null
    var conversion: JsonObject? = null
}

class WalletTransfer(val id: String, val type: String, val payer: String, val payee: String, val amount: Int,
    val currency: String) {
    var state = if (type == "send") "sent" else "requested"
    var from: WalletAccount? = null
    var to: WalletAccount? = null
    var debited = 0
    var debitCurrency = currency
    val txs = ArrayList<WalletTx>()
    val createdAt = now()
    var updatedAt = now()
    var completedAt: Long? = null
}

class WalletIntent(val id: String, val owner: String, val group: String, val kind: String) {
    var state = "completed"
    var amount: Int? = null
    var currency: String? = null
    var description: String? = null
    var account: WalletAccount? = null
    var tx: WalletTx? = null
    var transfer: WalletTransfer? = null
    val createdAt = now()
    var completedAt: Long? = null
    /** What the payment made on the intent's page does, once the page has returned. */
    var settle: (() -> Unit)? = null
}

class WalletProfile(val id: String, val owner: String) {
    val accounts = ArrayList<WalletAccount>()
    val main get() = accounts.first()
}

class WalletState {
    val sources = LinkedHashMap(SOURCES.associateBy { it.id })
    val profiles = HashMap<String, WalletProfile>()
    val accounts = HashMap<String, WalletAccount>()
    val txs = LinkedHashMap<String, WalletTx>()
    val transfers = HashMap<String, WalletTransfer>()
    val intents = HashMap<String, WalletIntent>()
}

val StubServer.wallet get() = part("wallet") { WalletState() }

/** The account's wallet profile, made on first use with a main USD balance. */
fun StubServer.walletProfile(accountId: String): WalletProfile = wallet.profiles.getOrPut(accountId) {
    WalletProfile(accountId, accountId).also {
        val main = WalletAccount(UUID.randomUUID().toString(), accountId, wallet.sources.getValue("wallet"), "USD", "primary")
        it.accounts += main
        wallet.accounts[main.id] = main
    }
}

/** What the account holds in one currency, over its balances (also for tests). */
fun StubServer.walletBalance(accountId: String, currency: String = "USD"): Int = synchronized(lock) {
    walletProfile(accountId).accounts.filter { it.state == "ready" && it.source.hasBalance && it.currency == currency }
        .sumOf { it.balance }
}

/** For tests: changes a source's limits (US cents); accounts with a wallet hear of it. */
fun StubServer.setWalletSourceLimits(sourceId: String, min: Int, max: Int) = synchronized(lock) {
    val s = wallet.sources.getValue(sourceId).copy(min = min, max = max)
    wallet.sources[sourceId] = s
    wallet.profiles.keys.forEach { notify(it, "wallet.source.update", sourceJson(s)) }
}

/** Pays for a service (plan, call minutes, SMS) from the account's main balance: the transaction, or null when
 *  the balance is short. */
fun StubServer.walletPay(accountId: String, amount: Int, currency: String, serviceName: String): WalletTx? {
    val main = walletProfile(accountId).main
    val cost = convertMoney(amount, currency, main.currency)
    if (main.balance < cost) return null
    main.balance -= cost
    val origin = selection(main, cost)
    val tx = newTx(accountId, "payment", cost, main.currency, obj("payment" to obj("description" to
        obj("origin" to origin, "serviceName" to serviceName))), outgoing = true)
    accountChanged(main)
    return tx
}

// ---- JSON ----

private fun sourceJson(s: WalletSource) = obj("id" to s.id, "actionType" to s.actionType, "type" to s.type,
    "currencies" to s.currencies, "capabilities" to s.capabilities,
    "limits" to s.currencies.map {
        obj("minAmount" to convertMoney(s.min, "USD", it), "maxAmount" to convertMoney(s.max, "USD", it), "currency" to it)
    })

private fun WalletAccount.json(): JsonObject {
    // Every card shows the same brand, country, expiry, funding and 3-D Secure flag, and every
    // bank the same name and routing number, whatever was registered. Only last4, drawn at random,
    // and the fingerprint taken from the id differ per source. A real card or bank shows the
    // details its issuer gives.
    val display = when (source.type) {
        "card" -> obj("card" to obj("info" to obj("brand" to "visa", "country" to "US", "expMonth" to 12, "expYear" to 2030,
            "fingerPrint" to id.take(16), "funding" to "debit", "last4" to last4, "three_d_secure" to true, "tokenizedType" to "none")))
        "bank" -> obj("bank" to obj("info" to obj("type" to "checking", "accountHolderType" to "individual",
            "bankName" to "Stand-in Bank", "country" to "US", "currency" to currency, "last4" to last4, "routing" to "110000000")))
        else -> obj("wallet" to obj("info" to JsonObject()))
    }
    return obj("id" to id, "sourceID" to source.id, "type" to type, "state" to state, "currency" to currency,
        "balance" to balance.takeIf { source.hasBalance }, "credit" to 0.takeIf { source.hasBalance },
        "createdAt" to createdAt, "registeredAt" to createdAt, "display" to display)
}

private fun WalletTx.json() = obj("id" to id, "state" to state, "category" to category, "amount" to amount,
    "currency" to currency, "createdAt" to createdAt, "completedAt" to completedAt, "conversions" to listOfNotNull(conversion),
    "fees" to emptyList<Any>(), "description" to description)

private fun WalletTransfer.json(viewer: String) = obj("id" to id, "type" to type, "state" to state, "payer" to payer,
    "payee" to payee, "currency" to currency, "amount" to amount, "createdAt" to createdAt, "updatedAt" to updatedAt,
    "completedAt" to completedAt, "transaction" to txs.filter { it.owner == viewer }.map { it.json() })

private fun StubServer.walletJson(p: WalletProfile) = obj("level" to 1, "id" to p.id,
    "sources" to p.accounts.filter { it.state == "ready" }.map { it.id }, "spent" to spent(p.owner), "limits" to LIMITS,
    "currency" to "USD")

private fun WalletIntent.json() = obj("id" to id, "state" to state, "type" to obj(group to obj("type" to kind)),
    "amount" to amount, "currency" to currency, "description" to description, "profileSource" to account?.json(),
    "transaction" to tx?.json(), "transfer" to transfer?.json(owner), "createdAt" to createdAt, "completedAt" to completedAt)

private fun selection(a: WalletAccount?, amount: Int, source: WalletSource? = null, currency: String? = null) =
    if (a != null) obj("profileSource" to obj("ID" to a.id, "amount" to obj("amount" to amount, "currency" to a.currency)))
    else obj("source" to obj("ID" to source!!.id, "amount" to obj("amount" to amount, "currency" to currency)))

private fun validation(amount: Int, currency: String, from: Int? = null, fromCurrency: String? = null) = obj(
    "amount" to amount, "currency" to currency, "fees" to emptyList<Any>(),
    "conversion" to if (fromCurrency == null || fromCurrency == currency) null else conversion(from!!, fromCurrency, amount, currency))

private fun conversion(from: Int, fromCurrency: String, amount: Int, currency: String) = obj("originAmount" to from,
    "originCurrency" to fromCurrency, "amount" to amount, "currency" to currency,
    "rate" to RATES.getValue(currency) / RATES.getValue(fromCurrency), "date" to now())

// ---- money ----

private fun StubServer.newTx(owner: String, category: String, amount: Int, currency: String, description: JsonObject,
    outgoing: Boolean, state: String = "completed"): WalletTx {
    val tx = WalletTx(UUID.randomUUID().toString(), owner, category, state, amount, currency, description, outgoing)
    if (state == "completed") tx.completedAt = now()
    wallet.txs[tx.id] = tx
    notify(owner, "wallet.transaction.update", tx.json())
    return tx
}

private fun StubServer.txChanged(tx: WalletTx, state: String) {
    tx.state = state
    if (state == "completed") tx.completedAt = now()
    notify(tx.owner, "wallet.transaction.update", tx.json())
}

private fun StubServer.accountChanged(a: WalletAccount) {
    notify(a.owner, "wallet.profile.source.update", a.json())
    notify(a.owner, "wallet.profile.update", walletJson(walletProfile(a.owner)))
}

private fun StubServer.transferChanged(t: WalletTransfer, state: String) {
    t.state = state
    t.updatedAt = now()
    if (state == "accepted" || state == "rejected" || state == "cancelled") t.completedAt = t.updatedAt
    listOf(t.payer, t.payee).forEach { notify(it, "wallet.transfer.update", t.json(it)) }
}

/** What the account paid out (in US cents) per period, and how many payments today. */
private fun StubServer.spent(owner: String): Map<String, Int> {
    val out = wallet.txs.values.filter { it.owner == owner && it.outgoing && it.state in setOf("completed", "pending") }
    val t = now()
    return mapOf("count" to out.count { t - it.createdAt < 86_400_000L }) +
        PERIODS.associate { (k, ms) -> k to out.filter { t - it.createdAt < ms }.sumOf { convertMoney(it.amount, it.currency, "USD") } }
}

/** One side of a money move: an account of the caller's, or a source paid from outside. */
private class Side(val account: WalletAccount?, val source: WalletSource, val currency: String) {
    fun selection(amount: Int) = selection(account, amount, source, currency)
}

private fun Call.account(id: String?): WalletAccount =
    server.wallet.accounts[id]?.takeIf { it.owner == me.id } ?: fail(Err.NOT_FOUND, "Profile source not found")

private fun Call.side(sel: JsonObject?, currency: String?): Side {
    sel?.o("profileSource")?.s("ID")?.let { id ->
        val a = account(id).takeIf { it.state == "ready" } ?: fail(Err.BAD_PARAMS, "Profile source removed")
        return Side(a, a.source, a.currency)
    }
    val s = sel?.o("source")?.s("ID")?.let { server.wallet.sources[it] } ?: fail(Err.BAD_PARAMS, "Select a source")
    if ("debit" !in s.capabilities) fail(Err.BAD_PARAMS, "${s.name} can't be paid from")
    val c = currency?.takeIf { it in s.currencies } ?: s.currencies.first()
    return Side(null, s, c)
}

private fun Call.currency(k: String = "currency") = params.need(k).also { if (it !in RATES) fail(Err.BAD_PARAMS, "Unknown currency $it") }

private fun Call.otherAccount(k: String): Account {
    val a = server.accounts[params.need(k)]?.takeIf { it.status == "ACTIVE" && it.id != me.id }
        ?: fail(Err.NOT_FOUND, "Account not found")
    if (!server.allowed(a, me.id, "payment")) fail(FORBIDDEN, "This account takes no payments from you")
    return a
}

/** Why moving amount (in the side's currency) can't be done, or null. */
private fun StubServer.refusal(owner: String, side: Side, amount: Int, outgoing: Boolean): JsonObject? {
    val usd = convertMoney(amount, side.currency, "USD")
    val s = side.source
    fun limits(max: Int = convertMoney(s.max, "USD", side.currency)) = obj("id" to (side.account?.id ?: s.id), "amount" to amount,
        "min" to convertMoney(s.min, "USD", side.currency), "max" to max, "currency" to side.currency)
    if (amount <= 0 || usd < s.min || usd > s.max) {
        return obj((if (side.account != null) "profileSourceNotWithinLimits" else "sourceNotWithinLimits") to limits())
    }
    if (side.account != null && s.hasBalance && side.account.balance < amount) {
        return obj("profileSourceNotWithinLimits" to limits(side.account.balance))
    }
    if (!outgoing) return null
    val spent = spent(owner)
    if (spent.getValue("count") + 1 > LIMITS.getValue("count")) {
        return obj("profileLimitExceeded" to obj("type" to "daily", "amount" to 0, "currency" to "USD"))
    }
    PERIODS.forEach { (k, _) ->
        val left = LIMITS.getValue(k) - spent.getValue(k)
        if (usd > left) return obj("profileLimitExceeded" to obj("type" to if (k == "day") "daily" else "${k}ly",
            "amount" to maxOf(0, left), "currency" to "USD"))
    }
    return null
}

/** Takes money from a side: from a balance held here, or through a payment, which is not paid unless server.paid. */
private fun StubServer.take(side: Side, amount: Int): Boolean = when {
    side.account != null && side.source.hasBalance ->
        (side.account.balance >= amount).also { if (it) side.account.balance -= amount }
    else -> paid
}

private fun StubServer.newIntent(owner: String, group: String, kind: String): WalletIntent =
    WalletIntent(UUID.randomUUID().toString(), owner, group, kind).also { wallet.intents[it.id] = it }

private fun WalletIntent.failed(why: String) = apply {
    state = "failed"
    description = why
}

/** Sends the user to the intent's payment page; [pay] runs when the app asks after the intent on the page's return. */
private fun WalletIntent.onPage(pay: () -> Unit) = apply {
    state = "action"
    settle = pay
}

private fun WalletIntent.done() = apply {
    state = "completed"
    completedAt = now()
}

// ---- top-up ----

private class TopUp(val debit: Side, val credit: Side, val debitAmount: Int, val creditAmount: Int)

private fun Call.topUp(): TopUp {
    val credit = side(params.o("credit"), null)
    if (credit.account == null || !credit.source.hasBalance) fail(Err.BAD_PARAMS, "Top up one of your balances")
    val amount = params.o("amount") ?: fail(Err.BAD_PARAMS, "Missing amount")
    val given = amount.o("debit") ?: amount.o("credit") ?: fail(Err.BAD_PARAMS, "Missing amount")
    val givenCurrency = given.s("currency")?.takeIf { it in RATES } ?: fail(Err.BAD_PARAMS, "Unknown currency")
    val debit = side(params.o("debit"), amount.o("debit")?.s("currency") ?: credit.currency)
    if (debit.account === credit.account) fail(Err.BAD_PARAMS, "Same source on both sides")
    val value = given.i("amount") ?: 0
    return if (amount.o("debit") != null) {
        val d = convertMoney(value, givenCurrency, debit.currency)
        TopUp(debit, credit, d, convertMoney(d, debit.currency, credit.currency))
    } else {
        val c = convertMoney(value, givenCurrency, credit.currency)
        TopUp(debit, credit, convertMoney(c, credit.currency, debit.currency), c)
    }
}

// ---- transfers ----

private fun Call.transfer(): WalletTransfer = server.wallet.transfers[params.need("transferID")]
    ?.takeIf { me.id == it.payer || me.id == it.payee } ?: fail(Err.NOT_FOUND, "Transfer not found")

/** The request the caller is about to pay, when transferID names one. */
private fun Call.payableRequest(): WalletTransfer? = params.s("transferID")?.let {
    transfer().takeIf { t -> t.type == "request" && t.state == "requested" && t.payer == me.id }
        ?: fail(Err.BAD_PARAMS, "The transfer can't be paid")
}

private fun StubServer.credit(t: WalletTransfer, to: WalletAccount, state: String) {
    val amount = convertMoney(t.amount, t.currency, to.currency)
    to.balance += amount
    t.to = to
    t.txs += newTx(to.owner, "transfer", amount, to.currency, transferDescription(t, selection(to, amount)), outgoing = false)
    accountChanged(to)
    transferChanged(t, state)
}

/** Gives a sent transfer back to its payer (into the balance it came from, else the main one). */
private fun StubServer.refund(t: WalletTransfer, state: String) {
    val back = t.from?.takeIf { it.state == "ready" && it.source.hasBalance } ?: walletProfile(t.payer).main
    back.balance += convertMoney(t.debited, t.debitCurrency, back.currency)
    t.txs.filter { it.owner == t.payer }.forEach { txChanged(it, if (state == "rejected") "rejected" else "cancelled") }
    accountChanged(back)
    transferChanged(t, state)
}

private fun transferDescription(t: WalletTransfer, source: JsonObject) =
    obj("transfer" to obj("description" to obj("from" to t.payer, "to" to t.payee, "source" to source)))

private fun WalletIntent.of(t: WalletTransfer) = apply {
    transfer = t
    amount = t.amount
    currency = t.currency
    tx = t.txs.lastOrNull { it.owner == owner }
}

fun StubServer.installWallet() {
    on("wallet.profile") { server.walletJson(server.walletProfile(me.id)) }

    on("wallet.profile.source") { account(params.need("profileSourceID")).json() }

    on("wallet.profile.source.balance") {
        val a = account(params.need("profileSourceID"))
        if (!a.source.hasBalance) fail(Err.BAD_PARAMS, "${a.source.name} has no balance")
        obj("balance" to a.balance, "credit" to 0, "currency" to a.currency)
    }

    on("wallet.source") { sourceJson(server.wallet.sources[params.need("sourceID")] ?: fail(Err.NOT_FOUND, "Source not found")) }

    on("wallet.source.all") { obj("sources" to server.wallet.sources.keys) }

    on("wallet.description") {
        val lang = params.need("language")
        val ids = params.strs("sourceID")
        obj("descriptions" to server.wallet.sources.values.filter { ids == null || it.id in ids }.map {
            obj("id" to "${it.id}-$lang", "serviceID" to it.id, "language" to lang, "name" to it.name, "title" to it.name,
                "shortText" to it.text, "longText" to it.text)
        })
    }

    on("wallet.transaction") {
        val tx = server.wallet.txs[params.need("transactionID")]?.takeIf { it.owner == me.id }
        (tx ?: fail(Err.NOT_FOUND, "Transaction not found")).json()
    }

    on("wallet.transaction.all") {
        val per = (params.i("per") ?: 20).coerceIn(1, 100)
        val page = (params.i("page") ?: 1).coerceAtLeast(1)
        val mine = server.wallet.txs.values.filter { it.owner == me.id }.reversed()
        obj("metadata" to JsonObject(), "transactions" to mine.drop((page - 1) * per).take(per).map { it.json() })
    }

    on("wallet.transfer") { transfer().json(me.id) }

    // ---- intents ----

    on("wallet.intent") {
        val i = server.wallet.intents[params.need("intentID")]?.takeIf { it.owner == me.id } ?: fail(Err.NOT_FOUND, "Intent not found")
        if (i.state == "action") i.settle?.invoke()
        i.json()
    }

    on("wallet.intent.cancel") {
        val i = server.wallet.intents[params.need("intentID")]?.takeIf { it.owner == me.id } ?: fail(Err.NOT_FOUND, "Intent not found")
        if (i.state !in setOf("completed", "failed", "rejected", "cancelled")) {
            i.state = "cancelled"
            server.notify(me.id, "wallet.intent.update", i.json())
        }
        i.json()
    }

    on("wallet.intent.source.register") {
        val s = server.wallet.sources[params.need("sourceID")]?.takeIf { "register" in it.capabilities }
            ?: fail(Err.BAD_PARAMS, "This source can't be registered")
        val currency = currency().takeIf { it in s.currencies } ?: fail(Err.BAD_PARAMS, "${s.name} has no ${params.s("currency")}")
        val intent = server.newIntent(me.id, "source", "register")
        val owner = me.id
        val register: () -> Unit = {
            val a = WalletAccount(UUID.randomUUID().toString(), owner, s, currency, "secondary")
            server.walletProfile(owner).accounts += a
            server.wallet.accounts[a.id] = a
            server.accountChanged(a)
            intent.account = a
            intent.done()
        }
        // A card or bank is confirmed by a payment through it on its page; a new balance needs none.
        if (s.hasBalance) register()
        else intent.onPage { if (server.paid) register() else intent.failed("Not paid: the ${s.name.lowercase()} was not confirmed") }
        intent.json()
    }

    on("wallet.intent.profile.source.remove") {
        val a = account(params.need("profileSource"))
        if (a.type == "primary") fail(Err.BAD_PARAMS, "The main balance can't be removed")
        if (a.balance > 0) fail(Err.BAD_PARAMS, "Move the balance out first")
        a.state = "removed"
        server.accountChanged(a)
        server.newIntent(me.id, "source", "remove").apply { account = a }.done().json()
    }

    on("wallet.validate.profile.source.topup") {
        val t = topUp()
        val reason = server.refusal(me.id, t.debit, t.debitAmount, outgoing = false)
        if (reason != null) obj("failed" to obj("reason" to reason))
        else obj("validated" to obj("debit" to validation(t.debitAmount, t.debit.currency),
            "credit" to validation(t.creditAmount, t.credit.currency, t.debitAmount, t.debit.currency)))
    }

    on("wallet.intent.profile.source.topup") {
        val t = topUp()
        val intent = server.newIntent(me.id, "payment", "topup").apply {
            amount = t.creditAmount
            currency = t.credit.currency
            account = t.credit.account
        }
        if (server.refusal(me.id, t.debit, t.debitAmount, outgoing = false) != null) {
            return@on intent.failed("Not within the limits").json()
        }
        val description = obj("topup" to obj("description" to obj("debit" to t.debit.selection(t.debitAmount),
            "credit" to t.credit.selection(t.creditAmount), "serviceName" to t.debit.source.name)))
        val owner = me.id
        val pay: () -> Unit = pay@{
            if (!server.take(t.debit, t.debitAmount)) {
                intent.tx = server.newTx(owner, "topup", t.creditAmount, t.credit.currency, description, false, "failed")
                intent.failed(if (t.debit.account != null && t.debit.source.hasBalance) "Insufficient funds" else "Not paid")
                return@pay
            }
            t.debit.account?.takeIf { it.source.hasBalance }?.let { server.accountChanged(it) }
            val credit = t.credit.account!!
            credit.balance += t.creditAmount
            intent.tx = server.newTx(owner, "topup", t.creditAmount, credit.currency, description, false).apply {
                if (t.debit.currency != credit.currency) {
                    conversion = conversion(t.debitAmount, t.debit.currency, t.creditAmount, credit.currency)
                }
            }
            server.accountChanged(credit)
            intent.done()
        }
        // Money from a card or bank is paid on its page.
        if (t.debit.source.actionType == "web") intent.onPage(pay) else pay()
        intent.json()
    }

    // ---- transfers between accounts (sent from a chat) ----

    on("wallet.validate.transfer.send") {
        val payee = otherAccount("accountID")
        val amount = params.i("amount") ?: 0
        val currency = currency()
        payableRequest()?.let {
            if (it.payee != payee.id || it.amount != amount || it.currency != currency) fail(Err.BAD_PARAMS, "Not the requested amount")
        }
        val side = side(params.o("selected") ?: fail(Err.BAD_PARAMS, "Missing selected"), currency)
        val debit = convertMoney(amount, currency, side.currency)
        val reason = server.refusal(me.id, side, debit, outgoing = true)
        if (reason != null) obj("failed" to obj("reason" to reason))
        else obj("transfer" to obj("send" to validation(debit, side.currency)))
    }

    on("wallet.intent.transfer.send") {
        val payee = otherAccount("accountID")
        val amount = params.i("amount") ?: 0
        val currency = currency()
        val request = payableRequest()
        if (request != null && (request.payee != payee.id || request.amount != amount || request.currency != currency)) {
            fail(Err.BAD_PARAMS, "Not the requested amount")
        }
        val side = params.o("selected")?.let { side(it, currency) }
            ?: server.walletProfile(me.id).main.let { Side(it, it.source, it.currency) }
        val debit = convertMoney(amount, currency, side.currency)
        val intent = server.newIntent(me.id, "transfer", "send").apply { this.amount = amount; this.currency = currency }
        if (server.refusal(me.id, side, debit, outgoing = true) != null) return@on intent.failed("Not within the limits").json()
        if (!server.take(side, debit)) {
            return@on intent.failed(if (side.account != null && side.source.hasBalance) "Insufficient funds" else "Not paid").json()
        }
        side.account?.takeIf { it.source.hasBalance }?.let { server.accountChanged(it) }
        val t = request ?: WalletTransfer(UUID.randomUUID().toString(), "send", me.id, payee.id, amount, currency)
            .also { server.wallet.transfers[it.id] = it }
        t.from = side.account
        t.debited = debit
        t.debitCurrency = side.currency
        val paidNow = request != null
        t.txs += server.newTx(me.id, "transfer", debit, side.currency, transferDescription(t, side.selection(debit)),
            outgoing = true, state = if (paidNow) "completed" else "pending")
        // A request is paid into the balance it named; a send waits for the payee to accept it.
        if (paidNow) server.credit(t, t.to?.takeIf { it.state == "ready" } ?: server.walletProfile(t.payee).main, "accepted")
        else server.transferChanged(t, "sent")
        intent.of(t).done().json()
    }

    on("wallet.validate.transfer.request") {
        otherAccount("accountID")
        val amount = params.i("amount") ?: 0
        val currency = currency()
        params.s("profileSource")?.let { account(it) }
        val limit = convertMoney(server.wallet.sources.getValue("wallet").max, "USD", currency)
        if (amount <= 0 || amount > limit) {
            obj("failed" to obj("reason" to obj("sourceNotWithinLimits" to obj("id" to "wallet", "amount" to amount,
                "min" to 1, "max" to limit, "currency" to currency))))
        } else obj("transfer" to obj("request" to validation(amount, currency)))
    }

    on("wallet.intent.transfer.request") {
        val payer = otherAccount("accountID")
        val amount = params.i("amount")?.takeIf { it > 0 } ?: fail(Err.BAD_PARAMS, "Missing amount")
        val to = params.s("profileSource")?.let { account(it) }?.takeIf { it.source.hasBalance }
        val t = WalletTransfer(UUID.randomUUID().toString(), "request", payer.id, me.id, amount, currency())
        t.to = to
        server.wallet.transfers[t.id] = t
        server.transferChanged(t, "requested")
        server.newIntent(me.id, "transfer", "request").of(t).done().json()
    }

    on("wallet.validate.transfer.accept") {
        val t = transfer().takeIf { it.type == "send" && it.state == "sent" && it.payee == me.id }
            ?: fail(Err.BAD_PARAMS, "The transfer can't be accepted")
        val to = account(params.need("profileSourceID")).takeIf { it.source.hasBalance } ?: fail(Err.BAD_PARAMS, "Accept into a balance")
        obj("transfer" to obj("accept" to validation(convertMoney(t.amount, t.currency, to.currency), to.currency, t.amount, t.currency)))
    }

    on("wallet.intent.transfer.accept") {
        val t = transfer().takeIf { it.type == "send" && it.state == "sent" && it.payee == me.id }
            ?: fail(Err.BAD_PARAMS, "The transfer can't be accepted")
        val to = account(params.need("profileSourceID")).takeIf { it.source.hasBalance && it.state == "ready" }
            ?: fail(Err.BAD_PARAMS, "Accept into a balance")
        t.txs.filter { it.owner == t.payer }.forEach { server.txChanged(it, "completed") }
        server.credit(t, to, "accepted")
        server.newIntent(me.id, "transfer", "accept").of(t).done().json()
    }

    on("wallet.intent.transfer.reject") {
        val t = transfer()
        when {
            t.type == "send" && t.state == "sent" && t.payee == me.id -> server.refund(t, "rejected")
            t.type == "request" && t.state == "requested" && t.payer == me.id -> server.transferChanged(t, "rejected")
            else -> fail(Err.BAD_PARAMS, "The transfer can't be rejected")
        }
        server.newIntent(me.id, "transfer", "reject").of(t).done().json()
    }

    on("wallet.intent.transfer.cancel") {
        val t = transfer()
        when {
            t.type == "send" && t.state == "sent" && t.payer == me.id -> server.refund(t, "cancelled")
            t.type == "request" && t.state == "requested" && t.payee == me.id -> server.transferChanged(t, "cancelled")
            else -> fail(Err.BAD_PARAMS, "The transfer can't be cancelled")
        }
        server.newIntent(me.id, "transfer", "cancel").of(t).done().json()
    }
}
