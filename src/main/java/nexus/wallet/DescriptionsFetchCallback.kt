/*
 * Decides whether descriptions already at hand can be returned or must be fetched again, and on a
 * fetch sends a DescriptionsGet request over the network controller's socket. A short or empty
 * array from the caller triggers the request, while a full one is emitted straight to the Rx
 * emitter. The socket request is stored in the controller's request map under its id, guarded by a
 * Timer that runs DescriptionsTimeout, and answered through DescriptionsHandler. Encoding failures
 * reach the emitter as requestEncodeError.
 */
package nexus.wallet

import com.squareup.moshi.JsonAdapter
import io.reactivex.rxjava3.core.ObservableEmitter
import java.util.Timer
import java.util.UUID
import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.RequestModel
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import nexus.wallet.common.Descriptions
import nexus.wallet.methods.descriptions.DescriptionsGet
import okhttp3.Headers
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody
import okio.ByteString

/**
 * Invoked with the descriptions found for sourceIds; controller, obs and language are handed on to
 * the timeout, reply and store helpers, so all of them complete the same emitter.
 */
internal class DescriptionsFetchCallback internal constructor(private val sourceIds: Array<String>, private val language: String, private val obs: ObservableEmitter<Array<Descriptions>>, private val controller: WalletController): Function1<Array<Descriptions>, Unit> {

