package nexus.chat

import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.util.Timer
import java.util.UUID
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import nexus.chat.methods.LinkPreview
import nexus.chat.methods.chat.ChannelGetActiveCall
import nexus.core.controllers.NetworkController
import nexus.core.kit.AnyController
import nexus.core.methods.EndpointError
import nexus.core.methods.RequestModel
import nexus.core.methods.ResponseModel
import nexus.core.methods.publicmethods.PublicChannel
import nexus.core.util.Logger
import okhttp3.Headers
import okio.ByteString

class ChannelController : AnyController() {
    fun requestLinkInfo(link: String): Observable<LinkPreview.Response> {
        return Observable.create<LinkPreview.Response> { obs ->
            val params = LinkPreview.Params(link)
            val req = LinkPreview(params)

            with(core.network) {
                val requestType = NetworkController.RequestType.SOCKET
                val timeOut = 30L
                when (requestType) {
                    NetworkController.RequestType.HTTP_DEFAULT,
                    NetworkController.RequestType.HTTP,
                    NetworkController.RequestType.HTTP_AUTH -> {
                        try {
                            req.id = UUID.randomUUID().toString()

                            // create an instance of RequestModel
                            val requestModel = RequestModel(req.id, req.version, req.method, req.params)
                            val reqType: Type = object : TypeToken<RequestModel<LinkPreview.Params>>() {}.type

                            // Convert request to a json string
                            val jsonRequest: String = core.json.adapter<Any>(reqType).toJson(requestModel)
                            Logger.log(TAG, "request: $jsonRequest", false)

                            val headers: Headers
                            val httpUrl: String
                            // HTTP_DEFAULT uses the default config's headers and URL. HTTP and
                            // HTTP_AUTH use the account config, and only HTTP_AUTH passes true as
                            // the first header flag.
                            if (NetworkController.RequestType.HTTP_DEFAULT == requestType) {
                                headers = defaultConfig.getHeaders(false, true)
                                httpUrl = defaultConfig.httpUrl
                            } else {
                                headers = accountConfig.getHeaders(requestType == NetworkController.RequestType.HTTP_AUTH, true, defaultConfig.apiKey)
                                httpUrl = accountConfig.httpUrl
                            }

                            val request = okhttp3.Request.Builder()
                                .headers(headers)
                                .post(okhttp3.RequestBody.create(okhttp3.MediaType.parse("UTF-8"), jsonRequest))
                                .url(httpUrl)
                                .build()

                            // Make the network call
                            apiClient.newCall(request).enqueue(LinkInfoHttpCallback(this, req, obs))

                        } catch (e: Exception) {
                            Logger.log("$TAG:encode", e, true)
                            val responseModel = ResponseModel<LinkPreview.Response>(
                                req.method, req.id, req.version,
                                null, EndpointError.requestEncodeError
                            )
                            responseModel.result?.let {
                                obs.onNext(it)
                                obs.onComplete()
                            }
                            responseModel.error?.let { error ->
                                obs.tryOnError(error)
                            }

                        }
                    }
                    NetworkController.RequestType.SOCKET -> {
                        try {
                            // create an instance of RequestModel
                            val requestModel = RequestModel(req.id, req.version, req.method, req.params)
                            // The anonymous TypeToken subclass keeps the full generic type at
                            // runtime. A plain class literal would lose the Params type argument.
                            val reqType: Type = object : TypeToken<RequestModel<LinkPreview.Params>>() {}.type

                            // Convert request to a json string
                            val jsonRequest: String = core.json.adapter<Any>(reqType).toJson(requestModel)

                            // create background task to call if no response received after certain time
                            val timer = Timer()
                            val timeoutTask = LinkInfoTimeoutTask(req, timer, this, obs)
                            // The timeout is in seconds and the timer takes milliseconds, so 30L
                            // becomes 1000 * 30 = 30,000 ms. The timer starts before the request
                            // is queued or sent, so the wait covers time spent waiting for a
                            // connection.
                            timer.schedule(timeoutTask, 1000 * timeOut)

                            val webSocketRequest = NetworkController.WebSocketRequest(
                                req.id, ByteString.of(*jsonRequest.toByteArray()),
                                false, timer, LinkInfoSocketReply(req, this, obs)
                            )

                            // Add request to queue
                            requests[req.id] = webSocketRequest

                            // Only SYNCED and CONNECTED send right away. Every other state leaves
                            // the request queued.
                            if (currentState == NetworkController.ConnectionState.SYNCED || currentState == NetworkController.ConnectionState.CONNECTED) {
                                // Send request
                                socket.sendRequest(webSocketRequest.byteString)
                                // The flag is set only after sendRequest returns, so a throw from
                                // the socket leaves it false and ends in the catch below.
                                webSocketRequest.sent = true

                                // Update the request in queue
                                requests[req.id] = webSocketRequest
                                Logger.log(TAG, "sendRequest: $jsonRequest", false, Logger.LogType.Debug)
                            } else { // Update the request in queue
                                requests[req.id] = webSocketRequest
                            }
                        } catch (e: Exception) {
                            Logger.log(TAG, e.message ?: e.toString(), req.method, true)
                            // The model is built with a null result and requestEncodeError, so
                            // only the error branch below runs. The observer gets tryOnError and
                            // never onNext or onComplete.
                            val responseModel = ResponseModel<LinkPreview.Response>(
                                req.method, req.id, req.version,
                                null, EndpointError.requestEncodeError
                            )
                            responseModel.result?.let {
                                obs.onNext(it)
                                obs.onComplete()
                            }
                            responseModel.error?.let { error ->
                                obs.tryOnError(error)
                            }

                        }
                    }
                }
            }
        }.subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
            .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
    }

