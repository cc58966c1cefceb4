/*
 * Holds the process-wide core object. A static initialize step records kits, paths and a default
 * network configuration, then builds the single instance, whose init constructs the controllers
 * and runs every kit builder. Accounts persist as an encrypted JSON list in
 * accountDataPath/.data/accounts.txt, read by accounts() and rewritten by update(). Instance
 * methods such as login, switchAccount, logout and the update helpers build or change the current
 * Account, write it back through update, and push config changes to the network and file
 * controllers. Controllers are looked up in storage by name, so initialize must run before the
 * instance or any controller getter is used.
 */
package nexus.core

import android.content.Context
import android.content.IntentFilter
import android.net.ConnectivityManager
import com.google.gson.Gson
import com.jakewharton.rxrelay3.BehaviorRelay
import com.jakewharton.rxrelay3.PublishRelay
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.File
import java.io.FileInputStream
import java.util.UUID
import nexus.core.controllers.AccessController
import nexus.core.controllers.AccountController
import nexus.core.controllers.AuthController
import nexus.core.controllers.DatabaseController
import nexus.core.controllers.FileController
import nexus.core.controllers.NetworkController
import nexus.core.controllers.SessionController
import nexus.core.controllers.SystemController
import nexus.core.controllers.file
import nexus.core.kit.Account
import nexus.core.kit.KitBuilder
import nexus.core.methods.access.EndpointViewPermission
import nexus.core.network.ConnectionReceiver
import nexus.core.network.NetworkConfiguration
import nexus.core.util.KeyStorage
import nexus.core.util.Logger
import nexus.core.util.Storage

/**
 * Shared Gson instance; the account file itself goes through the companion's Moshi instead.
 */
val jsonSerializer = Gson()

@JvmName("jsonSerializerOf")
fun getJsonSerializer() = jsonSerializer

/**
 This is our base class, here stored all instances or reference to them
 */
class NCPCore() {

    /**
     * The network and database getters look controllers up here under the keys NetworkController
     * and DatabaseController.
     */
    val storage = Storage()
    /**
     * Null means no account is open; switchAccount treats a null here as the first open.
     */
    var currentAccount: Account? = null
    var debug = false
    /** The application context, set by the first switchAccount. */
    lateinit var appContext: Context
    private var connectionReceiver: ConnectionReceiver? = null

    /**
     * The BehaviorRelays replay their latest value to new subscribers, while the PublishRelays
     * only pass on values accepted after subscribing.
     */
    val sessionSuspendedEvent: BehaviorRelay<String> = BehaviorRelay.create()
    val sessionUnauthorizedEvent: PublishRelay<String> = PublishRelay.create()
    val accountDeletedEvent: PublishRelay<String> = PublishRelay.create()
    val socketState: BehaviorRelay<NetworkController.ConnectionState> = BehaviorRelay.create()
    val permissionViewsChanged: BehaviorRelay<List<EndpointViewPermission>> = BehaviorRelay.create()

    /**
     * No-op callbacks until a caller assigns real handlers.
     */
    var needUpdateAppEvent: () -> Unit = {}
    var syncPushTokenEvent: () -> Unit = {}
    /**
     * Has the Kotlin reflection adapter; code inside the companion resolves json to the
     * companion's own Moshi, which lacks this factory.
     */
    val json: Moshi = Moshi.Builder().addLast(KotlinJsonAdapterFactory()).build()

