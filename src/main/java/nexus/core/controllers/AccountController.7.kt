package nexus.core.controllers

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.Timer
import java.util.UUID
import nexus.core.NCPCore
import nexus.core.controllers.NetworkController.ConnectionState
import nexus.core.controllers.NetworkController.RequestType
import nexus.core.controllers.NetworkController.WebSocketRequest
import nexus.core.kit.AnyController
import nexus.core.methods.EndpointError
import nexus.core.methods.NetworkObject
import nexus.core.methods.RequestModel
import nexus.core.methods.ResponseModel
import nexus.core.methods.account.CheckAvailability
import nexus.core.methods.account.SetPassword
import nexus.core.util.Logger
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okio.ByteString

class AccountController : AnyController() {

    // Sets an account password; the request goes over HTTP or the socket and the outcome
    // is reported through the returned Observable.
    fun requestSetPassword(
        password: String,
        referenceId: String
    ): Observable<SetPassword.Response> {
        // Each subscription builds and sends its own request; the work is subscribed on the io
        // scheduler and results are delivered on the Android main thread.
        return Observable.create<SetPassword.Response> { emitter ->
            val params = SetPassword.Params(
                password = password,
                referenceId = referenceId
            )
            val setPassword = SetPassword(params = params)
            // The branch below is chosen from this value: HTTP, HTTP_AUTH and HTTP_DEFAULT post
            // over HTTP, and SOCKET goes through the shared socket.
            val requestType = RequestType.SOCKET
            // Seconds; multiplied by 1000 for Timer, so 30 gives a 30,000 ms deadline.
            val timeOut = 30L
            NCPCore.getInstance().network.let {
                when (requestType) {
                    RequestType.HTTP, RequestType.HTTP_AUTH, RequestType.HTTP_DEFAULT -> {
                        val withAuth = requestType == RequestType.HTTP_AUTH
                        try {
                            // A fresh id is set before the body is built so the JSON and the
                            // callback carry the same id.
                            setPassword.id = UUID.randomUUID().toString()
                            val json = RequestModel<NetworkObject>(
                                id = setPassword.id,
                                version = setPassword.version,
                                method = setPassword.method,
                                params = setPassword.params
                            )
                            val request = it.core.json
                                .adapter<RequestModel<NetworkObject>>(SetPasswordHttpRequestType().type)
                                .toJson(json)
                            // The encoded body carries the password, so only the method is logged
                            Logger.log(it.tag, "request: ${setPassword.method}", false)
                            // HTTP_DEFAULT uses the default config without the IP header; the
                            // other types use the account config, adding auth only for HTTP_AUTH
                            // and falling back to the default API key.
                            val (headers, url) = if (requestType == RequestType.HTTP_DEFAULT) {
                                Pair(
                                    first = it.defaultConfig.getHeaders(includeIp = false, secure = true),
                                    second = it.defaultConfig.getHttpUrl()
                                )
                            } else {
                                Pair(
                                    first = it.accountConfig.getHeaders(
                                        withAuth = withAuth,
                                        secure = true,
                                        fallbackKey = it.defaultConfig.getApiKey()
                                    ),
                                    second = it.accountConfig.getHttpUrl()
                                )
                            }
                            val call = it.apiClient.newCall(
                                Request.Builder()
                                    .headers(headers)
                                    .post(
                                        RequestBody.create(MediaType.parse("UTF-8"), request)
                                    )
                                    .url(url)
                                    .build()
                            )
                            // The call runs asynchronously, and the callback is responsible for
                            // emitting the outcome.
                            call.enqueue(SetPasswordHttpCallback(network = it, request = setPassword, emitter = emitter))
                        } catch (err: Exception) {
                            Logger.log("${it.tag}:encode", err, true)
                            val response = ResponseModel<SetPassword.Response>(
                                method = setPassword.method,
                                id = setPassword.id,
                                version = setPassword.version,
                                error = EndpointError.requestEncodeError
                            )
                            // This response is built with an error only, so it emits and completes
                            // only if a result is present.
                            response.result?.let {
                                emitter.onNext(it)
                                emitter.onComplete()
                            }
                            // Unlike onError, tryOnError does not pass the error to the global
                            // RxJava handler when the subscriber has already disposed.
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
                                .adapter<RequestModel<NetworkObject>>(SetPasswordSocketRequestType().type)
                                .toJson(json)
                            // The deadline is armed before the request is stored or sent, so a
                            // request that never gets an answer still ends through the timer task.
                            val timer = Timer()
                            timer.schedule(
                                SetPasswordTimerTask(request = setPassword, timer = timer, network = it, emitter = emitter),
                                timeOut * 1000
                            )
                            // The body is the UTF-8 bytes of the JSON, and sent stays false until
                            // the bytes are written to the socket.
                            val webSocketRequest = WebSocketRequest(
                                id = setPassword.id,
                                byteString = ByteString.of(*request.toByteArray()),
                                sent = false,
                                timer = timer,
                                callback = SetPasswordSocketCallback(
                                    request = setPassword,
                                    network = it,
                                    emitter = emitter
                                )
                            )
                            // The entry is stored under its id before any send, so a reply that
                            // arrives right after sending finds it.
                            it.requests[setPassword.id] = webSocketRequest
                            // Outside SYNCED and CONNECTED nothing is written, and the request
                            // stays in requests with sent = false.
                            if (it.currentState != ConnectionState.SYNCED && it.currentState != ConnectionState.CONNECTED) {
                                it.requests[setPassword.id] = webSocketRequest
                            } else {
                                it.socket.sendRequest(webSocketRequest.byteString)
                                // The request is marked only after sendRequest returns; if
                                // sendRequest throws, the catch below reports requestEncodeError.
                                webSocketRequest.sent = true
                                it.requests[setPassword.id] = webSocketRequest
                                // The encoded body carries the password, so only the method is logged
                                Logger.log(it.tag, "sendRequest: ${setPassword.method}", false, Logger.LogType.Debug)
                            }
                        } catch (err: Exception) {
                            // Failures while encoding or sending are both reported to the
                            // subscriber as requestEncodeError.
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
        // Same flow as requestSetPassword, but only the exists flag of the response is emitted.
        return Observable.create<Boolean> { emitter ->
            val params = CheckAvailability.Params(
                identifier = identifier,
                type = type
            )
            val checkAvailability = CheckAvailability(params = params)
            val requestType = RequestType.SOCKET
            // Seconds; multiplied by 1000 for Timer, so this is a 30,000 ms deadline.
            val timeOut = 30L
            NCPCore.getInstance().network.let {
                when (requestType) {
                    RequestType.HTTP, RequestType.HTTP_AUTH, RequestType.HTTP_DEFAULT -> {
                        val withAuth = requestType == RequestType.HTTP_AUTH
                        try {
                            // A fresh id is set before encoding so the body and the callback share
                            // it.
                            checkAvailability.id = UUID.randomUUID().toString()
                            val json = RequestModel<NetworkObject>(
                                id = checkAvailability.id,
                                version = checkAvailability.version,
                                method = checkAvailability.method,
                                params = checkAvailability.params
                            )
                            val request = it.core.json
                                .adapter<RequestModel<NetworkObject>>(CheckAvailabilityHttpRequestType().type)
                                .toJson(json)
                            Logger.log(it.tag, "request: $request", false)
                            // HTTP_DEFAULT uses the default config without the IP header; the
                            // other types use the account config, adding auth only for HTTP_AUTH
                            // and falling back to the default API key.
                            val (headers, url) = if (requestType == RequestType.HTTP_DEFAULT) {
                                Pair(
                                    first = it.defaultConfig.getHeaders(includeIp = false, secure = true),
                                    second = it.defaultConfig.getHttpUrl()
                                )
                            } else {
                                Pair(
                                    first = it.accountConfig.getHeaders(
                                        withAuth = withAuth,
                                        secure = true,
                                        fallbackKey = it.defaultConfig.getApiKey()
                                    ),
                                    second = it.accountConfig.getHttpUrl()
                                )
                            }
                            val call = it.apiClient.newCall(
                                Request.Builder()
                                    .headers(headers)
                                    .post(
                                        RequestBody.create(MediaType.parse("UTF-8"), request)
                                    )
                                    .url(url)
                                    .build()
                            )
                            // The call runs asynchronously, and the callback emits the result or
                            // the error.
                            call.enqueue(CheckAvailabilityHttpCallback(network = it, request = checkAvailability, emitter = emitter))
                        } catch (err: Exception) {
                            Logger.log("${it.tag}:encode", err, true)
                            val response = ResponseModel<CheckAvailability.Response>(
                                method = checkAvailability.method,
                                id = checkAvailability.id,
                                version = checkAvailability.version,
                                error = EndpointError.requestEncodeError
                            )
                            // This response carries only an error, so a value is emitted only if a
                            // result is present.
                            response.result?.let {
                                emitter.onNext(it.exists)
                                emitter.onComplete()
                            }
                            // tryOnError does not pass the error to the global handler when the
                            // subscriber has already disposed.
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
                            val request = it.core.json
                                .adapter<RequestModel<NetworkObject>>(CheckAvailabilitySocketRequestType().type)
                                .toJson(json)
                            // The deadline is armed before the request is stored or sent, so an
                            // unanswered check still ends through the timer task.
                            val timer = Timer()
                            timer.schedule(
                                CheckAvailabilityTimerTask(request = checkAvailability, timer = timer, network = it, emitter = emitter),
                                timeOut * 1000
                            )
                            val webSocketRequest = WebSocketRequest(
                                id = checkAvailability.id,
                                byteString = ByteString.of(*request.toByteArray()),
                                sent = false,
                                timer = timer,
                                callback = CheckAvailabilitySocketCallback(
                                    request = checkAvailability,
                                    network = it,
                                    emitter = emitter
                                )
                            )
                            // The entry is stored before sending so an early reply finds it.
                            it.requests[checkAvailability.id] = webSocketRequest
                            // The request is written only while SYNCED or CONNECTED; otherwise it
                            // is kept with sent = false.
                            if (it.currentState != ConnectionState.SYNCED && it.currentState != ConnectionState.CONNECTED) {
                                it.requests[checkAvailability.id] = webSocketRequest
                            } else {
                                it.socket.sendRequest(webSocketRequest.byteString)
                                webSocketRequest.sent = true
                                it.requests[checkAvailability.id] = webSocketRequest
                                Logger.log(it.tag, "sendRequest: $request", false, Logger.LogType.Debug)
                            }
                        } catch (err: Exception) {
                            // Encoding and sending failures both reach the subscriber as
                            // requestEncodeError.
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

}
