/*
 * Manages account profiles and settings for the SDK core. It resolves AccountObject records
 * through a ten-minute in-memory cache, the local database and GetProfile requests, and merges
 * incoming PublicProfile data into stored rows. It also sends account requests to the server:
 * password, email, phone, presence, privacy, auto-delete and deletion. Server pushes arrive
 * through subscribers that init registers on the network controller. Those subscribers call the
 * notify* methods, and profile changes from every source go through saveProfiles, which writes the
 * row, refreshes any cache entry and publishes on accountChangeEvent. Most request methods
 * serialize a RequestModel, store a WebSocketRequest with a timeout Timer in network.requests
 * under the request id, and send it at once only when the socket is CONNECTED or SYNCED. Callers
 * get results through RxJava Observables or suspend functions; background refreshes report only
 * through the database and accountChangeEvent.
 */
package nexus.core.controllers

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import android.text.format.DateUtils
import com.bloomberg.selekt.android.SQLiteDatabase
import com.google.gson.reflect.TypeToken
import com.jakewharton.rxrelay3.BehaviorRelay
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Types
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.File
import java.io.IOException
import java.lang.reflect.Type
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import java.util.concurrent.TimeoutException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.jvm.internal.Ref
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import nexus.contact.models.AccountContactEntity
import nexus.core.NCPCore
import nexus.core.controllers.NetworkController.ConnectionState
import nexus.core.controllers.NetworkController.RequestType
import nexus.core.controllers.NetworkController.WebSocketRequest
import nexus.core.kit.Account
import nexus.core.kit.AnyController
import nexus.core.methods.EndpointError
import nexus.core.methods.NetworkObject
import nexus.core.methods.RequestModel
import nexus.core.methods.ResponseModel
import nexus.core.methods.account.AccountDeleteNotify
import nexus.core.methods.account.AccountGetInfo
import nexus.core.methods.account.AutoDeleteNotify
import nexus.core.methods.account.CheckAvailability
import nexus.core.methods.account.DeleteAccount
import nexus.core.methods.account.GetPrivacy
import nexus.core.methods.account.GetProfile
import nexus.core.methods.account.GetSettings
import nexus.core.methods.account.InviteContact
import nexus.core.methods.account.SetAutoDelete
import nexus.core.methods.account.SetEmail
import nexus.core.methods.account.SetPassword
import nexus.core.methods.account.SetPasswordNotify
import nexus.core.methods.account.SetPhone
import nexus.core.methods.account.SetPresence
import nexus.core.methods.account.SetPresenceNotify
import nexus.core.methods.account.SetPrivacy
import nexus.core.methods.account.SetPrivacyNotify
import nexus.core.methods.account.SetProfile
import nexus.core.methods.account.SetProfileNotify
import nexus.core.methods.account.SyncSettingsNotify
import nexus.core.methods.publicmethods.PublicProfile
import nexus.core.models.AccountObject
import nexus.core.models.SettingsObject
import nexus.core.util.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.ByteString

/**
 * Constructing an instance has side effects: it stores itself in core.storage, installs
 * notification subscribers and starts a daemon timer. All of these use fixed keys or names, so a
 * second instance writes its entries under the same keys as the first.
 */
class AccountController(core: NCPCore) : AnyController(core) {

    /**
     * One cache entry. timeStamp starts at creation and is reset on reads through getAccount and
     * getAccountByIdSync. The eviction task in init drops an entry once its timeStamp is more than
     * 600000 ms old, so frequently read accounts stay cached.
     */
    class CacheAccount(
        var accountObject: AccountObject,
        var timeStamp: Long = System.currentTimeMillis()
    )

    /**
     * Publishes every account that saveProfiles writes or accountDeleted blanks. A relay never
     * terminates. A BehaviorRelay replays its latest value to each new subscriber, so a late
     * subscriber first gets the most recently changed account, which need not be the current
     * account.
     */
    val accountChangeEvent = BehaviorRelay.create<AccountObject>()
    /**
     * The property already compiles to a JVM getter named getAccountChangeEvent. This function
     * therefore needs another JVM name to avoid a signature clash; both return the same relay.
     */
    @JvmName("accountChangeEventOf") fun getAccountChangeEvent() = accountChangeEvent

    /**
     * Keyed by accountId. The lookup methods and accountDeleted add entries. saveProfiles only
     * replaces the accountObject of an entry that already exists. The cacheTimer thread removes
     * stale entries.
     */
    internal val cachedAccounts = HashMap<String, CacheAccount>()

    init {
        // Publishes this controller under a fixed key so other parts of the core can look it up by
        // name.
        core.storage["AccountController"] = this

        // Each notification method name maps to a subscriber that receives both the network
        // controller and this controller. The names come from fresh instances of the notify types,
        // so the key matches the method string those types report. Assigning the same name again
        // replaces the earlier subscriber.
        core.network.apply {
            subscriptions[SetProfileNotify().method] = ProfileNotifySubscriber(this, this@AccountController)
            subscriptions[SetPasswordNotify().method] = PasswordNotifySubscriber(this, this@AccountController)
            subscriptions[SyncSettingsNotify().method] = UserSettingsNotifySubscriber(this, this@AccountController)
            subscriptions[SetPresenceNotify().method] = PresenceNotifySubscriber(this, this@AccountController)
            subscriptions[AutoDeleteNotify().method] = AutoDeleteNotifySubscriber(this, this@AccountController)
            subscriptions[AccountDeleteNotify().method] = AccountDeleteNotifySubscriber(this, this@AccountController)
            subscriptions[SetPrivacyNotify().method] = PrivacyNotifySubscriber(this, this@AccountController)
        }

        // Profiles the server pushes on the Account channel are decoded as PublicProfile arrays
        // and go through accountUpdates. They therefore follow the same merge rules as fetched
        // profiles.
        core.network.subscribe("Account", PublicProfile::class.java) {
            accountUpdates(it)
        }

        // Every run removes entries idle for more than 600000 ms (10 minutes). Because it runs
        // once a minute, an entry last touched at t = 0 survives the run at t = 10 min and is
        // removed by the first run after that. Its lifetime is therefore between 10 and 11
        // minutes.
        object : TimerTask() {
            override fun run() {
                // The filtered copy is built before anything is removed, so the removal loop never
                // changes the map it is iterating over.
                val cacheAccountsCopy = cachedAccounts.filterValues { (System.currentTimeMillis() - it.timeStamp) > 600000 } // 10minutes or 600000
                cacheAccountsCopy.forEach { (account) ->
                    cachedAccounts.remove(account)
                }
            }
        }.let {
            // The task runs every 60000 ms (1 minute), starting 1 minute after construction, on a
            // daemon timer thread.
            Timer("cacheTimer", true).schedule(it, DateUtils.MINUTE_IN_MILLIS, DateUtils.MINUTE_IN_MILLIS)
        }
    }

    /**
     * An account switch refetches only the settings. Profile and cache are left as they are and
     * refresh through the normal lookups.
     */
    override fun switchAccount(account: Account) {
        requestGetSettings()
    }

    /**
     * Connection changes need no work here. Socket requests created while disconnected simply stay
     * in network.requests with sent still false.
     */
    override fun socketChange(state: NetworkController.ConnectionState) {

    }

    /**
     * Each of the three calls starts its own background work and returns at once. TTL clearing,
     * the settings fetch and the own-profile fetch therefore run concurrently, with no ordering
     * between them.
     */
    override fun reSync() {
        clearTTLs()
        requestGetSettings()
        requestGetProfile(null)
    }

    /**
     * Launches clearTtls on the IO dispatcher in a new scope that nothing keeps, so the caller can
     * neither wait for nor cancel it.
     */
    private fun clearTTLs() {
        CoroutineScope(Dispatchers.IO).launch { clearTtls() }
    }

    /**
     * Returns a cold Flow. AccountControllerLoadAvatarFlow runs with the collector only when the
     * flow is collected, once per collection, and whatever it emits becomes the File values.
     */
    suspend fun loadAvatar(accountObj: AccountObject, thumb: Boolean): Flow<File> = flow { AccountControllerLoadAvatarFlow(accountObj, thumb)(this) }

    /**
     * Emits the current account's profile once. A stored profile is emitted straight away.
     * Otherwise the own profile is fetched over the socket with a 30 second timeout and handed,
     * together with the emitter, to AccountCurrentAccountSave. Work starts on the io scheduler
     * because of subscribeOn. No observeOn is applied, so values arrive on whichever thread
     * produces them.
     */
    fun getCurrentAccount(): Observable<AccountObject> {
        return Observable.create<AccountObject> { obs ->
            val currentAcc = NCPCore.getInstance().currentAccount
            // Everything below needs a logged-in account; the elvis branch at the end handles the
            // case where there is none.
            currentAcc?.run {
                // Ref.ObjectRef is a mutable holder. It lets the database action write the profile
                // it finds back into this scope, and the code reads it right after database.run
                // returns.
                val currentProfile = Ref.ObjectRef<AccountObject?>()
                NCPCore.getInstance().database.run(AccountCurrentAccountLookup(currentProfile, this))
                // A stored profile is emitted even when it looks incomplete. The refresh on the
                // next lines only updates the database and cache in the background and does not
                // change what this subscriber receives.
                if (currentProfile.element != null) {
                    // stored profile has no phones and no emails: fetch it again
                    if (currentProfile.element?.phones?.isEmpty() == true && currentProfile.element?.emails?.isEmpty() == true)
                        requestGetProfile(null)
                    // The non-null assertion relies on the check above. The background refresh
                    // started just before cannot replace the object emitted here.
                    obs.onNext(currentProfile.element!!)
                    obs.onComplete()
                } else {
                    // Fallback when nothing is stored. The callback separates a result that
                    // carries a profile, a result without one, and a server error.
                    NCPCore.getInstance().network.request(GetProfile(GetProfile.Params(null)), NetworkController.RequestType.SOCKET, 30) { result ->
                        result.run {
                            this.result?.run {
                                this.profile?.run {
                                    // The save action receives this controller, the fetched
                                    // profile and the emitter, and is left to emit the saved
                                    // account.
                                    NCPCore.getInstance().database.run(AccountCurrentAccountSave(this@AccountController, this, obs))
                                } ?: run {
                                    // A successful response without a profile is reported as
                                    // currentAccountSettingsNotFound. The server-error case below
                                    // reports currentAccountNotFound instead.
                                    obs.onError(AccountErrors.currentAccountSettingsNotFound.error)
                                }
                            }
                            this.error?.run {
                                // tryOnError returns false instead of routing the error to the
                                // global RxJava handler when the emitter has already terminated or
                                // been disposed.
                                obs.tryOnError(AccountErrors.currentAccountNotFound.error)
                            }
                        }
                    }
                }
            } ?: run {
                // No logged-in account: fails at once, without touching the database or the
                // network.
                obs.onError(AccountErrors.currentAccountNotFound.error)
            }
        }.subscribeOn(Schedulers.io())
    }

    /**
     * Returns the stored settings of the current account, or null. A miss starts
     * requestGetSettings in the background without waiting for it, so that call returns null and a
     * later call can see the fetched settings. No current account, or any exception, also gives
     * null. The continuation is resumed before the block returns, so the caller never actually
     * suspends.
     */
    suspend fun getAccountSettings(): SettingsObject? = suspendCancellableCoroutine { obs ->
        try {
            val settings = Ref.ObjectRef<SettingsObject?>()

            NCPCore.getInstance().currentAccount?.apply {
                // settings.element is read right after database.run returns, so
                // AccountSettingsFinder has to fill the holder before run returns.
                NCPCore.getInstance().database.run(AccountSettingsFinder(settings, this))

                if (settings.element == null)
                    // The background fetch stores its result through notifyUserSettings. It is
                    // started on every miss, so repeated calls during a slow fetch each start
                    // another request.
                    requestGetSettings()
            }

            // Without a current account the holder was never filled, so this resumes with null.
            obs.resume(settings.element)
        } catch (ex: Exception) {
            ex.printStackTrace()
            obs.resume(null)
        }
    }

    /**
     * Callback form of the settings lookup. With a current account, AccountSettingsCallback
     * receives the account and the completion. Without one, completion(null) runs synchronously on
     * the caller's thread.
     */
    fun getAccountSettings(completion: ((SettingsObject?) -> Unit)) {
        core.currentAccount?.apply {
            NCPCore.getInstance().database.run(AccountSettingsCallback(this, completion))
        } ?: run {
            completion.invoke(null)
        }
    }

    /**
     * Error kinds emitted by the lookups in this class. code is a plain number carried alongside
     * each kind.
     */
    enum class AccountErrors(var code: Int) {
        currentAccountNotFound(0),
        currentAccountSettingsNotFound(1),
        accountNotFound(2),
        settingsNotFound(2);

        /**
         * Each constant creates its Throwable once, with the constant's name as the message, and
         * every emission reuses that instance. Its stack trace therefore shows where the enum was
         * initialised, not the failing call.
         */
        val error = Throwable(name)
    }

    // The property form some callers use for getCurrentSettings.
    val currentSettings: Observable<SettingsObject>
        /**
         * This getter needs its own JVM name because it would otherwise clash with
         * getCurrentSettings. Each read of the property builds a new Observable.
         */
        @JvmName("currentSettingsOf") get() = getCurrentSettings()

