package nexus.core.controllers

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.Timer
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import nexus.core.NCPCore
import nexus.core.kit.AnyController
import nexus.core.methods.EndpointError
import nexus.core.methods.NetworkObject
import nexus.core.methods.RequestModel
import nexus.core.methods.ResponseModel
import nexus.core.methods.account.GetPrivacy
import nexus.core.methods.account.SetPrivacy
import nexus.core.models.AccountObject
import nexus.core.util.Logger
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okio.ByteString

class AccountController : AnyController() {

    // region Requests
    fun requestGetPrivacy(): Observable<GetPrivacy.Response> {
        // The body runs once per subscription, so every subscriber builds, registers and sends its
        // own request.
        return Observable.create<GetPrivacy.Response> { it ->
            val network = NCPCore.instance.network
            val params = GetPrivacy.Params()
            val req = GetPrivacy(params)
            // Only the SOCKET branch below runs while this is fixed to SOCKET.
            val requestType = NetworkController.RequestType.SOCKET
            val timeOut = 30L

            when (requestType) {
                NetworkController.RequestType.HTTP_AUTH, NetworkController.RequestType.HTTP_DEFAULT, NetworkController.RequestType.HTTP -> {
                    try {
                        // Only the HTTP path replaces the id with a fresh UUID. The socket path
                        // keeps whatever id the request already carries.
                        req.id = UUID.randomUUID().toString()
                        val requestModel = RequestModel(
                            id = req.id,
                            version = req.version,
                            method = req.method,
                            params = req.params
                        )
                        val type = object :
                            TypeToken<RequestModel<NetworkObject, GetPrivacy.Response>>() {}.type
                        val encodedRequest = network.core.json.adapter<Any>(type).toJson(requestModel)
                        Logger.log(network.TAG, "request: $encodedRequest", false)

                        val headers: Headers
                        val url: String
                        // HTTP_DEFAULT takes headers and URL from defaultConfig. HTTP and
                        // HTTP_AUTH use accountConfig with the default API key, and only HTTP_AUTH
                        // passes true as the first header flag.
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
                                MediaType.parse("UTF-8"),
                                encodedRequest
                            )
                        ).url(url)
                        // The call is asynchronous, and GetPrivacyHttpCallback is left to emit on
                        // the emitter.
                        network.apiClient.newCall(requestBuilder.build())
                            .enqueue(GetPrivacyHttpCallback(network, req, it))
                    } catch (ex: Exception) {
                        Logger.log(network.TAG + ":encode", ex, true)
                        val response: ResponseModel<GetPrivacy.Response> = ResponseModel(
                            method = req.method,
                            id = req.id,
                            version = req.version,
                            error = EndpointError.requestEncodeError
                        )
                        // The response is built with an error and no result, so only the
                        // tryOnError branch fires. tryOnError does nothing once the subscriber has
                        // disposed.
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
                            object : TypeToken<RequestModel<GetPrivacy.Response, NetworkObject>>() {}.type
                        val encodedRequest: String =
                            network.core.json.adapter<Any>(type).toJson(requestModel)
                        // The timeout is armed before the request is registered or sent, so it
                        // also runs for a request held back while disconnected. 30L * 1000 = 30000
                        // ms.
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
                                GetPrivacySocketCallback(req, network, it)
                            )
                        // The request is stored under req.id before the connection check, so it is
                        // registered whether or not it is sent now.
                        network.requests[req.id] = wsRequest
                        // Sends only in SYNCED or CONNECTED. In any other state the entry stays
                        // with sent = false and its timer keeps running.
                        if (network.currentState == NetworkController.ConnectionState.SYNCED || network.currentState == NetworkController.ConnectionState.CONNECTED) {
                            network.socket.sendRequest(wsRequest.byteString)
                            // The flag is set only after sendRequest returns. An exception from
                            // sendRequest lands in the catch below and is reported as
                            // requestEncodeError.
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
                        // result is null here, so this block never runs and only tryOnError is
                        // reached.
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
     * Same flow as requestGetPrivacy. add and remove go into the params as given, and empty arrays
     * are still sent.
     */
    fun requestSetPrivacy(add: Array<SetPrivacy.PrivacyAction>, remove: Array<SetPrivacy.PrivacyAction>): Observable<SetPrivacy.Response> {
        return Observable.create<SetPrivacy.Response> { it ->
            val params = SetPrivacy.Params(add, remove)
            val req = SetPrivacy(params)
            val network = NCPCore.instance.network
            val requestType = NetworkController.RequestType.SOCKET
            val timeOut = 30L

            when (requestType) {
                NetworkController.RequestType.HTTP_AUTH, NetworkController.RequestType.HTTP_DEFAULT, NetworkController.RequestType.HTTP -> {
                    try {
                        // Fresh UUID only on the HTTP path, as in requestGetPrivacy.
                        req.id = UUID.randomUUID().toString()
                        val requestModel = RequestModel(
                            id = req.id,
                            version = req.version,
                            method = req.method,
                            params = req.params
                        )
                        val type = object :
                            TypeToken<RequestModel<NetworkObject, SetPrivacy.Response>>() {}.type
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
                                MediaType.parse("UTF-8"),
                                encodedRequest
                            )
                        ).url(url)
                        network.apiClient.newCall(requestBuilder.build())
                            .enqueue(SetPrivacyHttpCallback(network, req, it))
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
                            object : TypeToken<RequestModel<SetPrivacy.Response, NetworkObject>>() {}.type
                        val encodedRequest: String =
                            network.core.json.adapter<Any>(type).toJson(requestModel)
                        // 30-second timeout armed before registration, as in requestGetPrivacy.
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
                                SetPrivacySocketCallback(req, network, it)
                            )
                        network.requests[req.id] = wsRequest
                        // Sent only when SYNCED or CONNECTED. Otherwise the entry stays registered
                        // and unsent while its timer runs.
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
                        // result is always null here, so only tryOnError fires.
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
        core.database.run(getMostUsedAccountsBlock(limit, obs))
    }

    /**
     * Launches in a fresh IO scope tied to no lifecycle and returns at once. Nothing waits for or
     * cancels the update.
     */
    private fun updateAccountGetInfo(accountId: String) {
        CoroutineScope(Dispatchers.IO).launch {
            updateAccountGetInfoBlock(accountId)
        }
    }

    /**
     * accountNotFound and settingsNotFound share code 2, so code alone does not tell them apart.
     */
    enum class AccountErrors(var code: Int) {
        currentAccountNotFound(0), currentAccountSettingsNotFound(1), accountNotFound(2), settingsNotFound(2);

        /**
         * One Throwable per constant, created with the enum and reused on every use. Its message
         * is the constant name, and its stack trace is the one captured when the enum initialised.
         */
        val error: Throwable = Throwable(this.name)
    }

    /**
     * timeStamp defaults to the wall-clock time in milliseconds when the instance is created.
     */
    class CacheAccount(var accountObject: AccountObject, var timeStamp: Long = System.currentTimeMillis())
}
