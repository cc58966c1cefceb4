package nexus.wallet

import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.Duration
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import stubserver.Session
import stubserver.obj
import stubserver.s
import stubserver.wallet
import stubserver.walletBalance
import stubserver.walletProfile
import us.jalrelin.app.AppTest
import us.jalrelin.app.R
import us.jalrelin.app.ui.MainActivity
import us.jalrelin.app.ui.login.LoginFragment
import nexus.chatui.messagelist.MessageListFragment
import nexus.wallet.ui.ProfileSourcesActivity
import nexus.wallet.ui.ProfileSourceViewActivity
import nexus.wallet.ui.TransferActivity
import nexus.wallet.ui.WalletBrowserActivity
import nexus.wallet.ui.views.AccountView
import nexus.wallet.ui.views.CurrencyEditText
import nexus.wallet.R as W

/** The wallet, from the Settings tab's wallet row, against the stand-in's balances. */
class WalletTest : AppTest() {

    /** The shown views of the activity and of every dialog showing over it. */
    private fun Activity.visible(): List<View> = window.decorView.all().filter { it.isShown }.toList() +
        ShadowDialog.getShownDialogs().filter { it.isShowing && it.context.activity() === this }.flatMap { it.window!!.decorView.all().filter { v -> v.isShown }.toList() }

    private fun android.content.Context.activity(): Activity? =
        this as? Activity ?: (this as? android.content.ContextWrapper)?.baseContext?.activity()

    private fun Activity.find(text: String): TextView? =
        visible().filterIsInstance<TextView>().lastOrNull { it !is EditText && it.text.toString().equals(text, ignoreCase = true) }

    /** Taps the row or button that shows [text] (it or its nearest clickable ancestor). */
    override fun Activity.tap(text: String) {
        waitFor("'$text' on screen") { find(text)?.let { it.isEnabled } == true }
        tapView(find(text)!!)
    }

    private fun tapView(view: View) {
        var v = view
        while (!v.hasOnClickListeners() && v.parent is View) v = v.parent as View
        v.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
    }