    // Current account's Settings lookup
    fun getCurrentSettings(): Observable<SettingsObject> {
        // Emits the current account's settings, found by accountId, or fails with
        // currentAccountNotFound or currentAccountSettingsNotFound. The lookup runs on the io
        // scheduler and results are delivered on the Android main thread. Unlike
        // getAccountSettings, a miss here does not start a fetch.
        return Observable.create<SettingsObject> { emitter ->
            val account = NCPCore.instance.currentAccount
            if (account == null) {
                emitter.onError(AccountErrors.currentAccountNotFound.error)
            } else {
                NCPCore.instance.database.run {
                    // findBy receives the open database and the account id. A null result is the
                    // only case that turns into currentAccountSettingsNotFound.
                    val settings = SettingsObject.findBy(this, account.accountId)
                    if (settings != null) {
                        emitter.onNext(settings)
                    } else {
                        emitter.onError(AccountErrors.currentAccountSettingsNotFound.error)
                    }
                }
            }
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    // Account lookup with database and network fall back
    suspend fun getAccountByIdSync(accountId: String): AccountObject? {
        // Lookup order is cache, then database, then network. A cache hit refreshes the entry's
        // timeStamp so the eviction task keeps it. A database hit is cached. A network hit is
        // saved through saveProfiles and cached under the returned account's id.
        var accountObject: AccountObject? = null
        cachedAccounts[accountId]?.let { cached ->
            cached.timeStamp = System.currentTimeMillis()
            accountObject = cached.accountObject
        }
        if (accountObject == null) {
            NCPCore.instance.database.run {
                // A database hit gets a new cache entry, so its timeStamp is the time of this
                // read.
                accountObject = AccountObject.findBy(this, accountId)
                accountObject?.let { cachedAccounts[accountId] = CacheAccount(it) }
            }
            if (accountObject == null) {
                // Uses the ResponseModel returned by the request, with a 30 second timeout. Only
                // result.profiles is read, so a server error or an empty result leaves
                // accountObject null and the function returns null.
                NCPCore.instance.network.request(
                    GetProfile(GetProfile.Params(arrayOf(accountId))),
                    type = NetworkController.RequestType.SOCKET,
                    timeOut = 30
                ).let {
                    it.result?.profiles?.let { profiles ->
                        NCPCore.instance.database.run {
                            // saveProfiles inserts or updates the row and publishes it on
                            // accountChangeEvent before it is cached here.
                            val accounts = saveProfiles(this, profiles)
                            // Only the first saved account is kept. With the single id requested
                            // here, that is the requested account whenever the server returns it.
                            accountObject = accounts.firstOrNull()
                            accountObject?.let { account -> cachedAccounts[account.accountId] = CacheAccount(account) }
                        }
                    }
                }
            }
        }
        // A found account, whatever its source, also starts a background info refresh for the
        // requested id. A null result starts none.
        accountObject?.let {
            updateAccountGetInfo(accountId)
        }
        return accountObject
    }

    // Search Account Related Methods
    //--------------------------------------------------
    suspend fun searchLocalAccounts(
        text: String,
        limit: Int = 15	,
        withContact: Boolean = true
    ): MutableList<AccountObject> {
        // Runs inside one database transaction and copies the matches into a mutable list. limit
        // defaults to 15 and withContact to true.
        return core.database.runInTransaction {
            // The package-qualified name selects the top-level function with this name instead of
            // this member.
            nexus.core.controllers.searchLocalAccounts(this, text, limit, withContact).toMutableList()
        }
    }

    // Sends a profile lookup over HTTP or the socket and resumes the
    // suspended caller with the profiles or the error.
    suspend fun requestRemoteAccounts(accountIds: Array<String>) : List<PublicProfile> {
        // Resumes with the profiles from a GetProfile request, or resumes with an exception.
        // requestType is set to SOCKET below. The request is therefore sent as a WebSocketRequest,
        // and both RemoteAccountsResponseHandler and RemoteAccountsTimeoutTask receive the
        // continuation and finish it.
        return suspendCancellableCoroutine { observer ->
            val params = GetProfile.Params(accountIds)
            val req = GetProfile(params)
            val core = NCPCore.instance
            val network = core.network
            // The when below branches on this fixed value, and timeout is given in seconds.
            val requestType = RequestType.SOCKET
            val timeout: Long = 30
            try {
                when(requestType) {
                    RequestType.HTTP_DEFAULT,
                    RequestType.HTTP,
                    RequestType.HTTP_AUTH -> {
                        // Local helper for the HTTP request types. It assigns a fresh UUID id,
                        // serializes the model, chooses headers and URL from the default or
                        // account config, and posts the body through apiClient.
                        // RemoteAccountsCallback then resumes the caller.
                        fun requestParams() {
                            req.id = UUID.randomUUID().toString()
                            val jsonStr = RequestModel(req.id, req.version, req.method, req.params).let { model ->
                                val adapter: JsonAdapter<RequestModel<GetProfile.Params>> = network.core.json.adapter(RemoteAccountsRequestType().type)
                                adapter.toJson(model)
                            }
                            Logger.log(network.TAG, "request: $jsonStr", false)
                            val headers: Headers
                            val httpUrl: String
                            // HTTP_DEFAULT uses the default config without auth. HTTP and
                            // HTTP_AUTH use the account config and pass the default API key; only
                            // HTTP_AUTH asks for auth headers.
                            if(requestType == RequestType.HTTP_DEFAULT) {
                                headers = network.defaultConfig.getHeaders(false, true)
                                httpUrl = network.defaultConfig.httpUrl
                            } else {
                                headers = network.accountConfig.getHeaders(
                                        requestType == RequestType.HTTP_AUTH,
                                        true,
                                        network.defaultConfig.apiKey)
                                httpUrl = network.accountConfig.httpUrl
                            }
                            val call = network.apiClient.newCall(Request.Builder()
                                    .headers(headers)
                                    .post(jsonStr.toRequestBody("UTF-8".toMediaTypeOrNull()))
                                    .url(httpUrl)
                                    .build())

                            // The callback resumes the caller with the profiles or the error's
                            // throwable.
                            call.enqueue(RemoteAccountsCallback(network, req, observer))
                        }

                        // Encoding or call-building failures land in the catch below. It builds a
                        // response model with no result and the encode error, so the continuation
                        // resumes with that error's throwable.
                        try {
                            requestParams()
                        } catch (ex: Exception) {
                            Logger.log("${network.TAG}:encode", ex, true)
                            // Building a ResponseModel here lets the failure take the same
                            // result-or-error route as a real reply.
                            val responseModel = ResponseModel<GetProfile.Response>(req.method, req.id, req.version, null, EndpointError.requestEncodeError)
                            responseModel.result?.let { resp ->
                                observer.resume(resp.profiles?.toList() ?: emptyList())
                            }
                            responseModel.error?.run {
                                Logger.log(this)
                                observer.resumeWithException(this.throwable)
                            }
                        }
                    }
                    RequestType.SOCKET -> {
                        // The socket path assigns no new id. The id already on req is written into
                        // the JSON and is also the key of the entry in network.requests.
                        val requestParams = RequestModel(req.id, req.version, req.method, req.params)
                        val adapter: JsonAdapter<RequestModel<GetProfile.Params>> = network.core
                                .json.adapter(RemoteAccountsRequestType().type)
                        val jsonStr = adapter.toJson(requestParams)

                        // Fails the request when no response arrives within the timeout. The
                        // timeout is in seconds and the timer takes milliseconds, so 30 becomes
                        // 30 * 1000 = 30000 ms.
                        val timer = Timer()
                        timer.schedule(RemoteAccountsTimeoutTask(req, timer, network, observer), (timeout * 1000))

                        // The payload is the JSON's bytes from String.toByteArray, which encodes
                        // UTF-8 by default. sent starts false, and the timer travels with the
                        // request.
                        val socketRequest = NetworkController.WebSocketRequest(req.id,
                                ByteString.of(*jsonStr.toByteArray()), false, timer,
                                RemoteAccountsResponseHandler(req, network, observer))
                        // The entry is stored before any send, so it already exists in
                        // network.requests by the time a reply for this id can come back.
                        network.requests[req.id] = socketRequest
                        // Sent immediately only when the socket is CONNECTED or SYNCED. In any
                        // other state the entry stays in network.requests with sent false while
                        // the timeout keeps running.
                        if(network.currentState == ConnectionState.SYNCED
                                || network.currentState == ConnectionState.CONNECTED) {

                            network.socket.sendRequest(socketRequest.byteString)
                            // sent is set only after sendRequest returns, and the entry is written
                            // again so the map holds the updated object.
                            socketRequest.sent = true
                            network.requests[req.id] = socketRequest
                            Logger.log(network.TAG, "sendRequest: $jsonStr", false, Logger.LogType.Debug)
                        }
                    }
                }
            } catch (ex: Exception) {
                // Catches failures in the socket path, such as serialization errors. Like the HTTP
                // encode failure, it resumes the continuation with the encode error's throwable.
                Logger.log(network.TAG,
                        ex.message ?: ex.toString(),
                        req.method, true)
                val responseModel = ResponseModel<GetProfile.Response>(req.method, req.id, req.version, null, EndpointError.requestEncodeError)
                responseModel.result?.let { resp ->
                    observer.resume(resp.profiles?.toList() ?: emptyList())
                }
                responseModel.error?.run {
                    Logger.log(this)
                    observer.resumeWithException(this.throwable)
                }
            }

        }
    }

    /**
     * Метод для получения информации об аккаунте.
     * Получение аккаунта идет в 3 этапа:
     * 1) Попытка получить из кеша
     * 2) Если нет в кеше, то ищем в БД
     * 3) Если нет в БД - то в сети.
     *
     * @param accountId - Id аккаунта.
     * @return - AccountObject.
     */
    fun getAccount(accountId: String): Observable<AccountObject> {
        // обновление информации об аккаунте
        updateAccountGetInfo(accountId)

        // updateAccountGetInfo, called above, runs as soon as getAccount is called, even if the
        // Observable is never subscribed; the lookups below run once per subscription. No
        // scheduler is applied, so the cache and database steps run on the subscribing thread.
        return Observable.create { obs ->
            val account: CacheAccount? = cachedAccounts[accountId]
            // пытаемся получить аккаунт из кеша
            if (account != null) {
                // если аккаунт есть в кеше, то отдаем его.
                account.timeStamp = System.currentTimeMillis()
                obs.onNext(account.accountObject)
                obs.onComplete()
            } else {
                // если не нашли в кеше, то ищем в БД.
                var dbAccount: AccountObject? = null
                // dbAccount is read right after database.run returns, so the findBy lambda has to
                // run before run returns.
                NCPCore.getInstance().database.run {
                    dbAccount = AccountObject.findBy(this, accountId)
                }
                // если нашли в БД
                if (dbAccount != null) {
                    val acc = dbAccount!!
                    // кешируем его.
                    cachedAccounts[accountId] = CacheAccount(acc)
                    obs.onNext(acc)
                    obs.onComplete()
                } else {
                    // если нет в БД, то идем в сеть.
                    val request = GetProfile(GetProfile.Params(arrayOf(accountId)))
                    // Network fallback for an id found neither in the cache nor in the database.
                    val network = NCPCore.getInstance().network
                    val type: NetworkController.RequestType =
                        NetworkController.RequestType.SOCKET
                    val timeout = 30L
                    // Holds an exception from the socket branch so it can be reported after the
                    // when. The HTTP branch reports its own failures inside its catch.
                    var e: Exception? = null

                    // обработка ответа на запрос профиля
                    fun handleResponse(responseModel: ResponseModel<GetProfile.Response>) {
                        // Called by the HTTP callback, the socket reply handler and both failure
                        // paths. Only the first profile is saved and emitted, and a result without
                        // profiles fails with accountNotFound. The saved account is not put into
                        // cachedAccounts here, so the next getAccount for this id finds it in the
                        // database and caches it then.
                        responseModel.result?.let {

                            val response: GetProfile.Response = it

                            response.profiles?.firstOrNull()?.let { profile ->
                                // сохраняем профиль в БД и отдаем аккаунт
                                NCPCore.getInstance().database.run {
                                    // first() always has an element here. Exactly one profile goes
                                    // in, and saveProfiles returns one account per profile.
                                    val profileAccount = saveProfiles(this, arrayOf(profile)).first()
                                    obs.onNext(profileAccount)
                                    obs.onComplete()
                                }
                            } ?: kotlin.run {
                                obs.onError(AccountErrors.accountNotFound.error)
                            }
                        }

                        // Server errors are logged and go through tryOnError. An emitter that a
                        // timeout has already ended is therefore left alone.
                        responseModel.error?.let {
                            es -> Logger.log(es)
                            obs.tryOnError(es)
                        }
                    }

                    // type is fixed to SOCKET above, so the socket branch runs. The else branch
                    // covers any other RequestType value and does nothing.
                    when (type) {
                        NetworkController.RequestType.HTTP_DEFAULT,
                        NetworkController.RequestType.HTTP_AUTH,
                        NetworkController.RequestType.HTTP -> try {
                            // Создание Id запроса
                            request.id = UUID.randomUUID().toString()
                            // упаковка RequestModel
                            val requestModel =
                                RequestModel(
                                    request.id,
                                    request.version,
                                    request.method,
                                    request.params
                                )
                            // сериализация
                            val body = network.core.json.adapter<RequestModel<GetProfile.Params>>(
                                Types.newParameterizedType(RequestModel::class.java, GetProfile.Params::class.java)
                            ).toJson(
                                requestModel
                            )
                            // The HTTP branch gives the request a fresh UUID id before
                            // serializing. The socket branch keeps the id already on the request.
                            Logger.log(network.TAG, "request: $body", false)
                            // данные для формирования заголовков
                            val headers: Headers
                            val url: String
                            // если это хттп запрос без авторизации - используем дефолтный конфиг.
                            if (NetworkController.RequestType.HTTP_DEFAULT == type) {
                                // HTTP_DEFAULT uses the default config without auth. The other
                                // HTTP types use the account config, with auth only for HTTP_AUTH.
                                headers = network.defaultConfig.getHeaders(false, true)
                                    url = network.defaultConfig.httpUrl
                            } else {
                                // иначе используем конфиг аккаунта
                                headers = network.accountConfig.getHeaders(
                                    type == NetworkController.RequestType.HTTP_AUTH, true,
                                    network.defaultConfig.apiKey
                                )
                                url = network.accountConfig.httpUrl
                            }
                            // создаем запрос на основе заголовков и url
                            val req = Request.Builder()
                                .headers(headers)
                                .post(
                                    RequestBody.create(
                                        "UTF-8".toMediaTypeOrNull(), body
                                    )
                                )
                                .url(url)
                                .build()
                            // отправляем запрос и вызываем обработчик ответа.
                            network.apiClient.newCall(req)
                                .enqueue(object : Callback {
                                    // OkHttp calls onFailure only for transport problems such as a
                                    // lost connection. HTTP error statuses still arrive in
                                    // onResponse, and their body is decoded there.
                                    override fun onFailure(call: Call, ex: IOException) {
                                        Logger.log("${network.TAG}:response", ex, true)
                                        obs.tryOnError(ex)
                                    }

                                    override fun onResponse(call: Call, response: Response) {
                                        // The body is decoded with a Moshi adapter for
                                        // ResponseModel<GetProfile.Response>, built from a
                                        // parameterized type, and passed to handleResponse.
                                        response.body?.string()?.let { json ->
                                            network.core.json.adapter<ResponseModel<GetProfile.Response>>(
                                                Types.newParameterizedType(
                                                    ResponseModel::class.java,
                                                    GetProfile.Response::class.java
                                                )
                                            ).fromJson(json)?.let { handleResponse(it) }
                                        }
                                    }
                                })
                        } catch (epx: Exception) {
                            // если ошибка на уровне упаковки.
                            Logger.log("${network.TAG}:encode", epx, true)
                            // An encode failure becomes a response model with no result and the
                            // encode error, and handleResponse turns it into an error emission.
                            handleResponse(
                                ResponseModel(
                                    request.method,
                                    request.id,
                                    request.version,
                                    null,
                                    EndpointError.requestEncodeError
                                )
                            )
                        }
                        // если socket
                        NetworkController.RequestType.SOCKET -> try {
                            // упаковываем на основе request
                            val requestModel =
                                RequestModel(
                                    request.id,
                                    request.version,
                                    request.method,
                                    request.params
                                )
                            // serialize
                            val decoded =
                                network.core.json.adapter<RequestModel<GetProfile.Params>>(
                                    Types.newParameterizedType(RequestModel::class.java, GetProfile.Params::class.java)
                                ).toJson(
                                    requestModel
                                )
                            // Timeout: after timeout * 1000 ms the task cancels its own timer,
                            // removes the pending entry and fails with a TimeoutException whose
                            // message is the method name. tryOnError makes this a no-op if a reply
                            // already ended the stream.
                            val timer = Timer()
                            // время истечения запроса.
                            timer.schedule(
                                object : TimerTask() {
                                    override fun run() {
                                        timer.cancel()
                                        network.requests.remove(request.id)
                                        obs.tryOnError(TimeoutException(request.method))
                                    }
                                }, timeout * 1000
                            )
                            // формируем websocket запрос, с обработчиком ответа
                            val exchangeRequest = NetworkController.WebSocketRequest(
                                request.id,
                                ByteString.of(*decoded.toByteArray(Charsets.UTF_8)),
                                false,
                                timer
                            ) { json: String ->
                                network.core.json.adapter<ResponseModel<GetProfile.Response>>(
                                    Types.newParameterizedType(
                                        ResponseModel::class.java,
                                        GetProfile.Response::class.java
                                    )
                                ).fromJson(json)?.let { handleResponse(it) }
                            }
                            // кладем его в requests для ожидания ответа
                            network.requests[request.id] = exchangeRequest

                            // если синк то отпреавляем сразу.
                            if (network.currentState == NetworkController.ConnectionState.SYNCED || network.currentState == NetworkController.ConnectionState.CONNECTED) {
                                // Sent only when CONNECTED or SYNCED. In every other state the
                                // entry waits in network.requests with sent still false and the
                                // timer still armed.
                                network.socket.sendRequest(exchangeRequest.byteString)
                                exchangeRequest.sent = true
                                network.requests[request.id] = exchangeRequest
                                Logger.log(
                                    network.TAG, "sendRequest: $decoded", false,
                                    Logger.LogType.Debug
                                )
                            } else
                                network.requests[request.id] = exchangeRequest
                        } catch (epx: Exception) {
                            // если ошибка на уровне упаковки.
                            e = epx
                        }
                        else -> {
                        }
                    }
                    // A socket-branch failure is logged with the method name and reported through
                    // handleResponse, the same way the HTTP branch reports encode failures.
                    e?.let {
                        Logger.log(network.TAG, it.message ?: it.toString(), request.method, true)
                        handleResponse(
                            ResponseModel(
                                request.method,
                                request.id,
                                request.version,
                                null,
                                EndpointError.requestEncodeError
                            )
                        )
                    }
                }
            }
        }
    }

    // Resolves accounts from the in-memory cache first, then the database, and finally the network
    fun getAccounts(accountIds: Array<String>): Observable<ArrayList<AccountObject>> {
        // Emits one list for the given ids. It tries the cache, then the database, then a single
        // GetProfile request for the ids still missing. No scheduler is applied, so cache and
        // database reads run on the subscribing thread. Cache hits here do not refresh timeStamp.
        return Observable.create { obs ->
            if (accountIds.isEmpty()) {
                obs.onNext(arrayListOf())
                obs.onComplete()
            } else {
                val cashedAccounts = arrayListOf<AccountObject>()
                // Collects whichever ids are cached. This step answers only when every id was
                // cached, and it checks that by comparing counts.
                cashedAccounts.addAll(accountIds.mapNotNull { cachedAccounts.get(it)?.accountObject })
                if (cashedAccounts.size == accountIds.size) {
                    obs.onNext(cashedAccounts)
                    obs.onComplete()
                } else {
                    NCPCore.instance.database.run {
                        // A partial cache hit is discarded and every id is read from the database,
                        // so the database result alone decides the next step.
                        cashedAccounts.clear()
                        cashedAccounts.addAll(AccountObject.findAll(this, accountIds))
                    }
                    // Accounts found in the database but not in the cache are emitted without
                    // being cached on this path.
                    if (cashedAccounts.size == accountIds.size) {
                        obs.onNext(cashedAccounts)
                        obs.onComplete()
                    } else {
                        try {
                            // Ids the database lacked. If findAll returns one row for the ids [a,
                            // a], the counts differ (1 and 2) but no id is missing, so the list is
                            // emitted here without a request.
                            val networkAccountIds = accountIds.filter { accountId -> !cashedAccounts.any { it.accountId == accountId } }
                            if (networkAccountIds.isEmpty()) {
                                obs.onNext(ArrayList(cashedAccounts))
                                obs.onComplete()
                                return@create
                            }
                            val accountsRequest = GetProfile(GetProfile.Params(networkAccountIds.toTypedArray()))
                            // Only the missing ids are requested, over the socket with a 30 second
                            // timeout. The callback does the saving and caching in one database
                            // run before emitting.
                            NCPCore.instance.network.request(accountsRequest, NetworkController.RequestType.SOCKET, 30L) { response ->
                                response.result?.let { result ->
                                    NCPCore.instance.database.run {
                                        // Saved profiles are appended after the database rows, so
                                        // the emitted order is database rows first, then network
                                        // results, not the order of accountIds.
                                        cashedAccounts.addAll(saveProfiles(this, result.profiles ?: arrayOf()))
                                        // Ids the server lists as notFound are blanked and marked
                                        // DELETED by accountDeleted. They are not added to the
                                        // emitted list.
                                        result.notFound?.forEach { accountDeleted(this, it) }
                                        // Every account in the list, including the database rows,
                                        // gets a fresh cache entry here.
                                        cashedAccounts.forEach {
                                            cachedAccounts[it.accountId] = CacheAccount(it)
                                        }
                                        obs.onNext(cashedAccounts)
                                        obs.onComplete()
                                    }
                                }
                                // A server error is logged and then fails the stream through
                                // tryOnError.
                                response.error?.let {
                                    Logger.log(it)
                                    obs.tryOnError(it)
                                }
                            }
                        } catch (ex: Exception) {
                            // Exceptions thrown while building or sending the request fail the
                            // stream directly.
                            Logger.log("getAccounts", ex)
                            obs.onError(ex)
                        }
                    }
                }
            }
        }
    }

    /**
     * Blanks an account the server reports as gone. It removes the account's contact entries,
     * clears every profile field, sets state OFF and status DELETED, zeroes lastSeen and ttl, and
     * saves the row. The account is then published on accountChangeEvent and cached. An id with no
     * stored account only loses its contact entries. Exceptions are logged and swallowed, so a
     * caller such as getAccounts carries on.
     */
    internal fun accountDeleted(db: SQLiteDatabase, accountId: String) {
        try {
            AccountContactEntity.deleteByAccount(db, accountId)
            AccountObject.findAccount(db, accountId)?.apply {
                firstName = null
                lastName = null
                userName = null
                remoteFileId = null
                localFileName = null
                localThumbName = null
                emoji = null
                customStatus = null
                state = PublicProfile.OnlineState.OFF.name
                status = "DELETED"
                lastSeen = 0L
                ttl = 0L
                phones = emptyArray()
                emails = emptyArray()
                update(db)
                // Listeners receive the blanked object right after the row update, so a re-read
                // from the database gives the same values.
                accountChangeEvent.accept(this)
                // A fresh cache entry keeps lookups from refetching the account for the next ten
                // minutes.
                cachedAccounts[accountId] = CacheAccount(this)
            }
        } catch (ex: Exception) {
            Logger.log("ContactsController:contactAccountDeleted", ex.toString())
        }
    }

    /**
     * Runs saveProfiles in one database run for pushes and local updates. The returned accounts
     * are discarded; publishing happens inside saveProfiles.
     */
    internal fun accountUpdates(profiles: Array<PublicProfile>) {
        NCPCore.instance.database.run {
            saveProfiles(this, profiles)
        }
    }

    /**
     * Merges each PublicProfile into the stored AccountObject, creating one when none exists, and
     * returns the merged objects in input order. A null field leaves the stored value as it is, so
     * partial profiles such as presence-only updates change only what they carry. After writing,
     * each account is published and any existing cache entry points at it; ids that are not yet
     * cached are not added.
     */
    internal fun saveProfiles(db: SQLiteDatabase, profiles: Array<PublicProfile>): List<AccountObject> {
        val result = mutableListOf<AccountObject>()
        for (profile in profiles) {
            var createAccount = false
            var account = AccountObject.findAccount(db, profile.accountID)
            // createAccount chooses insert or update at the end, because a new id has no row yet.
            if(account == null) {
                account = AccountObject(profile.accountID)
                createAccount = true
            }

            // an empty string clears the stored value
            profile.firstName?.also { value ->
                if(value.isEmpty()) account.firstName = null
                else account.firstName = value
            }

            profile.lastName?.also { value ->
                if(value.isEmpty()) account.lastName = null
                else account.lastName = value
            }

            profile.username?.also { value ->
                if(value.isEmpty()) account.userName = null
                else account.userName = value
            }

            // An empty avatar clears the remote id and both local file names. A different
            // non-empty id replaces the remote id and clears the local names, which belonged to
            // the old image; the same id keeps them. For example, with stored id X and local
            // files, an incoming X changes nothing, while an incoming Y stores Y and nulls both
            // names.
            profile.avatar?.also { value ->
                if(value.isEmpty()) {
                    account.remoteFileId = null
                    account.localFileName = null
                    account.localThumbName = null
                } else {
                    if(account.remoteFileId != value) {
                        account.remoteFileId = value
                        account.localFileName = null
                        account.localThumbName = null
                    }
                }
            }

            // ttl, and presence.lastChange below, are converted with toLong before they are
            // stored.
            profile.ttl?.also { value ->
                account.ttl = value.toLong()
            }

            // emoji, status (stored as customStatus) and activity are cleared by an empty string.
            // state and lastChange (stored as lastSeen) are copied as given.
            profile.presence?.also { presence ->
                presence.emoji?.also { value ->
                    if(value.isEmpty()) account.emoji = null
                    else account.emoji = value
                }

                presence.status?.also { value ->
                    if(value.isEmpty()) account.customStatus = null
                    else account.customStatus = value
                }

                presence.activity?.also { value ->
                    if(value.isEmpty()) account.activity = null
                    else account.activity = value
                }

                presence.state?.also { value ->
                    account.state = value
                }

                presence.lastChange?.also { value ->
                    account.lastSeen = value.toLong()
                }
            }

            // Phones replace the stored list only when non-empty, while emails below replace it
            // even when empty. An incoming phones [] keeps the stored phones, but emails [] clears
            // the stored emails.
            profile.phones?.also { array ->
                if (!array.isNullOrEmpty()) {
                    account.phones = array
                }
            }

            profile.emails?.also { array ->
                account.emails = array
            }

            // languages, nickname, personalNote, timezone, category, accountType and visibility
            // are copied whenever non-null. An empty string is stored as is for these.
            profile.languages?.also { value ->
                account.languages = value
            }

            profile.nickname?.also { value ->
                account.nickname = value
            }

            profile.personalNote?.also { value ->
                account.personalNote = value
            }

            profile.timezone?.also { value ->
                account.timezone = value
            }

            profile.category?.also { value ->
                account.category = value
            }

            profile.accountType?.also { value ->
                account.accountType = value
            }

            profile.visibility?.also { value ->
                account.visibility = value
            }

            // status is applied after the other fields. When the new status makes isDeleted true,
            // the phones, emails and category copied above are therefore wiped again before the
            // write.
            profile.status?.also { value ->
                account.status = value
                if (account.isDeleted) {
                    account.phones = emptyArray()
                    account.emails = emptyArray()
                    account.category = null
                }
            }

            // The row is written before publishing, so the findBy re-read below for other accounts
            // sees the new values.
            if (createAccount) {
                account.insert(db)
            } else {
                account.update(db)
            }

            // For the current account the in-memory object is published. For other accounts the
            // row is read back with findBy and that copy is published and put into the cache
            // entry.
            if (profile.accountID == NCPCore.instance.currentAccount?.accountId) {
                accountChangeEvent.accept(account)
                // The ?. on the map lookup means only an existing entry changes; saveProfiles
                // never creates cache entries.
                cachedAccounts[profile.accountID]?.accountObject = account
            } else {
                AccountObject.findBy(db, profile.accountID)?.also { accountObject ->
                    accountChangeEvent.accept(accountObject)
                    cachedAccounts[profile.accountID]?.accountObject = accountObject
                }
            }
            // The result holds the in-memory merged object even when a re-read copy was published
            // above.
            result += account
        }

        return result
    }

    /**
     * Acts only when there is a current account and cancelledAt is null. It then logs that account
     * out and publishes its id on accountDeletedEvent. A non-null cancelledAt does nothing here.
     */
    internal fun notifyAccountDelete(params: AccountDeleteNotify.Params) {
        NCPCore.instance.currentAccount?.also { account ->
            if (params.cancelledAt == null) {
                // log out of the deleted account
                NCPCore.instance.logout(account, false)

                // notification to all sdk users
                NCPCore.instance.accountDeletedEvent.accept(account.accountId)
            }
        }
    }

    /**
     * Pushed profile changes take the same merge path as fetched ones.
     */
    internal fun notifySetProfile(params: PublicProfile) {
        accountUpdates(arrayOf(params))
    }

    /**
     * Runs only with a current account. The database action receives the account, the push params
     * and this controller.
     */
    internal fun notifySetPassword(params: SetPasswordNotify.Params) {
        NCPCore.instance.currentAccount?.also { account ->
            NCPCore.instance.database.run(AccountControllerNotifySetPassword(account, params, this))
        }
    }

    internal fun notifySetPrivacy(params: SetPrivacyNotify.Params) {
        // privacy changes are not handled
    }

    /**
     * Builds a profile that carries only the account id, presence and ttl. saveProfiles skips the
     * null fields, so names, avatar and contact data stay as stored.
     */
    internal fun notifyUserPresence(params: SetPresenceNotify.Params) {
        accountUpdates(arrayOf(
            PublicProfile().apply {
                accountID = params.accountID
                presence = params.presence
                ttl = params.ttl
            }
        ))
    }

    /**
     * Runs only with a current account, and stores the change through
     * AccountControllerNotifyUserAutoDelete. The encode-failure branches of requestSetAutoDelete
     * also call this, with true and the requested days.
     */
    internal fun notifyUserAutoDelete(params: AutoDeleteNotify.Params) {
        NCPCore.instance.currentAccount?.also { account ->
            NCPCore.instance.database.run(AccountControllerNotifyUserAutoDelete(account, params))
        }
    }

    /**
     * Stores the settings through AccountControllerNotifyUserSettings. It then copies each
     * non-null network URL and value into the current account's config and applies it with
     * changeConfig. Values missing from the push keep their config values. requestGetSettings
     * passes its responses through here too, so fetched and pushed settings take one path.
     */
    internal fun notifyUserSettings(params: SyncSettingsNotify.Params) {
        NCPCore.instance.currentAccount?.also { account ->
            NCPCore.instance.database.run(AccountControllerNotifyUserSettings(account, params))
            // The config is changed only when the settings carry a network section.
            params.network?.also { network ->
                val config = account.config
                network.baseURL?.also { config.baseUrl = it }
                network.apiURL?.also { config.httpUrl = it }
                network.socketURL?.also { config.socketUrl = it }
                network.contentServerURL?.also { config.uploadUrl = it }
                network.httpRequestURL?.also { config.httpRequestUrl = it }
                network.loggingURL?.also { config.loggingUrl = it }
                network.appWebsiteURL?.also { config.appWebsiteUrl = it }
                network.privacyPolicyURL?.also { config.privacyPolicyUrl = it }
                network.bugReportEmail?.also { config.bugReportEmail = it }
                network.supportAccountID?.also { config.supportAccountId = it }

                // Reconnect ranges are read only from arrays with more than one entry, using the
                // smallest and largest non-null values. [2, 10] gives min 2 and max 10. A single
                // entry [5] leaves the config untouched. [null, null] falls back to 1 and 3.
                if (network.generalReconnect.size > 1) {
                    config.generalReconnectMin = network.generalReconnect.filterNotNull().minOrNull()?.toInt() ?: 1
                    config.generalReconnectMax = network.generalReconnect.filterNotNull().maxOrNull()?.toInt() ?: 3
                }
                if (network.inCallReconnect.size > 1) {
                    config.inCallReconnectMin = network.inCallReconnect.filterNotNull().minOrNull()?.toInt() ?: 1
                    config.inCallReconnectMax = network.inCallReconnect.filterNotNull().maxOrNull()?.toInt() ?: 3
                }

                // changeConfig runs once, after every field has been set.
                NCPCore.instance.changeConfig(config)
            }
        }
    }

    fun requestGetProfile(accountIds: Array<String>?) {
        // Runs on the IO dispatcher in a new scope. The caller gets no result and cannot cancel
        // it. Null ids ask for the own profile.
        CoroutineScope(Dispatchers.IO).launch {
            requestGetProfileTask(accountIds)
        }
    }

    /**
     * Sends an InviteContact over the socket with the default timeout and emits the response.
     * onComplete runs after either outcome; after an error the emitter has already terminated, so
     * that onComplete is ignored. Subscription runs on io and delivery on the main thread.
     */
    fun requestInviteContact(
        phone: String?,
        email: String?,
        language: String
    ): Observable<InviteContact.Response> =
        Observable.create<InviteContact.Response> { e ->
            val method = InviteContact(InviteContact.Params(phone, email, language))
            NCPCore.instance.network.request(method, NetworkController.RequestType.SOCKET) { response ->
                response.result?.also { e.onNext(it) }
                response.error?.also { e.tryOnError(it) }
                e.onComplete()
            }
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

    // Sets an account password; the request goes over HTTP or the socket and the outcome
    // is reported through the returned Observable.
    fun requestSetPassword(
        password: String,
        referenceId: String
    ): Observable<SetPassword.Response> {
        // requestType is fixed to SOCKET below. The request is therefore stored with
        // SetPasswordResponseHandler for the reply and SetPasswordTimeoutTask for the timeout, and
        // both receive the emitter.
        return Observable.create<SetPassword.Response> { emitter ->
            val params = SetPassword.Params(
                password = password,
                referenceID = referenceId
            )
            val setPassword = SetPassword(params = params)
            val requestType = RequestType.SOCKET
            val timeOut = 30L
            NCPCore.getInstance().network.let {
                when (requestType) {
                    RequestType.HTTP, RequestType.HTTP_AUTH, RequestType.HTTP_DEFAULT -> {
                        // Only HTTP_AUTH asks the account config for auth headers. HTTP_DEFAULT
                        // uses the default config instead.
                        val withAuth = requestType == RequestType.HTTP_AUTH
                        try {
                            // The HTTP path assigns a fresh UUID id. The socket path sends with
                            // the id already set on the request.
                            setPassword.id = UUID.randomUUID().toString()
                            val json = RequestModel<NetworkObject>(
                                id = setPassword.id,
                                version = setPassword.version,
                                method = setPassword.method,
                                params = setPassword.params
                            )
                            val request = it.core.json
                                .adapter<RequestModel<NetworkObject>>(SetPasswordRequestType().type)
                                .toJson(json)
                            // The encoded body carries the password, so only the method is logged
                            Logger.log(it.tag, "request: ${setPassword.method}", false)
                            // The destructured pair keeps headers and URL from the same config,
                            // default or account.
                            val (headers, url) = if (requestType == RequestType.HTTP_DEFAULT) {
                                Pair(
                                    first = it.defaultConfig.getHeaders(false, true),
                                    second = it.defaultConfig.httpUrl
                                )
                            } else {
                                Pair(
                                    first = it.accountConfig.getHeaders(
                                        withAuth,
                                        true,
                                        it.defaultConfig.apiKey
                                    ),
                                    second = it.accountConfig.httpUrl
                                )
                            }
                            val call = it.apiClient.newCall(
                                Request.Builder()
                                    .headers(headers)
                                    .post(
                                        RequestBody.create("UTF-8".toMediaTypeOrNull(), request)
                                    )
                                    .url(url)
                                    .build()
                            )
                            // SetPasswordCallback receives the network controller, the request and
                            // the emitter, and finishes the stream when the HTTP call returns.
                            call.enqueue(SetPasswordCallback(networkController = it, request = setPassword, emitter = emitter))
                        } catch (err: Exception) {
                            Logger.log("${it.tag}:encode", err, true)
                            // Built without a result and with the encode error, so the error line
                            // below fails the stream.
                            val response = ResponseModel<SetPassword.Response>(
                                method = setPassword.method,
                                id = setPassword.id,
                                version = setPassword.version,
                                error = EndpointError.requestEncodeError
                            )
                            response.result?.let {
                                emitter.onNext(it)
                                emitter.onComplete()
                            }
                            response.error?.let { emitter.tryOnError(it) }
                        }
                    }
                    RequestType.SOCKET -> {
                        try {
                            val json = RequestModel<NetworkObject>(
                                id = setPassword.id,
                                version = setPassword.version,
                                method = setPassword.method,
                                params = setPassword.params
                            )
                            val request = it.core.json
                                .adapter<RequestModel<NetworkObject>>(SetPasswordRequestType().type)
                                .toJson(json)
                            // SetPasswordTimeoutTask receives this timer, the network controller
                            // and the emitter, and is scheduled for timeOut seconds in
                            // milliseconds.
                            val timer = Timer()
                            timer.schedule(
                                SetPasswordTimeoutTask(request = setPassword, timer = timer, networkController = it, emitter = emitter),
                                timeOut * 1000
                            )
                            val webSocketRequest = WebSocketRequest(
                                id = setPassword.id,
                                byteString = ByteString.of(*request.toByteArray()),
                                sent = false,
                                timeOut = timer,
                                completion = SetPasswordResponseHandler(
                                    request = setPassword,
                                    networkController = it,
                                    emitter = emitter
                                )
                            )
                            it.requests[setPassword.id] = webSocketRequest
                            // Stored under the request id in either case. Only CONNECTED and
                            // SYNCED send at once and mark the request sent.
                            if (it.currentState != ConnectionState.SYNCED && it.currentState != ConnectionState.CONNECTED) {
                                it.requests[setPassword.id] = webSocketRequest
                            } else {
                                it.socket.sendRequest(webSocketRequest.byteString)
                                webSocketRequest.sent = true
                                it.requests[setPassword.id] = webSocketRequest
                                // The encoded body carries the password, so only the method is logged
                                Logger.log(it.tag, "sendRequest: ${setPassword.method}", false, Logger.LogType.Debug)
                            }
                        } catch (err: Exception) {
                            Logger.log(it.tag, err.message ?: err.toString(), setPassword.method, true)

                            val response = ResponseModel<SetPassword.Response>(
                                method = setPassword.method,
                                id = setPassword.id,
                                version = setPassword.version,
                                error = EndpointError.requestEncodeError
                            )
                            response.result?.let {
                                emitter.onNext(it)
                                emitter.onComplete()
                            }
                            response.error?.let { emitter.tryOnError(it) }
                        }
                    }
                    else -> Unit
                }
            }
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    // Checks whether an identifier is still available; emits the server's "exists" flag.
    fun requestCheckAvailable(
        identifier: String,
        type: String
    ): Observable<Boolean> {
        // requestType is fixed to SOCKET below. The reply therefore goes to
        // CheckAvailabilityDecoder, and a missing reply to CheckAvailabilityTimeoutTask after
        // timeOut * 1000 ms; both receive the emitter.
        return Observable.create<Boolean> { emitter ->
            val params = CheckAvailability.Params(
                identifier = identifier,
                type = type
            )
            val checkAvailability = CheckAvailability(params = params)
            val requestType = RequestType.SOCKET
            val timeOut = 30L
            NCPCore.getInstance().network.let {
                when (requestType) {
                    RequestType.HTTP, RequestType.HTTP_AUTH, RequestType.HTTP_DEFAULT -> {
                        val withAuth = requestType == RequestType.HTTP_AUTH
                        try {
                            checkAvailability.id = UUID.randomUUID().toString()
                            val json = RequestModel<NetworkObject>(
                                id = checkAvailability.id,
                                version = checkAvailability.version,
                                method = checkAvailability.method,
                                params = checkAvailability.params
                            )
                            val request = it.core.json
                                .adapter<RequestModel<NetworkObject>>(CheckAvailabilityRequestType().type)
                                .toJson(json)
                            // Unlike requestSetPassword, the full JSON body is logged here.
                            Logger.log(it.tag, "request: $request", false)
                            val (headers, url) = if (requestType == RequestType.HTTP_DEFAULT) {
                                Pair(
                                    first = it.defaultConfig.getHeaders(false, true),
                                    second = it.defaultConfig.httpUrl
                                )
                            } else {
                                Pair(
                                    first = it.accountConfig.getHeaders(
                                        withAuth,
                                        true,
                                        it.defaultConfig.apiKey
                                    ),
                                    second = it.accountConfig.httpUrl
                                )
                            }
                            val call = it.apiClient.newCall(
                                Request.Builder()
                                    .headers(headers)
                                    .post(
                                        RequestBody.create("UTF-8".toMediaTypeOrNull(), request)
                                    )
                                    .url(url)
                                    .build()
                            )
                            // CheckAvailabilityCallback receives the network controller, the
                            // request and the emitter, and finishes the stream.
                            call.enqueue(CheckAvailabilityCallback(networkController = it, request = checkAvailability, emitter = emitter))
                        } catch (err: Exception) {
                            Logger.log("${it.tag}:encode", err, true)
                            val response = ResponseModel<CheckAvailability.Response>(
                                method = checkAvailability.method,
                                id = checkAvailability.id,
                                version = checkAvailability.version,
                                error = EndpointError.requestEncodeError
                            )
                            response.result?.let {
                                emitter.onNext(it.exists)
                                emitter.onComplete()
                            }
                            response.error?.let { emitter.tryOnError(it) }
                        }
                    }
                    RequestType.SOCKET -> {
                        try {
                            val json = RequestModel<NetworkObject>(
                                id = checkAvailability.id,
                                version = checkAvailability.version,
                                method = checkAvailability.method,
                                params = checkAvailability.params
                            )
                            // The socket body is serialized with the Type from
                            // AccountControllerRequestCheckAvailableRequest, while the HTTP body
                            // above uses CheckAvailabilityRequestType.
                            val request = it.core.json
                                .adapter<RequestModel<NetworkObject>>(AccountControllerRequestCheckAvailableRequest().type)
                                .toJson(json)
                            val timer = Timer()
                            timer.schedule(
                                CheckAvailabilityTimeoutTask(request = checkAvailability, timer = timer, networkController = it, emitter = emitter),
                                timeOut * 1000
                            )
                            val webSocketRequest = WebSocketRequest(
                                id = checkAvailability.id,
                                byteString = ByteString.of(*request.toByteArray()),
                                sent = false,
                                timeOut = timer,
                                completion = CheckAvailabilityDecoder(
                                    request = checkAvailability,
                                    networkController = it,
                                    emitter = emitter
                                )
                            )
                            it.requests[checkAvailability.id] = webSocketRequest
                            // The entry stays in network.requests unsent unless the socket is
                            // CONNECTED or SYNCED.
                            if (it.currentState != ConnectionState.SYNCED && it.currentState != ConnectionState.CONNECTED) {
                                it.requests[checkAvailability.id] = webSocketRequest
                            } else {
                                it.socket.sendRequest(webSocketRequest.byteString)
                                webSocketRequest.sent = true
                                it.requests[checkAvailability.id] = webSocketRequest
                                Logger.log(it.tag, "sendRequest: $request", false, Logger.LogType.Debug)
                            }
                        } catch (err: Exception) {
                            Logger.log(it.tag, err.message ?: err.toString(), checkAvailability.method, true)

                            val response = ResponseModel<CheckAvailability.Response>(
                                method = checkAvailability.method,
                                id = checkAvailability.id,
                                version = checkAvailability.version,
                                error = EndpointError.requestEncodeError
                            )
                            response.result?.let {
                                emitter.onNext(it.exists)
                                emitter.onComplete()
                            }
                            response.error?.let { emitter.tryOnError(it) }
                        }
                    }
                    else -> Unit
                }
            }
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Requests phone number info using an Observable.
     *
     * @param identifier The phone number
     * @param type The type of number
     *
     * @return The phone number info
     */

    fun requestGetNumberInfo(
        identifier: String,
        type: AccountGetInfo.IdentifierType
    ): Observable<AccountObject> {
        // On success the result goes to AccountGetNumberInfoSaveAction together with this
        // controller and the emitter, which is left to emit the account. Server errors fail
        // through tryOnError. Subscription runs on io and delivery on the main thread.
        return Observable.create<AccountObject> { obs ->
            val request = AccountGetInfo(AccountGetInfo.Params(identifier, type))

            // sent over the socket with the default 30 second timeout
            NCPCore.instance.network.request(request) { response ->
                response.result?.let { result ->
                    core.database.run(AccountGetNumberInfoSaveAction(this, result, obs))
                }
                response.error?.let { error ->
                    obs.tryOnError(error)
                }
            }
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Requests phone number info using Coroutines.
     *
     * @param identifier The phone number
     * @param type The type of number
     *
     * @return The phone number info
     */

    suspend fun requestGetNumberInfoSync(
        identifier: String,
        type: AccountGetInfo.IdentifierType
    ): AccountObject? {
        // Resolves through AccountGetNumberInfoSyncSaveAction on success, which receives the
        // continuation. A server error is logged and resumes with null, so the caller gets null
        // rather than an exception.
        return suspendCancellableCoroutine { obs ->
            val request = AccountGetInfo(AccountGetInfo.Params(identifier, type))

            // sent over the socket with the default 30 second timeout
            NCPCore.instance.network.request(request) { response ->
                response.result?.let { result ->
                    NCPCore.instance.database.run(AccountGetNumberInfoSyncSaveAction(obs, this, result))
                }
                response.error?.let { error ->
                    // failures are logged and reported as a null result
                    Logger.log("requestGetNumberInfoSync", error as Exception)
                    obs.resume(null)
                }
            }
        }
    }

    /**
     * Returns the [AccountObject] associated with the provided username. Returns null if the request fails.
     *  @param username The username of the requested account.
     *  @return An [AccountObject] associated with the provided username
     */
    suspend fun getAccountByUsername(username: String): AccountObject? {

        // Database first: FindAccountByUsernameAction fills the holder, and a stored account
        // resumes at once. Otherwise an AccountGetInfo lookup with type USERNAME is sent.
        // AccountGetByUsernameDecodeHandler and AccountGetByUsernameTimeoutTask receive this
        // controller and the continuation.
        return suspendCancellableCoroutine { obs ->
            val account = Ref.ObjectRef<AccountObject?>()
            core.database.run(FindAccountByUsernameAction(account, username))

            if (account.element == null) {
                val params = AccountGetInfo.Params(username, AccountGetInfo.IdentifierType.USERNAME)
                val req = AccountGetInfo( params = params )
                val network = NCPCore.getInstance().network
                // this request always goes over the socket and times out after 30 seconds
                val requestType = NetworkController.RequestType.SOCKET
                val timeOut = 30L

                when (requestType) {
                    NetworkController.RequestType.HTTP,
                    NetworkController.RequestType.HTTP_AUTH,
                    NetworkController.RequestType.HTTP_DEFAULT -> {
                        try {

                            // Only the HTTP path assigns a fresh UUID id.
                            req.id = UUID.randomUUID().toString()

                            val requestModel = RequestModel(
                                id = req.id,
                                version = req.version,
                                method = req.method,
                                params = req.params
                            )

                            var encodedModel: String? = null
                            // The same type token serializes both the HTTP and the socket body.
                            val type = AccountGetByUsernameRequestTypeToken().type
                            val adapter = core.json.adapter<RequestModel<*>>(type)
                            encodedModel = adapter.toJson(requestModel)

                            Logger.log(network.TAG, "request: $encodedModel", false)

                            val headers = if (requestType == NetworkController.RequestType.HTTP_DEFAULT)
                                network.defaultConfig.getHeaders(false, true)
                            else
                                network.accountConfig.getHeaders(
                                    requestType == NetworkController.RequestType.HTTP_AUTH,
                                    true,
                                    network.defaultConfig.apiKey)

                            val url =
                                if (requestType == NetworkController.RequestType.HTTP_DEFAULT)
                                    network.defaultConfig.httpUrl
                                else
                                    network.accountConfig.httpUrl

                            val call = network.apiClient.newCall(
                                Request.Builder()
                                    .headers(
                                        headers
                                    )
                                    .post(
                                        RequestBody.create(
                                            "UTF-8".toMediaTypeOrNull(),
                                            encodedModel
                                        )
                                    )
                                    .url(
                                        url
                                    )
                                    .build()
                            )
                            // AccountGetByUsernameCallback receives this controller and the
                            // continuation, and resumes it when the HTTP call returns.
                            call.enqueue(AccountGetByUsernameCallback(network, req, this, obs))

                        }
                        catch(ex: Exception) {

                            Logger.log(network.TAG + ":encode", ex, true)

                            val response = ResponseModel<AccountGetInfo.Response> (
                                id = req.id,
                                version = req.version,
                                method = req.method,
                                result = null,
                                error = EndpointError.requestEncodeError
                            )

                            response.result?.let { result ->
                                core.database.run(
                                    SaveAccountInfoAction(obs, this, result)
                                )
                            }

                            // An encode failure is logged and resumes with null rather than
                            // throwing.
                            response.error?.let {
                                Logger.log("getAccountByUsername", it, false)
                                obs.resume(null)
                            }
                        }
                    }
                    NetworkController.RequestType.SOCKET -> {
                        try {

                            val requestModel = RequestModel(
                                id = req.id,
                                version = req.version,
                                method = req.method,
                                params = req.params
                            )

                            var encodedModel: String? = null

                            val type = AccountGetByUsernameRequestTypeToken().type
                            val adapter = core.json.adapter<RequestModel<*>>(type)
                            encodedModel = adapter.toJson(requestModel)

                            val timer = Timer()
                            // AccountGetByUsernameTimeoutTask runs after 1000 * timeOut ms and
                            // receives the timer, the network controller, this controller and the
                            // continuation.
                            timer.schedule(
                                AccountGetByUsernameTimeoutTask(
                                    req,
                                    timer,
                                    network,
                                    this,
                                    obs
                                ), 1000 * timeOut
                            )

                            //add request data to callers dictionary
                            val request = NetworkController.WebSocketRequest(
                                req.id,
                                    ByteString.of(*encodedModel.toByteArray(Charsets.UTF_8)),
                                false,
                                timer,
                                AccountGetByUsernameDecodeHandler(req, network, this, obs)
                            )

                            // Stored under req.id before the state check. It is sent only when
                            // CONNECTED or SYNCED; otherwise it stays with sent false.
                            network.requests[req.id] = request
                            if (network.currentState == NetworkController.ConnectionState.SYNCED || network.currentState == NetworkController.ConnectionState.CONNECTED) {

                                network.socket.sendRequest(request.byteString)
                                request.sent = true
                                network.requests[req.id] = request
                                Logger.log(
                                    network.TAG,
                                    "sendRequest: $encodedModel",
                                    false,
                                    Logger.LogType.Debug
                                )
                            } else {
                                network.requests[req.id] = request
                            }
                        }
                        catch(ex: Exception) {
                            Logger.log(network.TAG, ex.message ?: ex.toString(), req.method, true)

                            val response = ResponseModel<AccountGetInfo.Response> (
                                id = req.id,
                                version = req.version,
                                method = req.method,
                                result = null,
                                error = EndpointError.requestEncodeError
                            )

                            response.result?.let { result ->
                                core.database.run(
                                    SaveAccountInfoAction(obs, this, result)
                                )
                            }

                            response.error?.let {
                                Logger.log("getAccountByUsername", it, false)
                                obs.resume(null)
                            }
                        }
                    }
                    else -> {}
                }

            }
            else
                obs.resume(account.element)
        }
    }

    /** Sends a new username, first name, last name and avatar to the server for the current account.
     * A null field is left unchanged.
     *
     * @param username The new username
     * @param firstName The new firstName
     * @param lastName The new lastName
     * @param avatar The new avatar
     *
     * @return A [SetProfile.Response] observable once the transaction has completed on the server.
     */
    fun requestSetProfile(username: String?, firstName: String?, lastName: String?, avatar: String?): Observable<SetProfile.Response> {

        // Runs only when a current account exists. Its id is passed, together with this
        // controller, to the HTTP callback, the timeout task and the reply handler.
        val observable = Observable.create<SetProfile.Response>  { emitter ->

            val accountID = NCPCore.getInstance().currentAccount?.accountId
            accountID?.let {

                val params = SetProfile.Params(username, firstName, lastName, avatar)
                val req = SetProfile(params = params)
                val network = NCPCore.getInstance().network
                // this request always goes over the socket and times out after 30 seconds
                val requestType = NetworkController.RequestType.SOCKET
                val timeOut = 30L
                when (requestType) {
                    NetworkController.RequestType.HTTP,
                    NetworkController.RequestType.HTTP_AUTH,
                    NetworkController.RequestType.HTTP_DEFAULT -> {
                        try {

                            req.id = UUID.randomUUID().toString()

                            val requestModel = RequestModel(
                                id = req.id,
                                version = req.version,
                                method = req.method,
                                params = req.params
                            )

                            var encodedModel: String? = null
                            val type = SetProfileRequestTypeToken().type
                            val adapter = core.json.adapter<RequestModel<*>>(type)
                            encodedModel = adapter.toJson(requestModel)

                            Logger.log(network.TAG, "request: $encodedModel", false)

                            val headers = if (requestType == NetworkController.RequestType.HTTP_DEFAULT)
                                network.defaultConfig.getHeaders(false, true)
                            else
                                network.accountConfig.getHeaders(
                                    requestType == NetworkController.RequestType.HTTP_AUTH,
                                    true,
                                    network.defaultConfig.apiKey)

                            val url =
                                if (requestType == NetworkController.RequestType.HTTP_DEFAULT)
                                    network.defaultConfig.httpUrl
                                else
                                    network.accountConfig.httpUrl

                            val call = network.apiClient.newCall(
                                Request.Builder()
                                    .headers(
                                        headers
                                    )
                                    .post(
                                        RequestBody.create(
                                            "UTF-8".toMediaTypeOrNull(),
                                            encodedModel
                                        )
                                    )
                                    .url(
                                        url
                                    )
                                    .build()
                            )
                            // SetProfileCallback receives the account id and this controller as
                            // well as the emitter.
                            call.enqueue(SetProfileCallback(network, req, emitter, accountID, this))
                        }
                        catch (ex: Exception) {
                            Logger.log(network.TAG + ":encode", ex, true)

                            val responseModel = ResponseModel<SetProfile.Response> (
                                id = req.id,
                                version = req.version,
                                method = req.method,
                                result = null,
                                error = EndpointError.requestEncodeError
                            )

                            // On a result, the returned first name, last name, username and avatar
                            // are merged as a partial profile through accountUpdates before
                            // emitting. Other stored fields stay as they are.
                            responseModel.result?.let { result ->

                                accountUpdates(

                                    arrayOf(PublicProfile().apply {
                                        this.accountID = accountID
                                        this.firstName = result.profile.firstname
                                        this.lastName = result.profile.lastname
                                        this.username = result.profile.username
                                        this.avatar = result.profile.avatar
                                    }
                                ))

                                emitter.onNext(result)
                                emitter.onComplete()
                            }

                            responseModel.error?.let {
                                emitter.tryOnError(it)
                            }
                        }
                    }
                    NetworkController.RequestType.SOCKET -> {
                        try {

                            val requestModel = RequestModel(
                                id = req.id,
                                version = req.version,
                                method = req.method,
                                params = req.params
                            )

                            var encodedModel: String? = null

                            val type = SetProfileRequestTypeToken().type
                            val adapter = core.json.adapter<RequestModel<*>>(type)
                            encodedModel = adapter.toJson(requestModel)

                            // SetProfileTimeoutTask runs after 1000 * timeOut ms and receives the
                            // same account id and controller as the reply handler.
                            val timer = Timer()
                            timer.schedule(
                                SetProfileTimeoutTask(
                                    req,
                                    timer,
                                    network,
                                    emitter,
                                    accountID,
                                    this
                                ), 1000 * timeOut
                            )

                            //add request data to callers dictionary
                            val request = NetworkController.WebSocketRequest(
                                req.id,
                                ByteString.of(*encodedModel.toByteArray(Charsets.UTF_8)),
                                false,
                                timer,
                                SetProfileResponseHandler(req, network, emitter, accountID,this)
                            )

                            // Stored before the state check, and sent only when CONNECTED or
                            // SYNCED.
                            network.requests[req.id] = request

                            if (network.currentState == NetworkController.ConnectionState.SYNCED || network.currentState == NetworkController.ConnectionState.CONNECTED) {
                                network.socket.sendRequest(request.byteString)
                                request.sent = true
                                network.requests[req.id] = request
                                Logger.log(
                                    network.TAG,
                                    "sendRequest: $encodedModel",
                                    false,
                                    Logger.LogType.Debug
                                )
                            } else {
                                network.requests[req.id] = request
                            }
                        }
                        catch(ex: Exception) {
                            Logger.log(network.TAG, ex.message ?: ex.toString(), req.method, true)

                            val responseModel = ResponseModel<SetProfile.Response> (
                                id = req.id,
                                version = req.version,
                                method = req.method,
                                result = null,
                                error = EndpointError.requestEncodeError
                            )

                            responseModel.result?.let { result ->

                                accountUpdates(

                                    arrayOf(PublicProfile().apply {
                                        this.accountID = accountID
                                        this.firstName = result.profile.firstname
                                        this.lastName = result.profile.lastname
                                        this.username = result.profile.username
                                        this.avatar = result.profile.avatar
                                    }
                                    ))

                                emitter.onNext(result)
                                emitter.onComplete()
                            }

                            responseModel.error?.let {
                                emitter.tryOnError(it)
                            }
                        }
                    }
                    else -> {}
                }

            }
        }
        // Subscription runs on io, and results are observed on the Android main thread.
        return observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    // region ${ :SetEmail }

    fun requestSetEmail(
        referenceId: String,
        email: String,
        type: String
    ): Observable<SetEmail.Response> {
        // On success the own profile is refetched in the background before the response is
        // emitted, so the stored profile is refreshed from the server. The Observable does not
        // wait for that refetch.
        return Observable.create<SetEmail.Response> { emitter ->
            val params =
                SetEmail.Params(referenceId, email, type)
            val req = SetEmail(params)

            NCPCore.getInstance().network.request(
                req,
                type = NetworkController.RequestType.SOCKET,
                timeOut = 30L
            ) { res: ResponseModel<SetEmail.Response> ->
                res.result?.also { result ->
                    requestGetProfile(null)
                    emitter.onNext(result)
                    emitter.onComplete()
                }
                res.error?.also { error -> emitter.tryOnError(error) }
            }
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    // endregion

    // region ${ :SetPhone }

    fun requestSetPhone(
        referenceId: String,
        phone: String,
        type: String
    ): Observable<SetPhone.Response> {
        // Same shape as requestSetEmail. A success refetches the own profile in the background and
        // then emits.
        return Observable.create<SetPhone.Response> { emitter ->
            val params =
                SetPhone.Params(referenceId, phone, type)
            val req = SetPhone(params)

            NCPCore.getInstance().network.request(
                req,
                type = NetworkController.RequestType.SOCKET,
                timeOut = 30L
            ) { res: ResponseModel<SetPhone.Response> ->
                res.result?.also { result ->
                    requestGetProfile(null)
                    emitter.onNext(result)
                    emitter.onComplete()
                }
                res.error?.also { error -> emitter.tryOnError(error) }
            }
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    // endregion

    fun requestGetSettings()
    {
        // Fire-and-forget: the new scope is not kept, and the outcome is visible only through
        // notifyUserSettings, which stores the settings and updates the network config. Failures
        // are only logged.
        CoroutineScope(Dispatchers.IO).launch {
            val network = NCPCore.instance.network
            val req = GetSettings(GetSettings.Params())
            // Requests go over the socket; the timeout is in seconds
            val requestType = RequestType.SOCKET
            val timeOut: Long = 30
            // BEGIN NETWORK REQUEST
            when (requestType) {
                RequestType.HTTP, RequestType.HTTP_AUTH, RequestType.HTTP_DEFAULT -> {
                    try {
                        // BUILD REQUEST
                        req.id = UUID.randomUUID().toString()
                        val requestModel = RequestModel<GetSettings.Params>(
                            req.id,
                            req.version,
                            req.method,
                            req.params
                        )
                        // GENERATE JSON
                        val type = object :
                            TypeToken<RequestModel<GetSettings.Params>>() {}.type
                        // Gson's TypeToken only captures the generic Type here. The adapter comes
                        // from the core's Moshi instance, which accepts any
                        // java.lang.reflect.Type.
                        val adapter: JsonAdapter<RequestModel<GetSettings.Params>> =
                            network.core.json.adapter(type)
                        val encoder = adapter.toJson(requestModel)
                        Logger.log(network.TAG, "request: $encoder", false)
                        // BUILD REQUEST BODY
                        val requestBody = RequestBody.create(
                            "UTF-8".toMediaTypeOrNull(),
                            encoder
                        )
                        // CREATE REQUEST
                        val (headers, url) = when (requestType) {
                            RequestType.HTTP_DEFAULT -> {
                                Pair(
                                    network.defaultConfig.getHeaders(false, true),
                                    network.defaultConfig.httpUrl
                                )
                            }
                            else -> {
                                if (requestType == RequestType.HTTP_AUTH) {
                                    Pair(
                                        network.accountConfig.getHeaders(
                                            true,
                                            true,
                                            defaultApiKey = network.defaultConfig.apiKey
                                        ),
                                        network.accountConfig.httpUrl
                                    )
                                    // NORMAL CALL
                                } else {
                                    Pair(
                                        network.accountConfig.getHeaders(
                                            false,
                                            true,
                                            defaultApiKey = network.defaultConfig.apiKey
                                        ),
                                        network.accountConfig.httpUrl
                                    )
                                }
                            }
                        }
                        val request = Request.Builder().headers(headers)
                            .post(requestBody).url(url).build()
                        // REQUEST WITH NEW CALL
                        network.apiClient.newCall(request).enqueue(object : Callback {
                            override fun onResponse(call: Call, response: Response) {
                                try {
                                    // Time Out
                                    if (network.requests.containsKey(req.id)) {
                                        network.requests.remove(req.id)
                                    }
                                    // BEGIN TYPE BODY
                                    val responseBody = response.body
                                    if (responseBody != null) {
                                        val type = object :
                                            TypeToken<ResponseModel<GetSettings.Response>>() {}.type
                                        val adapter =
                                            network.core.json.adapter<ResponseModel<GetSettings.Response>>(
                                                type
                                            )
                                        val responseModel = adapter.fromJson(responseBody.source())
                                        if (responseModel != null) {
                                            responseModel.error?.let {
                                                Logger.log(
                                                    req.method,
                                                    "PROCESSING REQUEST. ERROR HANDLED"
                                                )
                                            }
                                            responseModel.result?.let {
                                                // A successful response is repackaged as the params
                                                // a settings push carries.
                                                notifyUserSettings(
                                                    SyncSettingsNotify.Params(
                                                        it.id,
                                                        it.voip,
                                                        it.network,
                                                        it.user,
                                                        it.app
                                                    )
                                                )
                                                Logger.log(req.method, "510022")
                                            }
                                        } else {
                                            Logger.log(req.method, "510004")
                                        }
                                    } else {
                                        Logger.log(req.method, "510003")
                                    }
                                } catch (e: Exception) {
                                    Logger.log(req.method, e, true)
                                }
                            }

                            override fun onFailure(call: Call, e: IOException) {
                                try {
                                    // TIMED OUT
                                    if (network.requests.containsKey(req.id)) {
                                        network.requests.remove(req.id)
                                    }
                                    // THROW ERROR FOR CALLBACK, AND CLOSE
                                    Logger.log(req.method, e, false)
                                } catch (e: Exception) {
                                    Logger.log(req.method, e, true)
                                }
                            }
                        })
                    } catch (e: Exception) {
                        Logger.log("${network.TAG}:encode", e, true)
                        // NOTIFY ERROR / TIMEOUT
                        val resultModel = ResponseModel<GetSettings.Response>(
                            req.method,
                            req.id,
                            req.version,
                            null,
                            EndpointError.requestEncodeError
                        )
                        resultModel.result?.let {
                            notifyUserSettings(
                                SyncSettingsNotify.Params(
                                    it.id,
                                    it.voip,
                                    it.network,
                                    it.user,
                                    it.app
                                )
                            )
                        }
                        resultModel.error?.let {
                            Logger.log("requestGetSettings", it)
                        }
                    }
                }
                RequestType.SOCKET -> {
                    try {
                        // BUILD REQUEST
                        val requestModel = RequestModel<GetSettings.Params>(
                            req.id,
                            req.version,
                            req.method,
                            req.params
                        )
                        // GENERATE JSON
                        val type = object :
                            TypeToken<RequestModel<GetSettings.Params>>() {}.type
                        val adapter: JsonAdapter<RequestModel<GetSettings.Params>> =
                            network.core.json.adapter(type)
                        val result = adapter.toJson(requestModel)
                        //GENERATE TIMEOUT
                        val timer = Timer()
                        // The timeout acts only while the entry is still in network.requests, so
                        // once the reply handler has removed it the timeout does nothing. The
                        // timeout model has no result, so this path only logs; the return inside
                        // let leaves run.
                        timer.schedule(object : TimerTask() {
                            override fun run() {
                                try {
                                    if (network.requests.containsKey(req.id)) {
                                        network.requests.remove(req.id)
                                        // NOTIFY ERROR / TIMEOUT
                                        val resultModel =
                                            ResponseModel<GetSettings.Response>(
                                                req.method,
                                                req.id,
                                                req.version,
                                                null,
                                                EndpointError.requestTimeOut
                                            )
                                        resultModel.result?.let {
                                            notifyUserSettings(
                                                SyncSettingsNotify.Params(
                                                    it.id,
                                                    it.voip,
                                                    it.network,
                                                    it.user,
                                                    it.app
                                                )
                                            )
                                        }
                                        resultModel.error?.let {
                                            Logger.log("requestGetSettings", it)
                                            return
                                        }
                                    }
                                } catch (e: Exception) {
                                    Logger.log(
                                        network.TAG,
                                        e.message ?: "SOME ERROR OCCURRED",
                                        req.method,
                                        true
                                    )
                                }
                            }
                        }, timeOut * 1000)
                        // MAKE REQUEST
                        val byteString = ByteString.of(*result.toByteArray(Charsets.UTF_8))
                        // ADD REQUEST TO QUEUE
                        val currentRequest = WebSocketRequest(
                            req.id,
                            byteString,
                            false,
                            timer
                        ) { response ->
                            if (network.requests.containsKey(req.id)) {
                                // Removing the entry first also makes a later timeout a no-op,
                                // because of the timeout task's containsKey check.
                                network.requests.remove(req.id)
                            }
                            // NOTIFY SUCCESS
                            val responseType = object :
                                TypeToken<ResponseModel<GetSettings.Response>>() {}.type
                            val responseModel =
                                network.core.json.adapter<ResponseModel<GetSettings.Response>>(
                                    responseType
                                ).fromJson(response)
                            // A reply that decodes to null is skipped by both the result line and
                            // the error line.
                            responseModel?.result?.let {
                                notifyUserSettings(
                                    SyncSettingsNotify.Params(
                                        it.id,
                                        it.voip,
                                        it.network,
                                        it.user,
                                        it.app
                                    )
                                )
                            }
                            responseModel?.error?.let {
                                Logger.log("requestGetSettings", it)
                            }
                        }
                        // Stored before the state check, and sent immediately only when CONNECTED
                        // or SYNCED.
                        network.requests[req.id] = currentRequest
                        // CHECK STATE
                        if (network.currentState == ConnectionState.SYNCED || network.currentState == ConnectionState.CONNECTED) {
                            // MAKE SOCKET REQUEST : SEND REQUEST AND UPDATE PENDING
                            network.socket.sendRequest(currentRequest.byteString)
                            currentRequest.sent = true
                            network.requests[req.id] = currentRequest
                            Logger.log(network.TAG, "sendRequest: $result", false, Logger.LogType.Debug)
                        } else {
                            network.requests[req.id] = currentRequest
                        }
                    } catch (e: Exception) {
                        Logger.log(
                            network.TAG,
                            e.message ?: e.toString(),
                            req.method,
                            true
                        )
                        // Encode failures are logged, like every other failure of this request.
                        val resultModel = ResponseModel<GetSettings.Response>(
                            req.method,
                            req.id,
                            req.version,
                            null,
                            EndpointError.requestEncodeError
                        )
                        resultModel.result?.let {
                            notifyUserSettings(
                                SyncSettingsNotify.Params(
                                    it.id,
                                    it.voip,
                                    it.network,
                                    it.user,
                                    it.app
                                )
                            )
                        }
                        resultModel.error?.let {
                            Logger.log("requestGetSettings", it)
                        }
                    }
                }
                else -> {}
            }
        }
    }
    /**
     * Runs only with a current account, whose id tags the partial profile saved on success. A
     * successful reply merges only the returned presence through accountUpdates, then emits and
     * completes. Errors and timeouts fail the stream through tryOnError.
     */
    fun requestSetPresence(state: String?, status: String?, emoji: String?, activity: String?): Observable<SetPresence.Response>
    {
        return Observable.create<SetPresence.Response> { emitter ->
            NCPCore.instance.currentAccount?.accountId?.let { accountId ->
                // BUILD METHOD AND REQUEST
                val params = SetPresence.Params(state = state, status = status, emoji = emoji, activity = activity)
                val req = SetPresence(params)
                val network = NCPCore.instance.network
                // Requests go over the socket; the timeout is in seconds
                val requestType = RequestType.SOCKET
                val timeOut: Long = 30
                // BEGIN NETWORK REQUEST
                when (requestType) {
                    RequestType.HTTP, RequestType.HTTP_AUTH, RequestType.HTTP_DEFAULT -> {
                        try {
                            // BUILD REQUEST
                            req.id = UUID.randomUUID().toString()
                            val requestModel = RequestModel<SetPresence.Params>(
                                req.id,
                                req.version,
                                req.method,
                                req.params
                            )
                            // GENERATE JSON
                            val type = object :
                                TypeToken<RequestModel<SetPresence.Params>>() {}.type
                            val adapter: JsonAdapter<RequestModel<SetPresence.Params>> =
                                network.core.json.adapter(type)
                            val encoder = adapter.toJson(requestModel)
                            Logger.log(network.TAG, "request: $encoder", false)
                            // BUILD REQUEST BODY
                            val requestBody = RequestBody.create(
                                "UTF-8".toMediaTypeOrNull(),
                                encoder
                            )
                            // CREATE REQUEST
                            val (headers, url) = when (requestType) {
                                RequestType.HTTP_DEFAULT -> {
                                    Pair(
                                        network.defaultConfig.getHeaders(false, true),
                                        network.defaultConfig.httpUrl
                                    )
                                }
                                else -> {
                                    if (requestType == RequestType.HTTP_AUTH) {
                                        Pair(
                                            network.accountConfig.getHeaders(
                                                true,
                                                true,
                                                defaultApiKey = network.defaultConfig.apiKey
                                            ),
                                            network.accountConfig.httpUrl
                                        )
                                        // NORMAL CALL
                                    } else {
                                        Pair(
                                            network.accountConfig.getHeaders(
                                                false,
                                                true,
                                                defaultApiKey = network.defaultConfig.apiKey
                                            ),
                                            network.accountConfig.httpUrl
                                        )
                                    }
                                }
                            }
                            val request = Request.Builder().headers(headers)
                                .post(requestBody).url(url).build()
                            // REQUEST WITH NEW CALL
                            network.apiClient.newCall(request).enqueue(object : Callback {
                                override fun onResponse(call: Call, response: Response) {
                                    try {
                                        // Time Out
                                        if (network.requests.containsKey(req.id)) {
                                            network.requests.remove(req.id)
                                        }
                                        // BEGIN TYPE BODY
                                        val responseBody = response.body
                                        if (responseBody != null) {
                                            val type = object :
                                                TypeToken<ResponseModel<SetPresence.Response>>() {}.type
                                            val adapter =
                                                network.core.json.adapter<ResponseModel<SetPresence.Response>>(
                                                    type
                                                )
                                            val responseModel =
                                                adapter.fromJson(responseBody.source())
                                            // The error is handled before the result, so an error
                                            // reply ends the stream through tryOnError before the
                                            // result line is reached.
                                            if (responseModel != null) {
                                                responseModel.error?.let {
                                                    Logger.log(
                                                        req.method,
                                                        "PROCESSING REQUEST. ERROR HANDLED"
                                                    )
                                                    emitter.tryOnError(it)
                                                }
                                                responseModel.result?.let {
                                                    // Only presence is set, so saveProfiles keeps every
                                                    // other stored field of the account.
                                                    val update = PublicProfile().apply {
                                                        accountID = accountId
                                                        presence = it.presence
                                                    }
                                                    accountUpdates(arrayOf(update))
                                                    emitter.onNext(it)
                                                    emitter.onComplete()
                                                    Logger.log(req.method, "510022")
                                                }
                                            } else {
                                                // A body that decodes to null and a missing body
                                                // each fail the stream with a plain Exception.
                                                Logger.log(req.method, "510004")
                                                emitter.tryOnError(Exception("Failed To Parse Response Body"))
                                            }
                                        } else {
                                            Logger.log(req.method, "510003")
                                            emitter.tryOnError(Exception("Failed To Access Response Body"))
                                        }
                                    } catch (e: Exception) {
                                        Logger.log(req.method, e, true)
                                        emitter.tryOnError(e)
                                    }
                                }

                                override fun onFailure(call: Call, e: IOException) {
                                    try {
                                        // TIMED OUT
                                        if (network.requests.containsKey(req.id)) {
                                            network.requests.remove(req.id)
                                        }
                                        // THROW ERROR FOR CALLBACK, AND CLOSE
                                        Logger.log(req.method, e, false)
                                        // Transport failures remove any pending entry for this id
                                        // and fail the stream with the IOException.
                                        emitter.tryOnError(e)
                                    } catch (e: Exception) {
                                        Logger.log(req.method, e, true)
                                    }
                                }
                            })
                        } catch (e: Exception) {
                            Logger.log("${network.TAG}:encode", e, true)
                            // NOTIFY ERROR / TIMEOUT
                            val resultModel = ResponseModel<SetPresence.Response>(
                                req.method,
                                req.id,
                                req.version,
                                null,
                                EndpointError.requestEncodeError
                            )
                            resultModel.result?.let {
                                val update = PublicProfile().apply {
                                    accountID = accountId
                                    presence = it.presence
                                }
                                accountUpdates(arrayOf(update))
                                emitter.onNext(it)
                                emitter.onComplete()
                            }
                            resultModel.error?.let {
                                emitter.tryOnError(it)
                            }
                        }
                    }
                    RequestType.SOCKET -> {
                        try {
                            // BUILD REQUEST
                            val requestModel = RequestModel<SetPresence.Params>(
                                req.id,
                                req.version,
                                req.method,
                                req.params
                            )
                            // GENERATE JSON
                            val type = object :
                                TypeToken<RequestModel<SetPresence.Params>>() {}.type
                            val adapter: JsonAdapter<RequestModel<SetPresence.Params>> =
                                network.core.json.adapter(type)
                            val result = adapter.toJson(requestModel)
                            //GENERATE TIMEOUT
                            val timer = Timer()
                            // Same timeout pattern as requestGetSettings, except that the error
                            // reaches the subscriber. If the entry is still pending after timeOut
                            // * 1000 ms, it is removed and the stream fails with the timeout
                            // error.
                            timer.schedule(object : TimerTask() {
                                override fun run() {
                                    try {
                                        if (network.requests.containsKey(req.id)) {
                                            network.requests.remove(req.id)
                                            // NOTIFY ERROR / TIMEOUT
                                            val resultModel =
                                                ResponseModel<SetPresence.Response>(
                                                    req.method,
                                                    req.id,
                                                    req.version,
                                                    null,
                                                    EndpointError.requestTimeOut
                                                )
                                            resultModel.result?.let {
                                                val update = PublicProfile().apply {
                                                    accountID = accountId
                                                    presence = it.presence
                                                }
                                                accountUpdates(arrayOf(update))
                                                emitter.onNext(it)
                                                emitter.onComplete()
                                            }
                                            resultModel.error?.let {
                                                emitter.tryOnError(it)
                                            }
                                        }
                                    } catch (e: Exception) {
                                        Logger.log(
                                            network.TAG,
                                            e.message ?: "SOME ERROR OCCURRED",
                                            req.method,
                                            true
                                        )
                                    }
                                }
                            }, timeOut * 1000)
                            // MAKE REQUEST
                            val byteString = ByteString.of(*result.toByteArray(Charsets.UTF_8))
                            // ADD REQUEST TO QUEUE
                            val currentRequest = WebSocketRequest(
                                req.id,
                                byteString,
                                false,
                                timer
                            ) { response ->
                                if (network.requests.containsKey(req.id)) {
                                    // Removing the entry first keeps the timeout task from also
                                    // failing the stream after this reply.
                                    network.requests.remove(req.id)
                                }
                                // NOTIFY SUCCESS
                                val responseType = object :
                                    TypeToken<ResponseModel<SetPresence.Response>>() {}.type
                                val responseModel =
                                    network.core.json.adapter<ResponseModel<SetPresence.Response>>(
                                        responseType
                                    ).fromJson(response)
                                responseModel?.result?.let {
                                    val update = PublicProfile().apply {
                                        accountID = accountId
                                        presence = it.presence
                                    }
                                    accountUpdates(arrayOf(update))
                                    emitter.onNext(it)
                                    emitter.onComplete()
                                }
                                responseModel?.error?.let {
                                    emitter.tryOnError(it)
                                }
                            }
                            // Stored before the state check, and sent immediately only when
                            // CONNECTED or SYNCED.
                            network.requests[req.id] = currentRequest
                            // CHECK STATE
                            if (network.currentState == ConnectionState.SYNCED || network.currentState == ConnectionState.CONNECTED) {
                                // MAKE SOCKET REQUEST : SEND REQUEST AND UPDATE PENDING
                                network.socket.sendRequest(currentRequest.byteString)
                                currentRequest.sent = true
                                network.requests[req.id] = currentRequest
                                Logger.log(network.TAG, "sendRequest: $result", false, Logger.LogType.Debug)
                            } else {
                                network.requests[req.id] = currentRequest
                            }
                        } catch (e: Exception) {
                            Logger.log(
                                network.TAG,
                                e.message ?: e.toString(),
                                req.method,
                                true
                            )
                            val resultModel = ResponseModel<SetPresence.Response>(
                                req.method,
                                req.id,
                                req.version,
                                null,
                                EndpointError.requestEncodeError
                            )
                            resultModel.result?.let {
                                val update = PublicProfile().apply {
                                    accountID = accountId
                                    presence = it.presence
                                }
                                accountUpdates(arrayOf(update))
                                emitter.onNext(it)
                                emitter.onComplete()
                            }
                            resultModel.error?.let {
                                emitter.tryOnError(it)
                            }
                        }
                    }
                    else -> {}
                }
            }
        }.subscribeOn(Schedulers.io())
           .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Sends DeleteAccount with the reference id over the socket. DeleteAccountDecoder handles the
     * reply and DeleteAccountTimeoutTask the timeout, and both receive the emitter. Nothing in
     * this method changes local data; logout happens in notifyAccountDelete when the matching push
     * arrives.
     */
    fun requestDeleteAccount(referenceId: String): Observable<DeleteAccount.Response> {
        val obs = Observable.create<DeleteAccount.Response> {
            val endpoint = DeleteAccount(
                DeleteAccount.Params(
                    referenceId
                )
            )
            val core = NCPCore.getInstance()
            var timeOut: Long = 30
            val requestType = NetworkController.RequestType.SOCKET
            // resp is typed ResponseModel<*>, so the result is cast back to DeleteAccount.Response
            // before it is emitted.
            var resp: ResponseModel<*>
            when (requestType) {
                NetworkController.RequestType.HTTP, NetworkController.RequestType.HTTP_AUTH, NetworkController.RequestType.HTTP_DEFAULT -> {
                    try {
                        endpoint.id = UUID.randomUUID().toString()
                        // Moshi's Types.newParameterizedType builds
                        // RequestModel<DeleteAccount.Params>, so the adapter serializes the params
                        // with their real type.
                        val reqType: Type = Types.newParameterizedType(
                            RequestModel::class.java,
                            DeleteAccount.Params::class.java
                        )
                        val adapter: JsonAdapter<RequestModel<DeleteAccount.Params>> =
                            core.network.core.json.adapter(reqType)
                        val json = adapter.toJson(
                            RequestModel(
                                endpoint.id, endpoint.version,
                                endpoint.method, endpoint.params
                            )
                        )
                        Logger.log(
                            core.network.TAG,
                            "request: $json",
                            false
                        )
                        val headers: Headers
                        val url: String
                        if (NetworkController.RequestType.HTTP_DEFAULT == requestType) {
                            headers = core.network.defaultConfig.getHeaders(
                                false,
                                true
                            )
                            url = core.network.defaultConfig.httpUrl
                        } else {
                            headers = core.network.accountConfig.getHeaders(
                                NetworkController.RequestType.HTTP_AUTH == requestType,
                                true,
                                core.network.defaultConfig.apiKey
                            )
                            url = core.network.accountConfig.httpUrl
                        }
                        val reqBody = RequestBody.create(
                            "UTF-8".toMediaTypeOrNull(),
                            json
                        )
                        val call =
                            core.network.apiClient.newCall(
                                Request.Builder().headers(
                                    headers
                                ).post(reqBody).url(url).build()
                            )
                        // DeleteAccountCallback receives the network controller, the endpoint and
                        // the emitter, and finishes the stream when the HTTP call returns.
                        call.enqueue(
                            DeleteAccountCallback(
                                core.network,
                                endpoint,
                                it
                            )
                        )
                    } catch (e: Exception) {
                        Logger.log(
                            core.network.TAG + ":encode",
                            e,
                            true
                        )
                        resp = ResponseModel<DeleteAccount.Response>(
                            endpoint.method,
                            endpoint.id,
                            endpoint.version,
                            null,
                            EndpointError.requestEncodeError
                        )
                        if (resp.result != null) {
                            it.onNext(resp.result as DeleteAccount.Response)
                            it.onComplete()
                        }
                        resp.error?.let { err -> it.tryOnError(err) }
                    }
                }
                NetworkController.RequestType.SOCKET -> {
                    try {
                        val reqType: Type = Types.newParameterizedType(
                            RequestModel::class.java,
                            DeleteAccount.Params::class.java
                        )
                        val adapter: JsonAdapter<RequestModel<DeleteAccount.Params>> =
                            core.network.core.json.adapter(reqType)
                        val json = adapter.toJson(
                            RequestModel(
                                endpoint.id, endpoint.version,
                                endpoint.method, endpoint.params
                            )
                        )
                        val timer = Timer()
                        timer.schedule(
                            DeleteAccountTimeoutTask(
                                endpoint,
                                timer,
                                core.network,
                                it
                            ), (1000 * timeOut)
                        )
                        val socketRequest = NetworkController.WebSocketRequest(
                            endpoint.id,
                            ByteString.of(
                                *json.toByteArray()
                            ),
                            false,
                            timer, DeleteAccountDecoder(
                                endpoint,
                                core.network, it
                            )
                        )
                        // Stored under the endpoint id before the state check, and sent only when
                        // CONNECTED or SYNCED.
                        core.network.requests[endpoint.id] = socketRequest
                        if (core.network.currentState == NetworkController.ConnectionState.SYNCED || core.network.currentState == NetworkController.ConnectionState.CONNECTED) {
                            core.network.socket.sendRequest(socketRequest.byteString)
                            socketRequest.sent = true
                            core.network.requests[endpoint.id] = socketRequest
                            Logger.log(
                                core.network.TAG,
                                "sendRequest: $json",
                                false,
                                Logger.LogType.Debug
                            )
                        } else core.network.requests[endpoint.id] = socketRequest
                    } catch (e: java.lang.Exception) {
                        Logger.log(
                            core.network.TAG,
                            e.message ?: e.toString(),
                            endpoint.method,
                            true
                        )
                        resp = ResponseModel<DeleteAccount.Response>(
                            endpoint.method,
                            endpoint.id,
                            endpoint.version,
                            null,
                            EndpointError.requestEncodeError
                        )
                        if (resp.result != null) {
                            it.onNext(resp.result as DeleteAccount.Response)
                            it.onComplete()
                        }
                        resp.error?.let { err -> it.tryOnError(err) }
                    }
                }
                else -> {}
            }
        }
        return obs.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * days travels with every handler, together with this controller. A result is recorded locally
     * through notifyUserAutoDelete, with true and days, before it is emitted, as the branches
     * below show.
     */
    fun requestSetAutoDelete(days: Int): Observable<SetAutoDelete.Response> {
        val obs = Observable.create<SetAutoDelete.Response> {
            val endpoint = SetAutoDelete(
                SetAutoDelete.Params(
                    days
                )
            )
            val core = NCPCore.getInstance()
            var timeOut: Long = 30
            val requestType = NetworkController.RequestType.SOCKET
            var resp: ResponseModel<*>
            when (requestType) {
                NetworkController.RequestType.HTTP, NetworkController.RequestType.HTTP_AUTH, NetworkController.RequestType.HTTP_DEFAULT -> {
                    try {
                        endpoint.id = UUID.randomUUID().toString()
                        val reqType: Type = Types.newParameterizedType(
                            RequestModel::class.java,
                            SetAutoDelete.Params::class.java
                        )
                        val adapter: JsonAdapter<RequestModel<SetAutoDelete.Params>> =
                            core.network.core.json.adapter(reqType)
                        val json = adapter.toJson(
                            RequestModel(
                                endpoint.id, endpoint.version,
                                endpoint.method, endpoint.params
                            )
                        )
                        Logger.log(
                            core.network.TAG,
                            "request: $json",
                            false
                        )
                        val headers: Headers
                        val url: String
                        if (NetworkController.RequestType.HTTP_DEFAULT == requestType) {
                            headers = core.network.defaultConfig.getHeaders(
                                false,
                                true
                            )
                            url = core.network.defaultConfig.httpUrl
                        } else {
                            headers = core.network.accountConfig.getHeaders(
                                NetworkController.RequestType.HTTP_AUTH == requestType,
                                true,
                                core.network.defaultConfig.apiKey
                            )
                            url = core.network.accountConfig.httpUrl
                        }
                        val reqBody = RequestBody.create(
                            "UTF-8".toMediaTypeOrNull(),
                            json
                        )
                        val call =
                            core.network.apiClient.newCall(
                                Request.Builder().headers(
                                    headers
                                ).post(reqBody).url(url).build()
                            )
                        // SetAutoDeleteCallback receives this controller and days, so it can
                        // record the setting when the HTTP call succeeds.
                        call.enqueue(
                            SetAutoDeleteCallback(
                                core.network,
                                endpoint, this, days, it
                            )
                        )
                    } catch (e: Exception) {
                        Logger.log(
                            core.network.TAG + ":encode",
                            e,
                            true
                        )
                        resp = ResponseModel<SetAutoDelete.Response>(
                            endpoint.method,
                            endpoint.id,
                            endpoint.version,
                            null,
                            EndpointError.requestEncodeError
                        )
                        if (resp.result != null) {
                            notifyUserAutoDelete(
                                AutoDeleteNotify.Params(
                                    AutoDeleteNotify.UserAutoDelete(
                                        true,
                                        days
                                    )
                                )
                            )
                            it.onNext(resp.result as SetAutoDelete.Response)
                            it.onComplete()
                        }
                        resp.error?.let { err -> it.tryOnError(err) }
                    }
                }
                NetworkController.RequestType.SOCKET -> {
                    try {
                        val reqType: Type = Types.newParameterizedType(
                            RequestModel::class.java,
                            SetAutoDelete.Params::class.java
                        )
                        val adapter: JsonAdapter<RequestModel<SetAutoDelete.Params>> =
                            core.network.core.json.adapter(reqType)
                        val json = adapter.toJson(
                            RequestModel(
                                endpoint.id, endpoint.version,
                                endpoint.method, endpoint.params
                            )
                        )
                        // SetAutoDeleteTimeoutTask runs after 1000 * timeOut ms and receives the
                        // same controller and days as the reply handler.
                        val timer = Timer()
                        timer.schedule(
                            SetAutoDeleteTimeoutTask(
                                endpoint,
                                timer,
                                core.network,
                                this,
                                days, it
                            ), (1000 * timeOut)
                        )
                        val socketRequest = NetworkController.WebSocketRequest(
                            endpoint.id,
                            ByteString.of(
                                *json.toByteArray()
                            ),
                            false,
                            timer, SetAutoDeleteResponseHandler(
                                endpoint,
                                core.network, this, days, it
                            )
                        )
                        // Stored before the state check, and sent only when CONNECTED or SYNCED.
                        core.network.requests[endpoint.id] = socketRequest
                        if (core.network.currentState == NetworkController.ConnectionState.SYNCED || core.network.currentState == NetworkController.ConnectionState.CONNECTED) {
                            core.network.socket.sendRequest(socketRequest.byteString)
                            socketRequest.sent = true
                            core.network.requests[endpoint.id] = socketRequest
                            Logger.log(
                                core.network.TAG,
                                "sendRequest: $json",
                                false,
                                Logger.LogType.Debug
                            )
                        } else core.network.requests[endpoint.id] = socketRequest
                    } catch (e: java.lang.Exception) {
                        Logger.log(
                            core.network.TAG,
                            e.message ?: e.toString(),
                            endpoint.method,
                            true
                        )
                        resp = ResponseModel<SetAutoDelete.Response>(
                            endpoint.method,
                            endpoint.id,
                            endpoint.version,
                            null,
                            EndpointError.requestEncodeError
                        )
                        if (resp.result != null) {
                            notifyUserAutoDelete(
                                AutoDeleteNotify.Params(
                                    AutoDeleteNotify.UserAutoDelete(
                                        true,
                                        days
                                    )
                                )
                            )
                            it.onNext(resp.result as SetAutoDelete.Response)
                            it.onComplete()
                        }
                        resp.error?.let { err -> it.tryOnError(err) }
                    }
                }
                else -> {}
            }
        }
        return obs.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    // region Requests
    fun requestGetPrivacy(): Observable<GetPrivacy.Response> {
        // requestType is fixed to SOCKET below. GetPrivacyResponseHandler therefore receives the
        // reply and GetPrivacyTimeoutTask fires after timeOut * 1000 ms, both with the emitter.
        // The adapter is typed Any, so the Type from the request type token decides how the model
        // is written.
        return Observable.create<GetPrivacy.Response> { it ->
            val network = NCPCore.instance.network
            val params = GetPrivacy.Params()
            val req = GetPrivacy(params)
            val requestType = NetworkController.RequestType.SOCKET
            val timeOut = 30L

            when (requestType) {
                NetworkController.RequestType.HTTP_AUTH, NetworkController.RequestType.HTTP_DEFAULT, NetworkController.RequestType.HTTP -> {
                    try {
                        req.id = UUID.randomUUID().toString()
                        val requestModel = RequestModel(
                            id = req.id,
                            version = req.version,
                            method = req.method,
                            params = req.params
                        )
                        val type = GetPrivacyRequestType().type
                        val encodedRequest = network.core.json.adapter<Any>(type).toJson(requestModel)
                        Logger.log(network.TAG, "request: $encodedRequest", false)

                        val headers: Headers
                        val url: String
                        if (NetworkController.RequestType.HTTP_DEFAULT == requestType) {
                            headers = network.defaultConfig.getHeaders(false, true)
                            url = network.defaultConfig.httpUrl
                        } else {
                            headers = network.accountConfig.getHeaders(
                                requestType == NetworkController.RequestType.HTTP_AUTH,
                                true,
                                network.defaultConfig.apiKey
                            )
                            url = network.accountConfig.httpUrl
                        }
                        val requestBuilder: Request.Builder = Request.Builder().headers(headers).post(
                            RequestBody.create(
                                "UTF-8".toMediaTypeOrNull(),
                                encodedRequest
                            )
                        ).url(url)
                        // The call is asynchronous, and GetPrivacyCallback is left to emit on
                        // the emitter.
                        network.apiClient.newCall(requestBuilder.build())
                            .enqueue(GetPrivacyCallback(network, req, it))
                    } catch (ex: Exception) {
                        Logger.log(network.TAG + ":encode", ex, true)
                        val response: ResponseModel<GetPrivacy.Response> = ResponseModel(
                            method = req.method,
                            id = req.id,
                            version = req.version,
                            error = EndpointError.requestEncodeError
                        )
                        response.result?.run {
                            it.onNext(this)
                            it.onComplete()
                        }
                        response.error?.run {
                            it.tryOnError(this)
                        }
                    }
                }
                NetworkController.RequestType.SOCKET -> {
                    try {
                        val requestModel = RequestModel(
                            id = req.id,
                            version = req.version,
                            method = req.method,
                            params = req.params
                        )
                        // The socket body uses GetPrivacyRequestType2's Type, a different token
                        // from the one the HTTP body uses.
                        val type =
                            GetPrivacyRequestType2().type
                        val encodedRequest: String =
                            network.core.json.adapter<Any>(type).toJson(requestModel)
                        val timer = Timer()
                        timer.schedule(
                            GetPrivacyTimeoutTask(req, timer, network, it),
                            timeOut * 1000L
                        )
                        val wsRequest =
                            NetworkController.WebSocketRequest(
                                req.id,
                                ByteString.of(*encodedRequest.toByteArray()),
                                false,
                                timer,
                                GetPrivacyResponseHandler(req, network, it)
                            )
                        // Stored before the state check, and sent only when CONNECTED or SYNCED.
                        network.requests[req.id] = wsRequest
                        if (network.currentState == NetworkController.ConnectionState.SYNCED || network.currentState == NetworkController.ConnectionState.CONNECTED) {
                            network.socket.sendRequest(wsRequest.byteString)
                            wsRequest.sent = true
                            network.requests[req.id] = wsRequest
                            Logger.log(network.TAG, "sendRequest: $encodedRequest", false, Logger.LogType.Debug)
                        } else {
                            network.requests[req.id] = wsRequest
                        }
                    } catch (ex: Exception) {
                        Logger.log(network.TAG, ex.message ?: ex.toString(), req.method, true)

                        val response: ResponseModel<GetPrivacy.Response> = ResponseModel(
                            method = req.method,
                            id = req.id,
                            version = req.version,
                            result = null,
                            error = EndpointError.requestEncodeError
                        )
                        response.result?.run {
                            it.onNext(this)
                            it.onComplete()
                        }
                        response.error?.run {
                            it.tryOnError(this)
                        }
                    }
                }
                else -> {}
            }
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Mirrors requestGetPrivacy, with the add and remove action arrays as params.
     * SetPrivacyResponseHandler and SetPrivacyTimeoutTask finish the stream. notifySetPrivacy
     * ignores privacy pushes, so nothing in this class stores privacy state.
     */
    fun requestSetPrivacy(add: Array<SetPrivacy.PrivacyAction>?, remove: Array<SetPrivacy.PrivacyAction>?): Observable<SetPrivacy.Response> {
        return Observable.create<SetPrivacy.Response> { it ->
            val params = SetPrivacy.Params(add, remove)
            val req = SetPrivacy(params)
            val network = NCPCore.instance.network
            val requestType = NetworkController.RequestType.SOCKET
            val timeOut = 30L

            when (requestType) {
                NetworkController.RequestType.HTTP_AUTH, NetworkController.RequestType.HTTP_DEFAULT, NetworkController.RequestType.HTTP -> {
                    try {
                        req.id = UUID.randomUUID().toString()
                        val requestModel = RequestModel(
                            id = req.id,
                            version = req.version,
                            method = req.method,
                            params = req.params
                        )
                        val type = SetPrivacyRequestTypeToken().type
                        val encodedRequest = network.core.json.adapter<Any>(type).toJson(requestModel)
                        Logger.log(network.TAG, "request: $encodedRequest", false)

                        val headers: Headers
                        val url: String
                        if (NetworkController.RequestType.HTTP_DEFAULT == requestType) {
                            headers = network.defaultConfig.getHeaders(false, true)
                            url = network.defaultConfig.httpUrl
                        } else {
                            headers = network.accountConfig.getHeaders(
                                requestType == NetworkController.RequestType.HTTP_AUTH,
                                true,
                                network.defaultConfig.apiKey
                            )
                            url = network.accountConfig.httpUrl
                        }
                        val requestBuilder: Request.Builder = Request.Builder().headers(headers).post(
                            RequestBody.create(
                                "UTF-8".toMediaTypeOrNull(),
                                encodedRequest
                            )
                        ).url(url)
                        network.apiClient.newCall(requestBuilder.build())
                            .enqueue(SetPrivacyCallback(network, req, it))
                    } catch (ex: Exception) {
                        Logger.log(network.TAG + ":encode", ex, true)
                        val response: ResponseModel<SetPrivacy.Response> = ResponseModel(
                            method = req.method,
                            id = req.id,
                            version = req.version,
                            error = EndpointError.requestEncodeError
                        )
                        response.result?.run {
                            it.onNext(this)
                            it.onComplete()
                        }
                        response.error?.run {
                            it.tryOnError(this)
                        }
                    }
                }
                NetworkController.RequestType.SOCKET -> {
                    try {
                        val requestModel = RequestModel(
                            id = req.id,
                            version = req.version,
                            method = req.method,
                            params = req.params
                        )
                        val type =
                            SetPrivacyRequestTypeToken2().type
                        val encodedRequest: String =
                            network.core.json.adapter<Any>(type).toJson(requestModel)
                        val timer = Timer()
                        timer.schedule(
                            SetPrivacyTimeoutTask(req, timer, network, it),
                            timeOut * 1000L
                        )
                        val wsRequest =
                            NetworkController.WebSocketRequest(
                                req.id,
                                ByteString.of(*encodedRequest.toByteArray()),
                                false,
                                timer,
                                SetPrivacyResponseHandler(req, network, it)
                            )
                        // Stored before the state check, and sent only when CONNECTED or SYNCED.
                        network.requests[req.id] = wsRequest
                        if (network.currentState == NetworkController.ConnectionState.SYNCED || network.currentState == NetworkController.ConnectionState.CONNECTED) {
                            network.socket.sendRequest(wsRequest.byteString)
                            wsRequest.sent = true
                            network.requests[req.id] = wsRequest
                            Logger.log(network.TAG, "sendRequest: $encodedRequest", false, Logger.LogType.Debug)
                        } else {
                            network.requests[req.id] = wsRequest
                        }
                    } catch (ex: Exception) {
                        Logger.log(network.TAG, ex.message ?: ex.toString(), req.method, true)

                        val response: ResponseModel<SetPrivacy.Response> = ResponseModel(
                            method = req.method,
                            id = req.id,
                            version = req.version,
                            result = null,
                            error = EndpointError.requestEncodeError
                        )
                        response.result?.run {
                            it.onNext(this)
                            it.onComplete()
                        }
                        response.error?.run {
                            it.tryOnError(this)
                        }
                    }
                }
                else -> {}
            }
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }
    // endregion

    suspend fun getMostUsedAccounts(limit: Int = 10): List<AccountObject>? = suspendCancellableCoroutine { obs ->
        core.database.run(MostUsedAccountsLookup(limit, obs))
    }

    /**
     * The package-qualified call is needed because an unqualified updateAccountGetInfo(accountId)
     * would resolve to this member and call itself. Each call launches in a new IO scope that
     * nothing keeps, so callers cannot wait for it or cancel it.
     */
    private fun updateAccountGetInfo(accountId: String) {
        CoroutineScope(Dispatchers.IO).launch {
            nexus.core.controllers.updateAccountGetInfo(accountId)
        }
    }

}
