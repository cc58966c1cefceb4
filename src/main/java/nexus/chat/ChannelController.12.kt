package nexus.chat

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.Timer
import java.util.UUID
import kotlin.coroutines.resume
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import nexus.chat.methods.chat.UpdateParticipantDelivery
import nexus.chat.models.ChannelMemberObject
import nexus.chat.models.ChannelObject
import nexus.chat.models.ChannelRoleObject
import nexus.chat.models.MessageObject
import nexus.core.controllers.NetworkController
import nexus.core.kit.AnyController
import nexus.core.methods.EndpointError
import nexus.core.methods.RequestModel
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okio.ByteString

class ChannelController: AnyController() {
    fun deleteChannelLocal(
        localChannelIds: Array<String>
    ) {
        // Runs on the chat kit scope, so this returns before the rows are deleted.
        getChatKit(core).scope.launch {
            core.database.run(ChannelDeleteLocalAction(localChannelIds))
        }
    }

    /**
     * Local rows are wiped synchronously, and the coroutine resumes only after requestAllChannels
     * returns. The result is always true.
     */
    suspend fun deleteAllAndSyncChannels(): Boolean = suspendCancellableCoroutine { obs ->
        core.database.run {
            MessageObject.deleteAll(this)
            ChannelObject.deleteAll(this)
            ChannelRoleObject.deleteAll(this)
            ChannelMemberObject.deleteAll(this)
            // Unread counts are recalculated after the deletes, so they reflect the emptied store.
            getChatKit(core).message.calculateUnreadMessages()
            // Listeners are told the channels were removed before the resync starts.
            getChatKit(core).channelsRemoved.accept(true)
        }
        getChatKit(core).scope.launch {
            requestAllChannels(0, true)
            obs.resume(true)
        }
    }

    fun requestUpdateDelivery(
        accountId: String,
        deliveryOption: Int,
        snoozeTtl: Double? = null
    ): Observable<UpdateParticipantDelivery.Response> {
        // The work runs on the io scheduler, and results and errors arrive on the Android main
        // thread.
        return Observable.create<UpdateParticipantDelivery.Response> { emitter ->
            val params = UpdateParticipantDelivery.Params(accountId, deliveryOption, snoozeTtl)
            val req = UpdateParticipantDelivery(params)
            val type = NetworkController.RequestType.SOCKET
            // In seconds. The timer below takes milliseconds, so 30 becomes 30000.
            val timeOut = 30L
            when (type) {
                NetworkController.RequestType.HTTP, NetworkController.RequestType.HTTP_AUTH, NetworkController.RequestType.HTTP_DEFAULT -> {
                    try {
                        // Each HTTP call gets a fresh random id.
                        req.id = UUID.randomUUID().toString()
                        val data = RequestModel(
                            req.id, req.version, req.method, req.params
                        )
                        val adapter = core.network.core.json.adapter<RequestModel<*>>(RequestUpdateDeliveryType().type)
                        val encoded = adapter.toJson(data)
                        Logger.log(core.network.TAG, "request: $encoded", false)
                        val headers: Headers
                        val url: String
                        // The default config takes no auth token or API key. Account calls pass
                        // the default API key and add auth only for HTTP_AUTH.
                        if (type == NetworkController.RequestType.HTTP_DEFAULT) {
                            headers = core.network.defaultConfig.getHeaders(false, true)
                            url = core.network.defaultConfig.httpUrl
                        } else {
                            headers = core.network.accountConfig.getHeaders(
                                type == NetworkController.RequestType.HTTP_AUTH,
                                true,
                                core.network.defaultConfig.apiKey
                            )
                            url = core.network.accountConfig.httpUrl
                        }
                        core.network.apiClient.newCall(
                            Request.Builder().headers(headers).post(
                                RequestBody.create(
                                    MediaType.parse("UTF-8"), encoded
                                )
                            ).url(url).build()
                        ).enqueue(RequestUpdateDeliveryHttpCallback(core.network, req, emitter))
                    } catch (ex: Exception) {
                        Logger.log(core.network.TAG + ":encode", ex, true)
                        // The result is null here, so only the error branch below fires.
                        val res = ResponseModel<UpdateParticipantDelivery.Response>(
                            req.method, req.id, req.version, null, EndpointError.requestEncodeError
                        )
                        res.result?.let {
                            emitter.onNext(it)
                            emitter.onComplete()
                        }
                        res.error?.let {
                            Logger.log(it)
                            // tryOnError avoids routing the error to the global handler if the
                            // subscriber has already disposed.
                            emitter.tryOnError(it)
                        }
                    }
                }
                NetworkController.RequestType.SOCKET -> {
                    core.network.run {
                        try {
                            val data = RequestModel(
                                req.id, req.version, req.method, req.params
                            )
                            val json = core.json.adapter<RequestModel<*>>(RequestUpdateDeliverySocketType().type).toJson(data)
                            // Each request gets its own Timer. The timeout task and the socket
                            // request both hold it.
                            val timeout = Timer()
                            timeout.schedule(
                                RequestUpdateDeliveryTimeout(
                                    req, timeout, this, emitter
                                ), timeOut * 1000
                            )
                            val webSocketRequest = NetworkController.WebSocketRequest(
                                req.id,
                                ByteString.of(*json.toByteArray()),
                                false,
                                timeout,
                                RequestUpdateDeliverySocketCallback(req, this, emitter)
                            )
                            // Registered by id before sending, so a reply or timeout can find it
                            // whether or not the socket is up.
                            requests[req.id] = webSocketRequest
                            // Only send right away when the socket is up; otherwise the request stays queued
                            if (currentState == NetworkController.ConnectionState.SYNCED || currentState == NetworkController.ConnectionState.CONNECTED) {
                                socket.sendRequest(webSocketRequest.byteString)
                                // Marks that this request has already gone out on the socket.
                                webSocketRequest.sent = true
                                requests[req.id] = webSocketRequest
                                Logger.log(TAG, "sendRequest: $json", false, Logger.LogType.Debug)
                            } else {
                                requests[req.id] = webSocketRequest
                            }
                        } catch (ex: Exception) {
                            Logger.log(TAG, ex.message ?: ex.toString(), req.method, true)
                            // The result is null here, so onNext and onComplete never run and only
                            // the error branch fires.
                            val res = ResponseModel<UpdateParticipantDelivery.Response>(
                                req.method, req.id, req.version, null, EndpointError.requestEncodeError
                            )
                            res.result?.let {
                                emitter.onNext(it)
                                emitter.onComplete()
                            }
                            res.error?.let {
                                Logger.log(it)
                                emitter.tryOnError(it)
                            }
                        }
                    }
                }
            }
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }
}