    override fun invoke(descs: Array<Descriptions>) {
        // A full hit needs exactly one description per source id: 3 ids with 2 found entries, or
        // no entries at all, both go to the network. With empty sourceIds and empty descs the
        // request is still built, because isEmpty is checked first.
        if (descs.isEmpty() || descs.size != sourceIds.size) {
            descs.let {
                val params = DescriptionsGet.Params(language, sourceIds)
                val req = DescriptionsGet(params)

                val nw = NCPCore.getInstance().network

                // The request always goes over the socket, with a 30 second timeout
                val type = NetworkController.RequestType.SOCKET
                val timeOut = 30L

                when (type) {
                    NetworkController.RequestType.HTTP,
                    NetworkController.RequestType.HTTP_AUTH,
                    NetworkController.RequestType.HTTP_DEFAULT -> {
                        req.id = UUID.randomUUID().toString()

                        try {
                            val request = RequestModel(req.id, req.version, req.method, req.params)

                            val adapter: JsonAdapter<RequestModel<DescriptionsGet.Params>> = nw.core.json.adapter(DescriptionsRequestToken().type)
                            val data = adapter.toJson(request)

                            Logger.log(nw.TAG, "request: $data", false)

                            val url: String
                            val headers: Headers

                            if (type === NetworkController.RequestType.HTTP_DEFAULT) {
                                headers = nw.defaultConfig.getHeaders(false, true)
                                url = nw.defaultConfig.httpUrl
                            } else {
                                headers = nw.accountConfig.getHeaders(type === NetworkController.RequestType.HTTP_AUTH, true, nw.defaultConfig.apiKey)
                                url = nw.accountConfig.httpUrl
                            }

                            nw.apiClient.newCall(
                                Request.Builder()
                                    .headers(headers)
                                    .post(
                                        RequestBody.create(
                                            "UTF-8".toMediaTypeOrNull(), data
                                        )
                                    )
                                    .url(url).build()
                            ).enqueue(DescriptionsCallback(nw, req, controller, obs, language))

                        } catch (e: Exception) {
                            val errMsg = "${nw.TAG}:encode"
                            Logger.log(errMsg, e, true)

                            ResponseModel<DescriptionsGet.Response>(
                                req.method,
                                req.id,
                                req.version,
                                error = EndpointError.requestEncodeError
                            ).also { response ->
                                val resp = response.result

                                if (resp != null) {
                                    if (resp.descriptions.isNotEmpty()) {
                                        try {
                                            controller.core.database.run(DescriptionsStore(resp, obs, language))
                                        } catch (e: Exception) {
                                            Logger.log("WalletController", e, true)
                                            obs.onError(e)
                                        }
                                    } else obs.tryOnError(WalletController.WalletControllerError.descriptionsNotFound.error)
                                }

                                response.error?.let { error ->
                                    Logger.log(error)
                                    obs.tryOnError(error)
                                }
                            }
                        }
                    }
                    NetworkController.RequestType.SOCKET -> {
                        try {
                            // The wrapped request carries req.id, which also keys the entry in
                            // nw.requests below.
                            val request = RequestModel(req.id, req.version, req.method, req.params)

                            // A type token supplies the full parameterised RequestModel type,
                            // since Moshi cannot recover the generic parameter from the value at
                            // runtime.
                            val data =
                                nw.core.json.adapter<RequestModel<DescriptionsGet.Params>>(DescriptionsRequestToken2().type).toJson(
                                    request
                                )

                            // A new Timer per request, passed both to the timeout task and to the
                            // stored WebSocketRequest.
                            val timer = Timer()
                            // Fires once after 1000 * 30 = 30000 ms; it is armed before the
                            // connection state is checked, so the countdown also covers time spent
                            // waiting unsent.
                            timer.schedule(DescriptionsTimeout(req, timer, nw, controller, obs, language), 1000 * timeOut)

                            // Bundles the id, the JSON as UTF-8 bytes, a sent flag starting false,
                            // the timer and the DescriptionsHandler that receives the reply.
                            val wsReq = NetworkController.WebSocketRequest(
                                req.id,
                                ByteString.of(*data.toByteArray()),
                                false,
                                timer,
                                DescriptionsHandler(req, nw, controller, obs, language)
                            )

                            // Writes the bytes to the socket, then marks the request as sent and
                            // stores it again under req.id so the map holds the updated entry.
                            fun send(r: NetworkController.WebSocketRequest) {
                                nw.socket.sendRequest(r.byteString)
                                r.sent = true
                                nw.requests[req.id] = r
                                Logger.log(nw.TAG, "sendRequest: $data", false, Logger.LogType.Debug)
                            }

                            // Registered before any send, so the entry exists whatever the
                            // connection state turns out to be.
                            nw.requests[req.id] = wsReq

                            // Only SYNCED and CONNECTED count as usable; in any other state the
                            // request stays in nw.requests with sent still false.
                            if (nw.currentState == NetworkController.ConnectionState.SYNCED ||
                                nw.currentState == NetworkController.ConnectionState.CONNECTED
                            ) {
                                send(wsReq)
                            } else {
                                nw.requests[req.id] = wsReq
                                // Returns with the request pending; nothing is emitted to obs on
                                // this path.
                                return
                            }
                        } catch (e: Exception) {
                            // Any failure while encoding, scheduling the timer or sending lands
                            // here and is logged with the method name.
                            Logger.log(nw.TAG, e.message ?: "$e", req.method, true)

                            // The response is built with a null result and
                            // EndpointError.requestEncodeError, so of the branches below only the
                            // error one reaches obs.
                            ResponseModel<DescriptionsGet.Response>(
                                req.method,
                                req.id,
                                req.version,
                                null,
                                EndpointError.requestEncodeError
                            ).also { response ->
                                val resp = response.result

                                if (resp != null) {
                                    if (resp.descriptions.isNotEmpty()) {
                                        try {
                                            controller.core.database.run(DescriptionsStore(resp, obs, language))
                                        } catch (e: Exception) {
                                            Logger.log("WalletController", e, true)
                                            obs.onError(e)
                                        }
                                    } else obs.tryOnError(WalletController.WalletControllerError.descriptionsNotFound.error)
                                }

                                response.error?.let { error ->
                                    Logger.log(error)
                                    // tryOnError does not throw if obs is already disposed or
                                    // terminated.
                                    obs.tryOnError(error)
                                }
                            }
                        }
                    }
                    else -> {}
                }
            }
        } else {
            // Counts match and are non-zero: the array is emitted once and the stream completes
            // with no network call.
            obs.onNext(descs)
            obs.onComplete()
        }
    }

}