    /**
     * This suspends until one of the HTTP callback, socket reply, timeout task or encode failure
     * resumes the continuation. A null result can mean either no active call or a failed request.
     */
    suspend fun getActiveCall(channelId: String): PublicChannel.ActiveCall? = suspendCancellableCoroutine { obs ->
        val params = ChannelGetActiveCall.Params(channelId)
        val req = ChannelGetActiveCall(params)

        with(core.network) {
            val requestType = NetworkController.RequestType.SOCKET
            val timeOut = 30L
            when (requestType) {
                NetworkController.RequestType.HTTP_DEFAULT,
                NetworkController.RequestType.HTTP,
                NetworkController.RequestType.HTTP_AUTH -> {
                    try {
                        req.id = UUID.randomUUID().toString()

                        // create an instance of RequestModel
                        val requestModel = RequestModel(req.id, req.version, req.method, req.params)
                        val reqType: Type = object : TypeToken<RequestModel<ChannelGetActiveCall.Params>>() {}.type

                        // Convert request to a json string
                        val jsonRequest: String = core.json.adapter<Any>(reqType).toJson(requestModel)
                        Logger.log(TAG, "request: $jsonRequest", false)

                        val headers: Headers
                        val httpUrl: String
                        // The header and URL choice matches requestLinkInfo: only HTTP_DEFAULT
                        // reads defaultConfig for both. HTTP_AUTH alone passes true as the first
                        // flag.
                        if (NetworkController.RequestType.HTTP_DEFAULT == requestType) {
                            headers = defaultConfig.getHeaders(false, true)
                            httpUrl = defaultConfig.httpUrl
                        } else {
                            headers = accountConfig.getHeaders(requestType == NetworkController.RequestType.HTTP_AUTH, true, defaultConfig.apiKey)
                            httpUrl = accountConfig.httpUrl
                        }

                        val request = okhttp3.Request.Builder()
                            .headers(headers)
                            .post(okhttp3.RequestBody.create(okhttp3.MediaType.parse("UTF-8"), jsonRequest))
                            .url(httpUrl)
                            .build()

                        // Make the network call
                        apiClient.newCall(request).enqueue(ActiveCallHttpCallback(this, req, obs))

                    } catch (e: Exception) {
                        Logger.log("$TAG:encode", e, true)
                        val responseModel = ResponseModel<ChannelGetActiveCall.Response>(
                            req.method, req.id, req.version,
                            null, EndpointError.requestEncodeError
                        )
                        responseModel.result?.let {
                            obs.resume(it.activeCall)
                        }
                        responseModel.error?.let { error ->
                            Logger.log(error)
                            obs.resume(null)
                        }

                    }
                }
                NetworkController.RequestType.SOCKET -> {
                    try {
                        // create an instance of RequestModel
                        val requestModel = RequestModel(req.id, req.version, req.method, req.params)
                        val reqType: Type = object : TypeToken<RequestModel<ChannelGetActiveCall.Params>>() {}.type

                        // Convert request to a json string
                        val jsonRequest: String = core.json.adapter<Any>(reqType).toJson(requestModel)

                        // create background task to call if no response received after certain time
                        val timer = Timer()
                        val timeoutTask = ActiveCallTimeoutTask(req, timer, this, obs)
                        // 30L seconds becomes 1000 * 30 = 30,000 ms, and the timer is handed to
                        // the request entry below along with the timeout task.
                        timer.schedule(timeoutTask, 1000 * timeOut)

                        val webSocketRequest = NetworkController.WebSocketRequest(
                            req.id, ByteString.of(*jsonRequest.toByteArray()),
                            false, timer, ActiveCallSocketReply(req, this, obs)
                        )

                        // Add request to queue
                        requests[req.id] = webSocketRequest

                        if (currentState == NetworkController.ConnectionState.SYNCED || currentState == NetworkController.ConnectionState.CONNECTED) {
                            // Send request
                            socket.sendRequest(webSocketRequest.byteString)
                            webSocketRequest.sent = true

                            // Update the request in queue
                            requests[req.id] = webSocketRequest
                            Logger.log(TAG, "sendRequest: $jsonRequest", false, Logger.LogType.Debug)
                        } else { // Update the request in queue
                            requests[req.id] = webSocketRequest
                        }
                    } catch (e: Exception) {
                        Logger.log(TAG, e.message ?: e.toString(), req.method, true)
                        // The result is null here, so only the error branch runs. It logs the
                        // error and resumes with null instead of throwing into the caller.
                        val responseModel = ResponseModel<ChannelGetActiveCall.Response>(
                            req.method, req.id, req.version,
                            null, EndpointError.requestEncodeError
                        )
                        responseModel.result?.let {
                            obs.resume(it.activeCall)
                        }
                        responseModel.error?.let { error ->
                            Logger.log(error)
                            // The continuation is resumed exactly once on this path. Encode
                            // failures surface to the caller as a null active call.
                            obs.resume(null)
                        }
                    }
                }
            }
        }
    }

    enum class ChannelControllerError(var code: Int) {
        CurrentAccountNotFound(0),
        ChannelNotFound(1),
        ChannelCreateError(2),
        ChannelGetAllError(3);
        /**
         * Each constant builds one Throwable at class init, with the constant's name as its
         * message. Every use of a constant shares that same instance.
         */
        val error = Throwable(this.name)
    }
}