    companion object {
        var contactsAvailable = false
        // Stays null until initialize; the instance init throws while it is null.
        private var defaultConfig: NetworkConfiguration? = null
        @JvmStatic
        @get:JvmName("instance") @set:JvmName("instance")
        lateinit var instance: NCPCore
        @JvmStatic
        fun getInstance(): NCPCore = instance
        var currentLanguage = "en"
        var applicationName = "Tamos"
        // 250 * 1024 * 1024 = 262,144,000 bytes.
        var maxFileSize = 250 * 1024 * 1024 // 250MB
        val json: Moshi = Moshi.Builder().build()


        private var rootPath = ""
        private var cachePath = ""
        private var accountDataPath = ""
        private var appGroupId = ""
        private var defaultkits: Array<KitBuilder> = arrayOf()

        @JvmStatic
        fun initialize(kits: Array<KitBuilder>, rootPath: String, cachePath: String, accountDataPath: String, config: NetworkConfiguration): Array<Account> {
            Logger.log("NCPCore", "initialize: rootPath: $rootPath \n cachePath: $cachePath \n accountDataPath: $accountDataPath \n")

            // These statics are set before NCPCore() runs, because its init reads defaultConfig,
            // the paths and the kits.
            defaultkits = kits
            defaultConfig = config
            this.rootPath = rootPath
            this.cachePath = cachePath
            this.accountDataPath = accountDataPath
            instance = NCPCore()
            return accounts()
        }

        // accounts and update share one lock, so no reader meets the file half rewritten.
        @JvmStatic @Synchronized
        fun accounts(): Array<Account> {
            // Any exception is logged and the method falls through to an empty array.
            try {
                val accFiles = File(accountDataPath)
                // A path that is missing or not a directory yields an empty array.
                if (accFiles.isDirectory) {
                    val data = File(accFiles, ".data")
                    data.mkdirs()
                    val accountFile = File(data, "accounts.txt")
                    // A freshly created file reads as empty content, which also ends in an empty
                    // array.
                    accountFile.createNewFile() // if not exists
                    var content = String(FileInputStream(accountFile).use { it.readBytes() })
                    // Content without the "separator" delimiter is parsed as plain JSON; with it,
                    // the first two parts go to decrypt and any later parts are ignored.
                    val parts = content.split("separator")
                    if (parts.size >= 2) {
                        content = KeyStorage.decrypt(parts[0], parts[1])
                    }
                    if (content.isNotEmpty()) {
                        // Types.arrayOf gives Moshi the Account[] type for the adapter.
                        val list = Types.arrayOf(Account::class.java)
                        val jsonAdapter: JsonAdapter<Array<Account>> = json.adapter(list)
                        val arr = jsonAdapter.fromJson(content)
                        if (arr != null) {
                            return arr
                        }
                    }
                }
            } catch (err: Exception) {
                Logger.log("NCPCore:accounts", err)
            }
            return arrayOf()
        }

        // Read-modify-write of the whole list: add replaces the entry with the same accountId or
        // appends, remove drops the first match, and the file is rewritten even when nothing
        // matched.
        @Synchronized
        internal fun update(account: Account, add: Boolean) {
            try {
                val accFiles = File(accountDataPath)
                if (accFiles.isDirectory) {
                    val data = File(accFiles, ".data")
                    data.mkdirs()
                    val accountFile = File(data, "accounts.txt")
                    if (!accountFile.exists()) {
                        accountFile.createNewFile()
                    }
                    var content = String(FileInputStream(accountFile).use { it.readBytes() })
                    val parts = content.split("separator")
                    if (parts.size >= 2) {
                        content = KeyStorage.decrypt(parts[0], parts[1])
                    }
                    var accounts = arrayListOf<Account>()
                    if (content.isNotEmpty()) {
                        // A parse failure leaves the list empty, so the rewrite below then holds
                        // only this call's change.
                        try {
                            val jsonAdapter: JsonAdapter<Array<Account>> = json.adapter(Array<Account>::class.java)
                            val arr = jsonAdapter.fromJson(content)
                            if (arr != null)
                                accounts = ArrayList(arr.toList())
                        } catch (err: Exception) {
                            err.printStackTrace()
                        }
                    }
                    if (add) {
                        val index = accounts.indexOfFirst { it.accountId == account.accountId }
                        if (index > -1) {
                            accounts[index] = account
                        } else {
                            accounts.add(account)
                        }
                    } else {
                        val index = accounts.indexOfFirst { it.accountId == account.accountId }
                        if (index > -1) {
                            accounts.removeAt(index)
                        }
                    }
                    val adapter: JsonAdapter<Array<Account>> = json.adapter(Array<Account>::class.java)
                    val contentNew = adapter.toJson(accounts.toTypedArray())
                    val newContent = KeyStorage.encrypt(contentNew)
                    // Stored as the two encrypted parts joined by "separator", the shape
                    // accounts() splits on.
                    accountFile.writeText(newContent.first + "separator" + newContent.second)
                }
            } catch (err: Exception) {
                Logger.log("NCPCore:update", err, true)
            }
        }
    }

    /**
     * Controllers are constructed before the kit builders run, so builders see all of them.
     */
    init {
        if (defaultConfig != null) {
            DatabaseController(this, accountDataPath)
            NetworkController(this, defaultConfig!!, defaultConfig!!, -1)
            FileController(this, defaultConfig!!, rootPath, cachePath)
            AuthController(this)
            AccessController(this)
            AccountController(this)
            SessionController(this)
            SystemController(this)
            for (builder in defaultkits) {
                builder.build(this)
            }
        } else {
            throw Exception("NCPCore initialize not called")
        }
    }

    /**
     * Updates the relay first, then lets storage react to the same state.
     */
    fun changeSocketState(state: NetworkController.ConnectionState) {
        this.socketState.accept(state)
        this.storage.socketChange(state)
    }