    /** Backs out of the sheets showing, one step at a time, as the back key does. */
    private fun closeSheets() {
        repeat(4) {
            ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }?.onBackPressed()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        }
    }

    private fun Activity.menu(id: Int) {
        shadowOf(this).clickMenuItem(id)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
    }

    /** Leaves the payment page showing on this screen as the page does once the payer is done there: it goes to
     *  its return address (under Robolectric a WebView loads no page that could). */
    private fun Activity.payOnPage() {
        fun page() = visible().filterIsInstance<WebView>().firstOrNull { shadowOf(it).lastLoadedUrl != null }
        waitFor("the payment page") { page() != null }
        val web = page()!!
        val back = Uri.parse(Uri.parse(shadowOf(web).lastLoadedUrl).getQueryParameter("returnUrl"))
        web.webViewClient.shouldOverrideUrlLoading(web, object : WebResourceRequest {
            override fun getUrl() = back
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
    }

    /** The lifecycles of the activities the tests brought up, to move them on as Android does. */
    private val lifecycles = HashMap<Activity, ActivityController<*>>()

    /** The activity [from] started last, brought up as Android would ([from] goes to the background). */
    private inline fun <reified A : Activity> started(from: Activity): A {
        var intent: android.content.Intent? = null
        waitFor("an activity started") {
            intent = generateSequence { shadowOf(from).nextStartedActivity }.firstOrNull { it.component != null }
            intent != null
        }
        assertEquals(A::class.java.name, intent!!.component?.className)
        lifecycles[from]?.pause()?.stop()
        return Robolectric.buildActivity(A::class.java, intent).setup().also { lifecycles[it.get()] = it }.get()
    }

    /** Leaves [activity] with the back key (unless it closed itself); the one below comes to the front again. */
    private fun back(activity: Activity, below: Activity) {
        if (!activity.isFinishing) activity.onBackPressed()
        lifecycles[activity]?.pause()?.stop()?.destroy()
        lifecycles[below]?.restart()?.resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
    }

    /** The main screen the test signed in on. */
    private lateinit var main: MainActivity

    private fun openWallet(phone: String): ProfileSourcesActivity {
        main = signedIn(phone)
        main.tap(main.getString(R.string.wallet))
        return started(main)
    }

    /** A top-up of [cents] into this party's main balance from a card, paid (by test code) on the card's page. */
    private fun Party.paidTopUp(cents: Int) {
        server.paid = true
        try {
            val intent = ask("wallet.intent.profile.source.topup", obj("debit" to obj("source" to obj("ID" to "card")),
                "credit" to obj("profileSource" to obj("ID" to server.walletProfile(id).main.id)),
                "amount" to obj("credit" to obj("amount" to cents, "currency" to "USD"))))
            // the app asks after the intent when the page returns
            ask("wallet.intent", obj("intentID" to intent.s("id")))
        } finally {
            server.paid = false
        }
    }

    @Test
    fun accountsBalancesAndLimits() {
        val phone = "+12025550141"
        main = signedIn(phone)
        val id = server.accountId(phone)!!
        // the stand-in holds $12.34 on the account's main balance, topped up from its other session
        Party(id).paidTopUp(1234)
        main.tap(main.getString(R.string.wallet))
        val wallet = started<ProfileSourcesActivity>(main)
        waitFor("the main balance card") { wallet.withText("$12.34") != null }
        assertEquals(1, server.walletProfile(id).accounts.size)
        // the limits sheet shows the stand-in's day, week and month limits
        wallet.menu(55)
        waitFor("the limits") { wallet.find(wallet.getString(W.string.wallet_limits)) != null && wallet.find("$1000.00") != null }
        assertNotNull(wallet.find("$3000.00"))
        assertNotNull(wallet.find("$10000.00"))
    }

    /** The account screen of the card or balance showing [text] in the accounts list. */
    private fun ProfileSourcesActivity.open(text: String): ProfileSourceViewActivity {
        tap(text)
        return started(this)
    }

    /** Tops the account up by [digits] dollars from the source named [from], through the top-up sheet's keypad. */
    private fun ProfileSourceViewActivity.topUp(digits: String, from: String) {
        chooseTopUp(digits, from)
        waitFor("the top-up validated") { visible().any { it is android.widget.Button && it.isShown && it.isEnabled &&
            it.text.toString() == getString(W.string.continuee) } }
        tap(getString(W.string.continuee))
        // the card is paid on its page, shown in the sheet
        payOnPage()
    }

    /** Opens the top-up sheet, types [digits] dollars and picks the source named [from], which has the top-up validated. */
    private fun ProfileSourceViewActivity.chooseTopUp(digits: String, from: String) {
        menu(33)
        // the sheet is ready once it shows the balance's currency
        waitFor("the top-up sheet") { find(getString(W.string.topup_account)) != null && find("$") != null }
        digits.forEach { tap(it.toString()) }
        tap(getString(W.string.continuee))
        if (find(from) == null) {
            tap(getString(W.string.select_payment_method))
            tap(from)
        }
    }

    @Test
    fun unpaidTopUpAndItsTransactionDetail() {
        val phone = "+12025550600"
        val wallet = openWallet(phone)
        waitFor("the main balance card") { wallet.withText("$0.00") != null }
        val account = wallet.open("$0.00")
        account.topUp("25", "Bank card")
        // the stand-in answers "not paid": the intent fails, no money comes in
        waitFor("the not-paid answer") { account.find(account.getString(W.string.topup_failed)) != null }
        assertEquals(0, server.walletBalance(server.accountId(phone)!!))
        // the failed top-up stands in the account's transactions; its detail opens from the list
        account.tap(account.getString(R.string.ok))
        closeSheets()
        waitFor("the transaction in the list") { account.find("$25.00") != null }
        account.tap("$25.00")
        waitFor("the transaction detail") { account.find(account.getString(W.string.transferred_from)) != null }
        assertNotNull(account.find(account.getString(W.string.failed)))
    }

    @Test
    fun topUpBelowTheSourceMinimumIsRefused() {
        val phone = "+12025550607"
        val wallet = openWallet(phone)
        waitFor("the main balance card") { wallet.withText("$0.00") != null }
        val account = wallet.open("$0.00")
        // a bank account tops up from $10 on: the stand-in's validation refuses $5, and the sheet says why
        account.chooseTopUp("5", "Bank account")
        waitFor("the refusal") { account.find(account.getString(W.string.topup_min_error, "$5.00", "$10.00")) != null }
        val continueButton = account.visible().filterIsInstance<android.widget.Button>().last { it.text.toString() == account.getString(W.string.continuee) }
        assertEquals(false, continueButton.isEnabled)
        assertEquals(0, server.wallet.txs.values.count { it.owner == server.accountId(phone) })
    }

    @Test
    fun registerAndRemoveASource() {
        val phone = "+12025550601"
        val wallet = openWallet(phone)
        val id = server.accountId(phone)!!
        waitFor("the main balance card") { wallet.withText("$0.00") != null }
        // a card is confirmed by a payment through it, which the stand-in does not make
        wallet.menu(66)
        wallet.tap("Bank card")
        wallet.tap("USD")
        val page = started<WalletBrowserActivity>(wallet)
        page.payOnPage()
        back(page, wallet)
        waitFor("the not-paid answer") { wallet.find(wallet.getString(W.string.register_source_failed)) != null }
        wallet.tap(wallet.getString(R.string.ok))
        assertEquals(1, server.walletProfile(id).accounts.size)
        // a second balance needs no payment: it joins the list
        wallet.tap("Wallet")
        wallet.tap("TJS")
        waitFor("the new balance card") { wallet.withText("0.00 \u0441\u043e\u043c.") != null }
        val added = server.walletProfile(id).accounts.single { it.currency == "TJS" }
        assertEquals("ready", added.state)
        // removed from its own screen
        val account = wallet.open("0.00 \u0441\u043e\u043c.")
        account.menu(22)
        account.tap(account.getString(R.string.ok))
        waitFor("the removal") { added.state == "removed" && account.isFinishing }
        back(account, wallet)
        waitFor("the card gone from the list") { wallet.withText("0.00 \u0441\u043e\u043c.") == null }
        assertNotNull(wallet.withText("$0.00"))
    }

    @Test
    fun cardPageLeftUnpaidCancelsTheRegistration() {
        val phone = "+12025560701"
        val wallet = openWallet(phone)
        val id = server.accountId(phone)!!
        waitFor("the main balance card") { wallet.withText("$0.00") != null }
        wallet.menu(66)
        wallet.tap("Bank card")
        wallet.tap("USD")
        // the back key on the card's page, before paying there
        val page = started<WalletBrowserActivity>(wallet)
        back(page, wallet)
        waitFor("the registration cancelled") { wallet.find(wallet.getString(W.string.register_source_canceled)) != null }
        assertEquals("cancelled", server.wallet.intents.values.single { it.owner == id }.state)
        assertEquals(1, server.walletProfile(id).accounts.size)
    }

    /** Registers a second balance in [currency] from the accounts list's add menu. */
    private fun ProfileSourcesActivity.addBalance(currency: String) {
        menu(66)
        waitFor("the sources to add") { find("Bank card") != null }
        tap("Wallet")
        tap(currency)
    }

    @Test
    fun paidTopUpThenTransferBetweenOwnAccounts() {
        val phone = "+12025550602"
        val wallet = openWallet(phone)
        val id = server.accountId(phone)!!
        waitFor("the main balance card") { wallet.withText("$0.00") != null }
        val mainBalance = server.walletProfile(id).main
        val account = wallet.open("$0.00")
        server.paid = true
        try {
            account.topUp("30", "Bank card")
            // the top-up goes through: its transaction is shown, the main balance holds it
            waitFor("the top-up's transaction") { account.find(account.getString(W.string.transferred_from)) != null }
            assertNotNull(account.find(account.getString(W.string.completed)))
        } finally {
            server.paid = false
        }
        assertEquals(3000, mainBalance.balance)
        // from the second balance's screen, money moves in from the main one
        closeSheets()
        back(account, wallet)
        wallet.addBalance("USD")
        waitFor("both balances in the list") { wallet.find("$30.00") != null && wallet.find("$0.00") != null }
        val second = server.walletProfile(id).accounts.last()
        val secondScreen = wallet.open("$0.00")
        secondScreen.menu(44)
        val transfer = started<TransferActivity>(secondScreen)
        // pay from the main balance, picked in the pay-from list
        waitFor("the accounts") { transfer.visible().filterIsInstance<AccountView>().size >= 3 }
        tapView(transfer.visible().filterIsInstance<AccountView>().first())
        transfer.tap("$30.00")
        waitFor("the pay side") { transfer.find("$30.00") != null }
        transfer.visible().filterIsInstance<CurrencyEditText>().first().setText("12")
        // the amount checked is the amount typed, and sent
        waitFor("the transfer validated") { transfer.find("$12.00") != null && transfer.visible().any { it is android.widget.Button &&
            it.isEnabled && it.text.toString() == transfer.getString(W.string.continuee) } }
        transfer.tap(transfer.getString(W.string.continuee))
        waitFor("the transfer's transaction") { transfer.find(transfer.getString(W.string.summary)) != null }
        waitFor("the balances moved") { mainBalance.balance == 1800 && second.balance == 1200 }
        // opened from the main balance's screen, the transfer pays by default from another account, not that one
        closeSheets()
        back(transfer, secondScreen)
        back(secondScreen, wallet)
        val mainScreen = wallet.open("$18.00")
        mainScreen.menu(44)
        val toMain = started<TransferActivity>(mainScreen)
        waitFor("the other account on the pay side") { toMain.find("$12.00") != null }
    }

    /** Opens, from the chats tab, the direct chat [other] started with [me]; returns its id. */
    private fun MainActivity.openChat(other: Party, name: String, me: String): String {
        val channelId = other.ask("channel.create", obj("channelType" to "DM", "recipients" to listOf(me), "visibility" to "private")).s("id")!!
        other.ask("message.bundle", obj("channelId" to channelId, "messages" to listOf(obj("localId" to UUID.randomUUID().toString(), "type" to 1, "body" to "Hi from $name"))))
        click(getString(R.string.tab_chats))
        waitFor("the chat in the list") { withText("Hi from $name") != null }
        click(name)
        waitFor("the chat screen") { fragments().any { it is MessageListFragment } }
        return channelId
    }

    /** Sends or requests [digits] dollars in the open chat through its attach menu's payment sheets, once the
     *  transfer sheet shows [checked] (by default the amount credited, from the stand-in's validation) and the
     *  [balance] given. */
    private fun MainActivity.payInChat(digits: String, action: Int, checked: String = getString(W.string.credit_amount), balance: String? = null) {
        waitFor("the attach button") { attachButton() != null }
        // the menu offers payment once the app has found the wallet's accounts
        waitFor("payment in the attach menu") {
            closeSheets()
            tapView(attachButton()!!)
            find(getString(W.string.payment)) != null
        }
        tap(getString(W.string.payment))
        waitFor("the amount sheet's account") { find(getString(action))?.isEnabled == true }
        visible().filterIsInstance<CurrencyEditText>().last().setText(digits)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        tap(getString(action))
        waitFor("the transfer sheet") { visible().count { it is TextView && it.text.toString() == getString(action) } >= 2 }
        waitFor("the transfer validated") { find(checked) != null }
        balance?.let { waitFor("the balance $it") { find(it) != null } }
        tapView(visible().filterIsInstance<android.widget.Button>().last { it.text.toString() == getString(action) })
    }

    /** The message showing [text], looked for with the chat scrolled to its newest message, as a person would. */
    private fun MainActivity.newest(text: String): TextView? {
        visible().filterIsInstance<androidx.recyclerview.widget.RecyclerView>()
            .filter { (it.layoutManager as? androidx.recyclerview.widget.LinearLayoutManager)?.reverseLayout == true }
            .forEach { it.scrollToPosition(0) }
        return find(text)
    }

    private fun MainActivity.attachButton() = visible().filterIsInstance<android.widget.ImageView>().firstOrNull {
        it.drawable != null && shadowOf(it.drawable).createdFromResId == nexus.chatui.R.drawable.ic_attach_file_black_24dp }

    @Test
    fun sendMoneyInChatAcceptedByTheOther() {
        val phone = "+12025550603"
        val bob = Party("+12025550604", "Bob")
        val wallet = openWallet(phone)
        val me = server.accountId(phone)!!
        waitFor("the main balance card") { wallet.withText("$0.00") != null }
        val account = wallet.open("$0.00")
        server.paid = true
        try {
            account.topUp("20", "Bank card")
            waitFor("the top-up's transaction") { account.find(account.getString(W.string.transferred_from)) != null }
        } finally {
            server.paid = false
        }
        closeSheets()
        back(account, wallet)
        back(wallet, main)
        val channelId = main.openChat(bob, "Bob", me)
        main.payInChat("7", W.string.send, balance = "$20.00")
        waitFor("the transfer sent") { main.find(main.getString(W.string.transfer_cuccess)) != null }
        val transfer = server.wallet.transfers.values.single { it.payer == me }
        assertEquals("sent", transfer.state)
        assertEquals(1300, server.walletBalance(me))
        // Bob has it in the chat, and takes it into his balance
        waitFor("Bob's payment message") { bob.messages(channelId).any { it.getAsJsonObject("media")?.getAsJsonObject("wallet")?.s("id") == transfer.id } }
        bob.ask("wallet.intent.transfer.accept", obj("transferID" to transfer.id, "profileSourceID" to server.walletProfile(bob.id).main.id))
        assertEquals("accepted", transfer.state)
        assertEquals(700, server.walletBalance(bob.id))
        assertEquals(1300, server.walletBalance(me))
        // after the transfer, the request sheet shows what the balance holds
        main.tap(main.getString(R.string.ok))
        main.payInChat("1", W.string.request, balance = "$13.00")
        waitFor("the request made") { main.find(main.getString(W.string.transfer_cuccess)) != null }
    }

    @Test
    fun sendingMoreThanTheBalanceIsRefused() {
        val phone = "+12025560702"
        val bob = Party("+12025560703", "Bob")
        main = signedIn(phone)
        val me = server.accountId(phone)!!
        main.openChat(bob, "Bob", me)
        // the balance holds $0.00: the sheet says so before sending, and the stand-in refuses the send
        main.payInChat("4", W.string.send, main.getString(W.string.topup_max_error, "$4.00", "$0.00"))
        waitFor("the refusal") { main.find(main.getString(W.string.transfer_failed)) != null }
        assertEquals(0, server.wallet.transfers.values.count { it.payer == me })
        assertEquals(0, server.walletBalance(bob.id))
    }

    @Test
    fun noPaymentInChatWithoutAnAccountThatCanPay() {
        val phone = "+12025560704"
        val bob = Party("+12025560705", "Bob")
        // the stand-in's balances take money in but pay none out
        val balance = server.wallet.sources.getValue("wallet")
        server.wallet.sources["wallet"] = balance.copy(capabilities = balance.capabilities - "charge" - "debit")
        try {
            val wallet = openWallet(phone)
            waitFor("the main balance card") { wallet.withText("$0.00") != null }
            back(wallet, main)
            main.openChat(bob, "Bob", server.accountId(phone)!!)
            waitFor("the attach button") { main.attachButton() != null }
            tapView(main.attachButton()!!)
            waitFor("the attach menu") { main.find(main.getString(nexus.chatui.R.string.location)) != null }
            assertNull(main.find(main.getString(W.string.payment)))
        } finally {
            server.wallet.sources["wallet"] = balance
        }
    }

    /** Posts transfer [t] in the chat as this party's payment message, as the app does after a transfer. */
    private fun Party.postPayment(channelId: String, t: JsonObject) = ask("message.bundle", obj("channelId" to channelId,
        "messages" to listOf(obj("localId" to UUID.randomUUID().toString(), "type" to 300, "body" to "",
            "media" to obj("wallet" to obj("id" to t.s("id"), "type" to t.s("type"), "payer" to t.s("payer"), "payee" to t.s("payee"),
                "amount" to t.get("amount").asInt, "currency" to t.s("currency"), "state" to t.s("state")))))))

    @Test
    fun acceptRejectAndCancelInChat() {
        val phone = "+12025550605"
        val bob = Party("+12025550606", "Bob")
        main = signedIn(phone)
        val me = server.accountId(phone)!!
        // Bob has money (a top-up the test pays for), sends some and asks for some
        bob.paidTopUp(1000)
        val channelId = main.openChat(bob, "Bob", me)
        val sent = bob.ask("wallet.intent.transfer.send", obj("accountID" to me, "amount" to 500, "currency" to "USD")).getAsJsonObject("transfer")
        bob.postPayment(channelId, sent)
        // accept what Bob sent, into the main balance
        waitFor("Bob's payment in the chat") { main.newest("$5.00") != null }
        main.tap("$5.00")
        waitFor("the account to take it into") { main.find(main.getString(W.string.credit_amount)) != null }
        main.tap(main.getString(W.string.accept))
        waitFor("the accepted answer") { main.find(main.getString(W.string.transfer_accept_success)) != null }
        assertEquals(500, server.walletBalance(me))
        main.tap(main.getString(R.string.ok))
        // reject what Bob asks for
        val asked = bob.ask("wallet.intent.transfer.request", obj("accountID" to me, "amount" to 200, "currency" to "USD")).getAsJsonObject("transfer")
        bob.postPayment(channelId, asked)
        waitFor("Bob's request in the chat") { main.newest("$2.00") != null }
        main.tap("$2.00")
        main.tap(main.getString(W.string.reject))
        waitFor("the rejected answer") { main.find(main.getString(W.string.transfer_reject_success)) != null }
        assertEquals("rejected", server.wallet.transfers.getValue(asked.s("id")!!).state)
        main.tap(main.getString(R.string.ok))
        // ask Bob for money, then take the request back
        main.payInChat("3", W.string.request)
        waitFor("the request made") { main.find(main.getString(W.string.transfer_cuccess)) != null }
        val mine = server.wallet.transfers.values.single { it.payee == me && it.type == "request" }
        assertEquals("requested", mine.state)
        main.tap(main.getString(R.string.ok))
        waitFor("the request in the chat") { main.newest("$3.00") != null }
        main.tap("$3.00")
        main.tap(main.getString(W.string.cancel))
        waitFor("the request cancelled") { mine.state == "cancelled" }
        assertEquals(500, server.walletBalance(me))
    }

    @Test
    fun aSixteenDigitCardNumberIsReadAndWrittenWhole() {
        val adapter = nexus.core.NCPCore.getInstance().json.adapter(nexus.wallet.common.PaymentMethod.Card::class.java)
        val card = """{"number":4242424242424242,"expMonth":12,"expYear":2030,"cvc":123}"""
        assertEquals(card, adapter.toJson(adapter.fromJson(card)))
    }

    @Test
    fun transactionDetailRecreatedAfterTheProcessDiedCloses() {
        // as after the process was killed: the screen comes back, but nothing handed it a transaction
        nexus.wallet.ui.TransactionInfoActivity::class.java.getDeclaredField("transaction").apply { isAccessible = true }.set(null, null)
        val screen = Robolectric.buildActivity(nexus.wallet.ui.TransactionInfoActivity::class.java).setup().get()
        assertEquals(true, screen.isFinishing)
    }
}
