package nexus.core.controllers

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlinx.coroutines.suspendCancellableCoroutine
import nexus.core.NCPCore
import nexus.core.methods.EndpointError
import nexus.core.methods.RequestModel
import nexus.core.methods.ResponseModel
import nexus.core.methods.account.AccountGetInfo
import nexus.core.methods.account.SetProfile
import nexus.core.methods.publicmethods.PublicProfile
import nexus.core.models.AccountObject
import nexus.core.util.Logger
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okio.ByteString
import java.util.Timer
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlin.text.Charsets
import nexus.core.kit.AnyController
import nexus.core.kit.Account

// Handles account lookups and profile updates, sent over HTTP or the socket,
// with failures reported back to the caller.
class AccountController(core: NCPCore) : AnyController(core) {

    /**
     * Returns the [AccountObject] associated with the provided username. Returns null if the request fails.
     *  @param username The username of the requested account.
     *  @return An [AccountObject] associated with the provided username
     */
    suspend fun getAccountByUsername(username: String): AccountObject? {

        // The caller stays suspended until obs is resumed. A local hit resumes it below, and an
        // encode failure resumes it with null. Otherwise resumption is left to the callback,
        // handler or timeout task that receives obs.
        return suspendCancellableCoroutine { obs ->
            val account = Ref.ObjectRef<AccountObject?>()
            core.database.run {

                // executeAsOneOrNull gives null when no row matches and throws if more than one
                // row matches the username.
                val dbAccount = this.accountsQueries.getAccountByUsername(username).executeAsOneOrNull()
                if (dbAccount != null) {
                    // Icon and background bytes stay null when the row has none. Profiles are
                    // never filled in from the local row.
                    account.element = AccountObject(Account(dbAccount),
                                                    _icon = dbAccount.Icon?.bytes,
                                                    _iconBackground = dbAccount.IconBackground?.bytes,
                                                    profiles = null )
                }
            }

            // Only a local miss reaches the network. A local hit never refreshes from the server.
            if (account.element == null) {
                val params = AccountGetInfo.Params(username, AccountGetInfo.IdentifierType.USERNAME)
                val req = AccountGetInfo( params = params )
                val network = NCPCore.getInstance().network
                // this request always goes over the socket and times out after 30 seconds
                val requestType = NetworkController.RequestType.SOCKET
                // Seconds. The timer gets 1000 * 30 = 30000 ms.
                val timeOut = 30L

                // With requestType fixed above, the SOCKET branch is the one taken.
                when (requestType) {
                    NetworkController.RequestType.HTTP,
                    NetworkController.RequestType.HTTP_AUTH,
                    NetworkController.RequestType.HTTP_DEFAULT -> {
                        try {

                            // The HTTP path gives the request a fresh random id. The socket path
                            // keeps whatever id req was built with.
                            req.id = UUID.randomUUID().toString()

                            val requestModel = RequestModel(
                                id = req.id,
                                jsonrpc = req.version,
                                method = req.method,
                                params = req.params
                            )

                            var encodedModel: String? = null
                            val type = accountByUsernameHttpRequest().type
                            val adapter = core.json.adapter<RequestModel<*>>(type)
                            encodedModel = adapter.toJson(requestModel)

                            Logger.log(network.TAG, "request: $encodedModel", false)

                            // HTTP_DEFAULT uses the default config's headers. The other HTTP types
                            // use the account config, with the auth flag set only for HTTP_AUTH
                            // and the default config's API key passed along.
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
                                            MediaType.parse("UTF-8"),
                                            encodedModel
                                        )
                                    )
                                    .url(
                                        url
                                    )
                                    .build()
                            )
                            // The call runs asynchronously. The callback, not this method, resumes
                            // obs with the outcome.
                            call.enqueue(accountByUsernameHttpCallback(network, req, this, obs))

                        }
                        catch(ex: Exception) {

                            Logger.log(network.TAG + ":encode", ex, true)

                            // result is always null here, so only the error branch below runs.
                            val response = ResponseModel<AccountGetInfo.Response> (
                                id = req.id,
                                jsonrpc = req.version,
                                method = req.method,
                                result = null,
                                error = EndpointError.requestEncodeError
                            )

                            response.result?.let { result ->
                                core.database.run(
                                    accountByUsernameFailure(obs, this, result)
                                )
                            }

                            // requestEncodeError is always set, so an encode failure logs and
                            // resumes the caller with null.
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
                                jsonrpc = req.version,
                                method = req.method,
                                params = req.params
                            )

                            var encodedModel: String? = null

                            val type = accountByUsernameSocketRequest().type
                            val adapter = core.json.adapter<RequestModel<*>>(type)
                            encodedModel = adapter.toJson(requestModel)

                            // The timer is armed before the request is stored or sent. It is also
                            // handed to the WebSocketRequest so it travels with the stored entry.
                            val timer = Timer()
                            timer.schedule(
                                accountByUsernameTimeoutTask(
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
                                accountByUsernameSocketHandler(req, network, this, obs)
                            )

                            // The entry is keyed by req.id and is in the map before any bytes go
                            // out. It is stored whether or not the socket is ready.
                            network.requests[req.id] = request
                            // Sending only happens in SYNCED or CONNECTED. In any other state the
                            // entry stays with sent = false and the 30 s timer keeps running.
                            if (network.currentState == NetworkController.ConnectionState.SYNCED || network.currentState == NetworkController.ConnectionState.CONNECTED) {

                                network.socket.sendRequest(request.byteString)
                                // Marks the stored entry as delivered. Entries still false were
                                // never written to the socket.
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
                            // Covers failures from building and encoding the request through the
                            // socket send.
                            Logger.log(network.TAG, ex.message ?: ex.toString(), req.method, true)

                            // As in the HTTP path, result is null, so the caller is resumed with
                            // null through the error branch.
                            val response = ResponseModel<AccountGetInfo.Response> (
                                id = req.id,
                                jsonrpc = req.version,
                                method = req.method,
                                result = null,
                                error = EndpointError.requestEncodeError
                            )

                            response.result?.let { result ->
                                core.database.run(
                                    accountByUsernameFailure(obs, this, result)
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
     *
     * @param username The new username
     * @param firstName The new firstName
     * @param lastName The new lastName
     * @param avatar The new avatar
     *
     * @return A [SetProfile.Response] observable once the transaction has completed on the server.
     */
    fun requestSetProfile(username: String, firstName: String, lastName: String, avatar: String): Observable<SetProfile.Response> {

        // The body runs once per subscriber, so each subscription sends its own request.
        val observable = Observable.create<SetProfile.Response>  { emitter ->

            val accountID = NCPCore.getInstance().currentAccount?.accountId
            // With no current account, nothing is sent and the observable neither emits, completes
            // nor errors.
            accountID?.let {

                val params = SetProfile.Params(username, firstName, lastName, avatar)
                val req = SetProfile(params = params)
                val network = NCPCore.getInstance().network
                // this request always goes over the socket and times out after 30 seconds
                val requestType = NetworkController.RequestType.SOCKET
                // Seconds, scheduled as 1000 * 30 = 30000 ms.
                val timeOut = 30L
                when (requestType) {
                    NetworkController.RequestType.HTTP,
                    NetworkController.RequestType.HTTP_AUTH,
                    NetworkController.RequestType.HTTP_DEFAULT -> {
                        try {

                            // A fresh random id is set only on the HTTP path.
                            req.id = UUID.randomUUID().toString()

                            val requestModel = RequestModel(
                                id = req.id,
                                jsonrpc = req.version,
                                method = req.method,
                                params = req.params
                            )

                            var encodedModel: String? = null
                            val type = setProfileHttpRequest().type
                            val adapter = core.json.adapter<RequestModel<*>>(type)
                            encodedModel = adapter.toJson(requestModel)

                            Logger.log(network.TAG, "request: $encodedModel", false)

                            // Header and URL choice follow the same rules as in
                            // getAccountByUsername.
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
                                            MediaType.parse("UTF-8"),
                                            encodedModel
                                        )
                                    )
                                    .url(
                                        url
                                    )
                                    .build()
                            )
                            // The emitter and account id go to the callback, which reports the
                            // outcome on the emitter.
                            call.enqueue(setProfileHttpCallback(network, req, emitter, accountID, this))
                        }
                        catch (ex: Exception) {
                            Logger.log(network.TAG + ":encode", ex, true)

                            val responseModel = ResponseModel<SetProfile.Response> (
                                id = req.id,
                                jsonrpc = req.version,
                                method = req.method,
                                result = null,
                                error = EndpointError.requestEncodeError
                            )

                            // result is null in this catch, so no profile update or emission
                            // happens here.
                            responseModel.result?.let { result ->

                                accountUpdates(

                                    arrayOf(PublicProfile().apply {
                                        // The account id comes from the current account, not from
                                        // the response.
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
                                // tryOnError does not throw or reroute the error when the
                                // subscriber has already disposed.
                                emitter.tryOnError(it)
                            }
                        }
                    }
                    NetworkController.RequestType.SOCKET -> {
                        try {

                            val requestModel = RequestModel(
                                id = req.id,
                                jsonrpc = req.version,
                                method = req.method,
                                params = req.params
                            )

                            var encodedModel: String? = null

                            val type = setProfileSocketRequest().type
                            val adapter = core.json.adapter<RequestModel<*>>(type)
                            encodedModel = adapter.toJson(requestModel)

                            // Armed before the request is registered or sent, so the 30 s limit
                            // also covers a request left unsent.
                            val timer = Timer()
                            timer.schedule(
                                setProfileTimeoutTask(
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
                                setProfileSocketHandler(req, network, emitter, accountID,this)
                            )

                            // The entry is keyed by req.id and stored before sending, whether or
                            // not the socket is ready.
                            network.requests[req.id] = request

                            // Only SYNCED or CONNECTED sends now. Otherwise the entry waits with
                            // sent = false.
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
                            // Covers failures from encoding through the socket send.
                            Logger.log(network.TAG, ex.message ?: ex.toString(), req.method, true)

                            // result is null, so only the error is reported to the subscriber.
                            val responseModel = ResponseModel<SetProfile.Response> (
                                id = req.id,
                                jsonrpc = req.version,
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

                            // The subscriber always receives requestEncodeError here.
                            responseModel.error?.let {
                                emitter.tryOnError(it)
                            }
                        }
                    }
                    else -> {}
                }

            }
        }
        // The request is built and sent on the io scheduler. Emissions and errors reach
        // subscribers on the Android main thread.
        return observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

}