    /**
     * Replaces the current account with a copy whose askCounter is the new value, e.g. 5 becomes
     * 7, and persists that copy.
     */
    fun changeAck(counter: Int) {
        val account = this.currentAccount
        if (account != null) {
            Logger.log("NCPCore", "changeAck: ${account.askCounter} -> $counter")
            val modify = Account(account.accountId, account.dbName, account.dbPass, account.lastSelected, counter, account.config, account.stringPrefs, account.intPrefs, account.doublePrefs, account.boolPrefs, account.longPrefs, account.appViews)
            currentAccount = modify
            update(modify, true)
        }
    }

    /**
     * Changes only the static default and the network controller's copy; the current account's
     * config is left alone.
     */
    fun changeDefaultConfig(config: NetworkConfiguration) {
        defaultConfig = config; this.network.defaultConfig = config
        this.network.changeNetworkConfig(config, null, false, null)
    }

    /**
     * The incoming config object is mutated to keep the current token, so swapping configs does
     * not drop the authToken.
     */
    fun changeConfig(config: NetworkConfiguration) {
        Logger.log("NCPCore", "changeConfig")
        val account = currentAccount
        if (account != null) {
            config.authToken = account.config.authToken
            val modify = Account(account.accountId, account.dbName, account.dbPass, account.lastSelected, account.askCounter, config, account.stringPrefs, account.intPrefs, account.doublePrefs, account.boolPrefs, account.longPrefs, account.appViews)
            currentAccount = modify
            update(modify, true)
        }
    }

    /**
     * Throws when the entry is absent or not a Storage.Value.
     */
    val network: NetworkController
        get() {
            val stored = this.storage.storage["NetworkController"]
            val controller = if (stored is Storage.Value<*>) stored.value as NetworkController else null
            return controller ?: throw Exception("NetworkController not inited")
        }

    val database: DatabaseController
        get() {
            val stored = this.storage.storage["DatabaseController"]
            val controller = if (stored is Storage.Value<*>) stored.value as DatabaseController else null
            return controller ?: throw Exception("DatabaseController not inited")
        }

    // The call forms the callers use for currentAccount, network and database.
    @JvmName("currentAccountOf") fun getCurrentAccount() = currentAccount
    @JvmName("networkOf") fun getNetwork() = network
    @JvmName("databaseOf") fun getDatabase() = database

    /**
     * Order matters: persist the account, make it current, reopen the database, reconfigure the
     * network, update storage, then optionally connect.
     */
    fun switchAccount(context: Context, account: Account, connect: Boolean) {
        Logger.log("NCPCore", "switchAccount: ${account.accountId}")
        var firstOpen = false
        if (this.currentAccount == null) {
            firstOpen = true
        }
        appContext = context.applicationContext
        // The copy stamps lastSelected with the current time.
        val modify = Account(account.accountId, account.dbName, account.dbPass, System.currentTimeMillis(), account.askCounter, account.config, account.stringPrefs, account.intPrefs, account.doublePrefs, account.boolPrefs, account.longPrefs, account.appViews)
        // When the default apiKey differs from the stored one, the network is flagged appUpdated
        // and the copy takes the default apiKey and appVersion.
        if (NCPCore.defaultConfig != null && NCPCore.defaultConfig?.apiKey != account.config.apiKey) {
            val old = account.config.appVersion; Logger.log("NCPCore", "switchAccount: app updated from $old to ${NCPCore.defaultConfig?.appVersion}")
            network.appUpdated = true
            modify.config.apiKey = NCPCore.defaultConfig!!.apiKey
            modify.config.appVersion = NCPCore.defaultConfig!!.appVersion
        }
        update(modify, true)
        currentAccount = modify
        // The previous account's database is closed before this account's is opened.
        this.database.closeConnection()
        this.database.openConnection(context, account.dbName, account.dbPass)
        // The stored askCounter is handed to the network along with both configs.
        this.network.changeNetworkConfig(NCPCore.defaultConfig!!, account.config, true, account.askCounter)
        this.storage.switchAccount(account)
        if (connect) this.network.connect()
        // The connectivity receiver is registered once, on the first switch that finds no
        // account current.
        if (firstOpen && connectionReceiver == null) {
            // The receiver is given the same connect flag as this call.
            val receiver = ConnectionReceiver(connect)
            connectionReceiver = receiver
            context.registerReceiver(receiver, IntentFilter().apply {
                this.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
            })
        }
    }

