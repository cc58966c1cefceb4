package nexus.wallet

import com.google.gson.reflect.TypeToken
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.schedulers.Schedulers
import java.lang.reflect.Type
import java.util.Timer
import java.util.UUID
import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.kit.AnyController
import nexus.core.methods.EndpointError
import nexus.core.methods.RequestModel
import nexus.core.methods.ResponseModel
import nexus.core.util.Currency
import nexus.core.util.Logger
import nexus.wallet.common.Intent
import nexus.wallet.methods.intent.profile.IntentProfileSourceRemove
import nexus.wallet.methods.intent.transfer.IntentTransferRequest
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okio.ByteString

/**
 * Builds wallet requests, sends them over the network controller and reports each outcome through
 * an RxJava emitter.
 */
class WalletController : AnyController() {

    /**
     * Sends one transfer request and reports its result, error or timeout to emitter. Over the
     * socket, the reply reaches emitter through the handler registered with the request, not
     * through this method.
     */
    private fun requestIntentTransferRequestEmitter(
        accountId: String,
        amount: Int,
        currency: Currency,
        profileSource: String,
        emitter: ObservableEmitter<IntentTransferRequest.Response>) {
        val params = IntentTransferRequest.Params(accountId, amount, currency, profileSource)
        val req = IntentTransferRequest(params)
        val network = NCPCore.instance.network
        // Fixed to SOCKET, so the when below picks the socket path; the HTTP branches build their
        // own UUID id and post immediately.
        val requestType = NetworkController.RequestType.SOCKET
        // In seconds; converted to milliseconds when the timer is armed, so 30 gives 30000 ms.
        val timeOut = 30L

        when (requestType) {
            NetworkController.RequestType.HTTP_DEFAULT,
            NetworkController.RequestType.HTTP_AUTH,
            NetworkController.RequestType.HTTP ->

                try {
                    // todo: add encrypt setting with response decryption

                    // create request with new uuid
                    req.id = UUID.randomUUID().toString()
                    val requestModel = RequestModel(req.id, req.version, req.method, req.params)
                    // The anonymous TypeToken subclass keeps the Params type argument at runtime,
                    // which erasure would otherwise drop before the adapter sees it.
                    val reqType: Type = object : TypeToken<RequestModel<IntentTransferRequest.Params>>() {}.type
                    // convert object to json using moshi
                    val requestJson = network.core.json.adapter<RequestModel<IntentTransferRequest.Params>>(reqType).toJson(requestModel)
                    Logger.log(network.TAG, "request: $requestJson", false)

                    // select request type endpoint and url
                    val headers: Headers
                    val endpoint: String
                    when (requestType) {
                        NetworkController.RequestType.HTTP_DEFAULT -> {
                            headers = network.defaultConfig.getHeaders(false, true)
                            endpoint = network.defaultConfig.httpUrl
                        }
                        else -> {
                            // The first argument is true only for HTTP_AUTH; the apiKey always
                            // comes from defaultConfig even though headers come from
                            // accountConfig.
                            headers = network.accountConfig.getHeaders(requestType == NetworkController.RequestType.HTTP_AUTH, true, network.defaultConfig.apiKey)
                            endpoint = network.accountConfig.httpUrl
                        }
                    }
                    // create request
                    val request = Request.Builder()
                        .headers(headers)
                        .post(RequestBody.create(MediaType.parse("UTF-8"), requestJson))
                        .url(endpoint)
                        .build()

                    // enqueue request with callback
                    network.apiClient.newCall(request).enqueue(requestIntentTransferRequestCallback(network, req, emitter))

                } catch (ex: Exception) {
                    Logger.log("${network.TAG}:encode", ex, true)
                    // todo timeout for HTTP requests
                    val response = ResponseModel<IntentTransferRequest.Response>(req.method, req.id, req.version, error = EndpointError.requestEncodeError)
                    // The error response is built without a result, so only the error branch below
                    // emits.
                    response.result?.let {
                        emitter.onNext(it)
                        emitter.onComplete()
                    }
                    response.error?.let {
                        Logger.log(it)
                        // tryOnError does not throw if the subscriber has already disposed, unlike
                        // onError.
                        emitter.tryOnError(it)
                    }
                }
            NetworkController.RequestType.SOCKET ->
                try {
                    // todo: add encryptor
                    val requestModel = RequestModel(req.id, req.version, req.method, req.params)

                    // Unlike the HTTP path, req.id is not replaced here, so the socket request is
                    // keyed by whatever id req already carries.
                    val requestJson = network.core.json.adapter<RequestModel<IntentTransferRequest.Params>>(
                        object : TypeToken<RequestModel<IntentTransferRequest.Params>>() {}.type
                    ).toJson(requestModel)

                    // set request timeout handler
                    val timer = Timer().apply {
                        // The timer is armed before the request is registered or sent, so a send
                        // that stalls still reaches the timeout handler after timeOut seconds.
                        schedule(requestIntentTransferRequestTimeout(req, this, network, emitter), timeOut * 1000)
                    }

                    // set socket request holder
                    val socketRequest = NetworkController.WebSocketRequest(
                        req.id,
                        ByteString.of(*requestJson.toByteArray()),
                        false,
                        timer,
                        requestIntentTransferRequestMessage(req, network, emitter)
                    )

                    // add request and enqueue for sending
                    network.requests[req.id] = socketRequest
                    // Outside SYNCED or CONNECTED the request stays in network.requests with sent
                    // = false to be sent once the connection is ready. A second request with the
                    // same id replaces the first entry.
                    if (network.currentState != NetworkController.ConnectionState.SYNCED && network.currentState != NetworkController.ConnectionState.CONNECTED) {
                        // enqueue request for synchronization
                        network.requests[req.id] = socketRequest
                    } else {
                        // send request now
                        network.socket.sendRequest(socketRequest.byteString)
                        // Marked after sendRequest returns; if sendRequest throws, sent stays
                        // false and the catch below reports an encode error while the entry and
                        // its timer remain.
                        socketRequest.sent = true
                        network.requests[req.id] = socketRequest
                        Logger.log(network.TAG, "sendRequest: $requestJson", false, Logger.LogType.Debug)
                    }
                } catch (ex: Exception) {
                    // Any failure while encoding, arming the timer or sending ends here and is
                    // reported as requestEncodeError, whatever the cause.
                    Logger.log(network.TAG, ex.message ?: ex.toString(), req.method, true)

                    // create request response
                    val response = ResponseModel<IntentTransferRequest.Response>(req.method, req.id, req.version, null, EndpointError.requestEncodeError)
                    // pass request result to listener
                    response.result?.let {
                        emitter.onNext(it)
                        emitter.onComplete()
                    }
                    // pass request error to listener
                    response.error?.let {
                        Logger.log(it)
                        emitter.tryOnError(it)
                    }
                }
        }
    }

