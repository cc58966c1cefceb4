package nexus.core.controllers

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Types
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.lang.reflect.Type
import java.util.Timer
import java.util.UUID
import nexus.core.NCPCore
import nexus.core.kit.AnyController
import nexus.core.methods.EndpointError
import nexus.core.methods.RequestModel
import nexus.core.methods.ResponseModel
import nexus.core.methods.account.AutoDeleteNotify
import nexus.core.methods.account.DeleteAccount
import nexus.core.methods.account.SetAutoDelete
import nexus.core.util.Logger
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okio.ByteString

/**
 * Builds account requests and returns them as Observables. Each request goes out either over HTTP
 * or over the shared socket held by NCPCore's network controller, and the reply reaches the
 * subscriber through a per-endpoint callback that holds the emitter.
 */
class AccountController : AnyController() {

    /**
     * Emits one DeleteAccount.Response and then completes, or emits an error. Nothing is sent
     * until the Observable is subscribed, and each subscription builds and sends a new request.
     */
    fun requestDeleteAccount(referenceId: String): Observable<DeleteAccount.Response> {
        val obs = Observable.create<DeleteAccount.Response> {
            val endpoint = DeleteAccount(
                DeleteAccount.Params(
                    referenceId
                )
            )
            val core = NCPCore.getInstance()
            // Timeout in seconds for the socket path. It is scheduled as 1000 * timeOut
            // milliseconds, so 30 becomes 30000 ms.
            var timeOut: Long = 30
            val requestType = NetworkController.RequestType.SOCKET
            var resp: ResponseModel<*>
            when (requestType) {
                NetworkController.RequestType.HTTP, NetworkController.RequestType.HTTP_AUTH, NetworkController.RequestType.HTTP_DEFAULT -> {
                    try {
                        // The HTTP path gives the endpoint a fresh random id before encoding, so
                        // the id in the JSON body matches the one the callback sees.
                        endpoint.id = UUID.randomUUID().toString()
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
                            MediaType.parse("UTF-8"),
                            json
                        )
                        val call =
                            core.network.apiClient.newCall(
                                Request.Builder().headers(
                                    headers
                                ).post(reqBody).url(url).build()
                            )
                        // Returns at once. The emitter is handed to the callback, so success or
                        // failure is signalled from OkHttp's thread and not from this block.
                        call.enqueue(
                            DeleteAccountHttpCallback(
                                core.network,
                                endpoint,
                                it
                            )
                        )
                    } catch (e: Exception) {
                        // An exception in encoding, header building or call setup is turned into a
                        // ResponseModel carrying requestEncodeError, so the subscriber gets an
                        // error instead of hanging.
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
                        // tryOnError does not throw if the subscriber has already disposed, so a
                        // late failure is dropped quietly.
                        if (resp.error != null) it.tryOnError(resp.error)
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
                        // One Timer per request. The timer is scheduled before the request is
                        // registered or sent, so a reply can never arrive before its timeout
                        // exists. The task and the socket request both hold the same timer.
                        val timer = Timer()
                        timer.schedule(
                            DeleteAccountTimerTask(
                                endpoint,
                                timer,
                                core.network,
                                it
                            ), (1000 * timeOut)
                        )
                        // Kotlin's toByteArray encodes as UTF-8. The spread copies the bytes into
                        // the ByteString's vararg array.
                        val socketRequest = NetworkController.WebSocketRequest(
                            endpoint.id,
                            ByteString.of(
                                *json.toByteArray()
                            ),
                            false,
                            timer, DeleteAccountSocketCallback(
                                endpoint,
                                core.network, it
                            )
                        )
                        // The pending request is keyed by endpoint.id. If another request has the
                        // same id, it overwrites this entry.
                        core.network.requests[endpoint.id] = socketRequest
                        // The request is written only when the connection is SYNCED or CONNECTED.
                        // In any other state it stays in the map with sent still false, and its
                        // timer keeps running.
                        if (core.network.currentState == NetworkController.ConnectionState.SYNCED || core.network.currentState == NetworkController.ConnectionState.CONNECTED) {
                            core.network.socket.sendRequest(socketRequest.byteString)
                            // The sent flag is set only after sendRequest returns. If sendRequest
                            // throws, the entry stays unsent and the catch block reports
                            // requestEncodeError.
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
                        // This overload also records endpoint.method, so socket failures can be
                        // told apart by endpoint in the log.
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
                        if (resp.error != null) it.tryOnError(resp.error)
                    }
                }
                else -> {}
            }
        }
        // The create block runs on an IO thread, which keeps JSON encoding and the socket write
        // off the caller's thread. Items and errors are observed on the Android main thread.
        return obs.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Same flow as requestDeleteAccount, carrying the number of days. The days value is also
     * passed to every callback and to the timer task so they can act on it when the request ends.
     */
    fun requestSetAutoDelete(days: Int): Observable<SetAutoDelete.Response> {
        val obs = Observable.create<SetAutoDelete.Response> {
            val endpoint = SetAutoDelete(
                SetAutoDelete.Params(
                    days
                )
            )
            val core = NCPCore.getInstance()
            // As in requestDeleteAccount, the 30 s timeout is scheduled as 30000 ms.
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
                            MediaType.parse("UTF-8"),
                            json
                        )
                        val call =
                            core.network.apiClient.newCall(
                                Request.Builder().headers(
                                    headers
                                ).post(reqBody).url(url).build()
                            )
                        // This controller and days are passed along with the emitter, so the HTTP
                        // callback can reach this controller and knows the requested days.
                        call.enqueue(
                            SetAutoDeleteHttpCallback(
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
                        // Holds a null result with requestEncodeError, so the subscriber receives
                        // it through tryOnError below.
                        resp = ResponseModel<SetAutoDelete.Response>(
                            endpoint.method,
                            endpoint.id,
                            endpoint.version,
                            null,
                            EndpointError.requestEncodeError
                        )
                        if (resp.result != null) {
                            // On a result, the change is announced through notifyUserAutoDelete
                            // with the flag set to true and the requested days, before onNext.
                            // Subscribers therefore see the notification first.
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
                        if (resp.error != null) it.tryOnError(resp.error)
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
                        // As in the delete request, the timer is scheduled before registration and
                        // the send. Here the timer task also gets this controller and days.
                        val timer = Timer()
                        timer.schedule(
                            SetAutoDeleteTimerTask(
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
                            timer, SetAutoDeleteSocketCallback(
                                endpoint,
                                core.network, this, days, it
                            )
                        )
                        // Keyed by endpoint.id like the delete request. An entry with the same id
                        // is replaced.
                        core.network.requests[endpoint.id] = socketRequest
                        // The request is sent only in SYNCED or CONNECTED. Otherwise it waits in
                        // the map with sent false.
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
                        // An encode or send failure on the socket path is reported to the
                        // subscriber as requestEncodeError.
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
                        if (resp.error != null) it.tryOnError(resp.error)
                    }
                }
                else -> {}
            }
        }
        // Work is done on the IO scheduler, and delivery happens on the Android main thread.
        return obs.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

}