    /**
     * Removes the account from the file and deletes its database; only when it is the current
     * account is currentAccount cleared and the network reset to the default config with -1.
     */
    fun logout(account: Account, authExpired: Boolean) {
        Logger.log("NCPCore", "logout: ${account.accountId}")
        update(account, false)
        this.database.deleteDatabase(account.dbName)
        if (account.accountId == this.currentAccount?.accountId) {
            this.currentAccount = null
            this.network.changeNetworkConfig(NCPCore.defaultConfig!!, NCPCore.defaultConfig!!, true, -1)
        }
    }

    fun logoutAll() {
        // Works from the persisted list, so each stored account is logged out, not just the
        // current one.
        accounts().forEach {
            logout(it, true)
        }
    }

    /**
     * Returns whatever is current after the switch or token refresh.
     */
    fun login(context: Context, accountId: String, token: String, appViews: List<EndpointViewPermission>): Account? {
        Logger.log("NCPCore", "login: $accountId")
        // usedConfig is the default config object itself, so setting the token also changes
        // defaultConfig. A new account gets its own copy of it.
        val usedConfig = defaultConfig!!
        usedConfig.authToken = token
        // Looks for a stored account with the same id.
        val account = accounts().firstOrNull { it.accountId == accountId }
        var result: Account? = null
        if (account != null) {
            // A stored account takes the new token, so its socket and HTTP calls stop using the
            // old one.
            account.config.authToken = token
            val logined = this.currentAccount
            // No current account, or a different one, means a full switch; the same account only
            // refreshes its token.
            if (logined == null || logined.accountId != accountId) {
                switchAccount(context, account, true)
            } else {
                updateToken(token)
            }
            result = account
            Logger.log("NCPCore.login", "This account already login: $accountId")
        }
        // A new account gets a random UUID database name, a random database password, askCounter
        // -1, its own config copy and the filtered views.
        if (result == null) {
            val mobileViews = filterAppViews(appViews)
            val account = Account(accountId, UUID.randomUUID().toString(), KeyStorage.getRandomDbPass(), System.currentTimeMillis(), -1, usedConfig.copy(), appViews = mobileViews)
            switchAccount(context, account, true)
        }
        return currentAccount
    }

    /**
     * Keeps the direct children of the MOBILE_ROOT view, each followed by its own direct children;
     * deeper levels are dropped. With root id 10, A(id 11, parent 10) and B(id 12, parent 11), the
     * result is [A, B]. With no MOBILE_ROOT, views whose parentId is -1 act as the tabs.
     */
    private fun filterAppViews(appViews: List<EndpointViewPermission>): ArrayList<EndpointViewPermission> {
        val mobileViews = arrayListOf<EndpointViewPermission>()
        val mobileId = appViews.firstOrNull { it.name == "MOBILE_ROOT" }?.id ?: -1
        val mobileTabs = appViews.filter { it.parentId == mobileId }
        mobileTabs.forEach {
            mobileViews.add(it)
            mobileViews.addAll(appViews.filter { el -> el.parentId == it.id })
        }
        return mobileViews
    }

    /**
     * update matches by accountId, so the entry is removed under the old id before re-adding under
     * the new one; otherwise the old entry would stay in the file.
     */
    internal fun updateAccountId(newAccountId: String) {
        Logger.log("NCPCore", "updateAccountId")
        val account = this.currentAccount
        if (account != null) {
            update(account, false)
            account.accountId = newAccountId
            update(account, true)
            this.storage.switchAccount(account)
        }
    }

    /**
     * The token is copied into the account, the network default config and the file controller
     * config before persisting.
     */
    internal fun updateToken(newToken: String) {
        Logger.log("NCPCore", "updateToken")
        currentAccount?.let { account ->
            account.config.authToken = newToken
            network.defaultConfig.authToken = newToken
            this.file.config.authToken = newToken
            update(account, true)
        }
    }

    /**
     * appViews gets the filtered list, while viewPermissions gets every view keyed by name, the
     * last one winning on duplicate names; listeners receive the filtered list.
     */
    internal fun updateViews(newViews: List<EndpointViewPermission>) {
        Logger.log("NCPCore", "viewsUpdated")
        this.currentAccount?.let { account ->
            val mobileViews = filterAppViews(newViews)
            account.appViews = mobileViews
            account.viewPermissions.clear()
            account.viewPermissions.putAll(newViews.associateBy { it.name })
            update(account, true)
            permissionViewsChanged.accept(mobileViews)
        }
    }

    /**
     * The session id lives in the account config and is persisted right away.
     */
    internal fun updateSession(sessionId: String) {
        Logger.log("NCPCore", "updateSession")
        this.currentAccount?.let { account ->
            account.config.sessionId = sessionId
            update(account, true)
        }
    }

}