    // remove profile source

    fun requestIntentProfileSourceRemove(profileSource: String): Observable<Intent> = Observable.create<Intent> { obs ->
        val params = IntentProfileSourceRemove.Params(profileSource)
        // Each subscription runs this body again on an io thread and sends a new request; results
        // arrive on the Android main thread. On success the result is first stored through
        // WalletControllerRemoveProfileSourceTask, which receives obs and is responsible for
        // completing it.
        val req = IntentProfileSourceRemove(params)
        val network = NCPCore.instance.network
        val requestType = NetworkController.RequestType.SOCKET
        // Seconds; multiplied by 1000 for Timer.schedule.
        val timeOut = 30L

        when (requestType) {
            NetworkController.RequestType.HTTP_DEFAULT,
            NetworkController.RequestType.HTTP_AUTH,
            NetworkController.RequestType.HTTP ->

                try {
                    // todo: add encrypt setting with response decryption

                    // create request with new uuid
                    req.id = UUID.randomUUID().toString()
                    val requestModel = RequestModel(req.id, req.version, req.method, req.params)
                    val reqType: Type = object : TypeToken<RequestModel<IntentProfileSourceRemove.Params>>() {}.type
                    // convert object to json using moshi
                    val requestJson = network.core.json.adapter<RequestModel<IntentProfileSourceRemove.Params>>(reqType).toJson(requestModel)
                    Logger.log(network.TAG, "request: $requestJson", false)

                    // select request type endpoint and url
                    val headers: Headers
                    val endpoint: String
                    when (requestType) {
                        NetworkController.RequestType.HTTP_DEFAULT -> {
                            headers = network.defaultConfig.getHeaders(false, true)
                            endpoint = network.defaultConfig.httpUrl
                        }
                        else -> {
                            // The auth flag is true only for HTTP_AUTH, and the apiKey is read
                            // from defaultConfig.
                            headers = network.accountConfig.getHeaders(requestType == NetworkController.RequestType.HTTP_AUTH, true, network.defaultConfig.apiKey)
                            endpoint = network.accountConfig.httpUrl
                        }
                    }
                    // create request
                    val request = Request.Builder()
                        .headers(headers)
                        .post(RequestBody.create(MediaType.parse("UTF-8"), requestJson))
                        .url(endpoint)
                        .build()

                    // enqueue request with callback
                    network.apiClient.newCall(request).enqueue(intentProfileSourceRemoveCallback(network, req, this, profileSource, obs))

                } catch (ex: Exception) {
                    Logger.log("${network.TAG}:encode", ex, true)
                    // todo timeout for HTTP requests
                    val response = ResponseModel<IntentProfileSourceRemove.Response>(req.method, req.id, req.version, error = EndpointError.requestEncodeError)
                    // Completion is left to WalletControllerRemoveProfileSourceTask after the
                    // database write. If core.currentAccount is null, nothing is emitted from this
                    // branch.
                    response.result?.let { resp ->
                        // save IT request to database and after that complete
                        core.currentAccount?.run {
                            NCPCore.instance.database.run(WalletControllerRemoveProfileSourceTask(this, profileSource, obs, resp, this@WalletController))
                        }
                    }
                    response.error?.let {
                        Logger.log(it)
                        obs.tryOnError(it)
                    }
                }
            NetworkController.RequestType.SOCKET ->
                try {
                    // todo: add encryptor
                    val requestModel = RequestModel(req.id, req.version, req.method, req.params)

                    val requestJson = network.core.json.adapter<RequestModel<IntentProfileSourceRemove.Params>>(
                        object : TypeToken<RequestModel<IntentProfileSourceRemove.Params>>() {}.type
                    ).toJson(requestModel)

                    // set request timeout handler
                    val timer = Timer().apply {
                        // Armed before registration so the request times out after 30000 ms even
                        // if it is never sent.
                        schedule(intentProfileSourceRemoveTimeout(req, this, network, this@WalletController, profileSource, obs), timeOut * 1000)
                    }

                    // set socket request holder
                    val socketRequest = NetworkController.WebSocketRequest(
                        req.id,
                        ByteString.of(*requestJson.toByteArray()),
                        false,
                        timer,
                        intentProfileSourceRemoveMessage(req, network, this@WalletController, profileSource, obs)
                    )

                    // add request and enqueue for sending
                    network.requests[req.id] = socketRequest
                    // Requests made while neither SYNCED nor CONNECTED wait in network.requests
                    // with sent = false.
                    if (network.currentState != NetworkController.ConnectionState.SYNCED && network.currentState != NetworkController.ConnectionState.CONNECTED) {
                        // enqueue request for synchronization
                        network.requests[req.id] = socketRequest
                    } else {
                        // send request now
                        network.socket.sendRequest(socketRequest.byteString)
                        // Set only after sendRequest returns, so a throwing send leaves the entry
                        // unsent.
                        socketRequest.sent = true
                        network.requests[req.id] = socketRequest
                        Logger.log(network.TAG, "sendRequest: $requestJson", false, Logger.LogType.Debug)
                    }
                } catch (ex: Exception) {
                    Logger.log(network.TAG, ex.message ?: ex.toString(), req.method, true)

                    // create request response
                    val response = ResponseModel<IntentProfileSourceRemove.Response>(req.method, req.id, req.version, null, EndpointError.requestEncodeError)
                    // The result is passed as null here, so only the error branch below emits.
                    response.result?.let { resp ->
                        // save IT request to database and after that complete
                        core.currentAccount?.run {
                            NCPCore.instance.database.run(WalletControllerRemoveProfileSourceTask(this, profileSource, obs, resp, this@WalletController))
                        }
                    }
                    // pass request error to listener
                    response.error?.let {
                        Logger.log(it)
                        obs.tryOnError(it)
                    }
                }
        }
    }
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())

}
