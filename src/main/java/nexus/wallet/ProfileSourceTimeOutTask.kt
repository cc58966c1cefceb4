/*
 * Runs when the timer for a pending source request fires. It emits a request-timeout error on the
 * ProfileSourceObject emitter, cancels that timer, drops the request from the network controller's
 * pending map and logs the timeout. When the timeout response holds a result, it first starts a
 * descriptions lookup for the profile's source in the current language. The lookup goes either as
 * an HTTP post through the core network client or as a websocket request with its own 30-second
 * timeout task. The HTTP callback, socket handler, socket timeout and encode-failure save action
 * are all handed the same controller, profile, result and emitter.
 */
package nexus.wallet

import android.util.Log
import com.bloomberg.selekt.android.SQLiteDatabase
import io.reactivex.rxjava3.core.ObservableEmitter
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.RequestModel
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import nexus.wallet.common.Descriptions
import nexus.wallet.methods.descriptions.DescriptionsGet
import nexus.wallet.methods.profile.ProfileSourceGet
import nexus.wallet.methods.source.SourceGet
import nexus.wallet.models.ProfileSourceObject
import okhttp3.Headers
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody
import okio.ByteString

/**
 * request is the call that timed out, and timer is the Timer that scheduled this task; network is
 * where request is registered, while the descriptions lookup below goes through
 * NCPCore.instance.network.
 */
class ProfileSourceTimeOutTask(
    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val network: NetworkController,
    private val profile: ProfileSourceGet.Response,
    private val sqliteDb: SQLiteDatabase,
    private val controller: WalletController,
    private val emitter: ObservableEmitter<ProfileSourceObject>
) : TimerTask() {
    /**
     * Order: optional descriptions lookup, then error emission, then cleanup of the timer and the
     * pending-request entry; cleanup runs even after onError.
     */
    override fun run() {
        // Arguments are method, id, version, result, error, so the response echoes the timed-out
        // request's identity with a null result and the timeout error.
        val response: ResponseModel<SourceGet.Response> = ResponseModel(
            request.method,
            request.id,
            request.version,
            null,
            EndpointError.requestTimeOutError
        )

        // it is the SourceGet.Response result that is passed into every follow-up handler and save
        // action below.
        response.result?.let {
            // Params carry the current language and a one-element array holding profile.sourceID.
            val descRequest =
                DescriptionsGet(DescriptionsGet.Params(NCPCore.currentLanguage, arrayOf(profile.sourceID)))
            val descNetwork = NCPCore.instance.network
            val requestType = NetworkController.RequestType.SOCKET
            // Seconds; it is multiplied by 1000 when scheduled, giving 30000 ms.
            val timeOut = 30L
            // Chooses transport: the three HTTP variants post the encoded JSON through apiClient,
            // while SOCKET registers a websocket request under its id.
            when (requestType) {
                NetworkController.RequestType.HTTP,
                NetworkController.RequestType.HTTP_AUTH,
                NetworkController.RequestType.HTTP_DEFAULT -> {
                    try {
                        // A fresh UUID is set before the RequestModel is built, so the encoded
                        // body and the callback see the same id.
                        descRequest.id = UUID.randomUUID().toString()
                        val requestModel = RequestModel(
                            descRequest.id,
                            descRequest.version,
                            descRequest.method,
                            descRequest.params
                        )
                        // The token's type keeps the generic arguments the JSON adapter needs to
                        // encode RequestModel<DescriptionsGet.Params>.
                        val reqType = DescriptionsParamsTypeToken().type
                        val jsonAdapter = descNetwork.core.json.adapter<RequestModel<DescriptionsGet.Params>>(reqType)
                        val encoded = jsonAdapter.toJson(requestModel)
                        Logger.log(descNetwork.TAG, "request: $encoded", false)

                        val headers: Headers
                        val url: String
                        // HTTP_DEFAULT uses the default config's headers and URL; HTTP and
                        // HTTP_AUTH use the account config.
                        if (NetworkController.RequestType.HTTP_DEFAULT == requestType) {
                            headers = descNetwork.defaultConfig.getHeaders(false, true)
                            url = descNetwork.defaultConfig.httpUrl
                        } else {
                            // The auth flag is true only for HTTP_AUTH, and the API key always
                            // comes from the default config, even for the account URL.
                            headers = descNetwork.accountConfig.getHeaders(
                                requestType == NetworkController.RequestType.HTTP_AUTH,
                                true,
                                descNetwork.defaultConfig.apiKey
                            )
                            url = descNetwork.accountConfig.httpUrl
                        }
                        val call = descNetwork.apiClient.newCall(
                            Request.Builder()
                                .headers(headers)
                                .post(RequestBody.create("UTF-8".toMediaTypeOrNull(), encoded))
                                .url(url)
                                .build()
                        )
                        // enqueue is asynchronous, so run continues to the timeout error and
                        // cleanup without waiting for the descriptions reply.
                        call.enqueue(
                            ProfileSourceRequestCallback(
                                descNetwork,
                                descRequest,
                                sqliteDb,
                                controller,
                                profile,
                                it,
                                emitter
                            )
                        )
                    } catch (e: Exception) {
                        // Any exception from encoding, header building or enqueueing lands here
                        // and is turned into a synthetic failure response.
                        Logger.log("${descNetwork.TAG}:encode", e, true)

                        // Same argument order as above: no result and requestEncodeError as the
                        // error.
                        val descResponse = ResponseModel<DescriptionsGet.Response>(
                            descRequest.method,
                            descRequest.id,
                            descRequest.version,
                            null,
                            EndpointError.requestEncodeError
                        )

                        descResponse.result?.let { localDescriptions ->
                            val description = localDescriptions.descriptions.firstOrNull()
                            when (description) {
                                is Descriptions -> {
                                    // A Descriptions entry is saved through the core database
                                    // together with the profile and source result.
                                    NCPCore.instance.database.run(
                                        ProfileSourceSaveAction(
                                            controller,
                                            profile,
                                            it,
                                            description,
                                            emitter
                                        )
                                    )
                                }
                                else -> emitter.onError(WalletController.WalletControllerError.descriptionsNotFound.error)
                            }
                        }

                        // The encode error is logged and sent to the emitter, ending the stream
                        // with that error.
                        descResponse.error?.let {
                            Logger.log(it)
                            emitter.onError(it)
                        }
                    }
                }
                NetworkController.RequestType.SOCKET -> {
                    try {
                        // Unlike the HTTP branch, no new UUID is assigned, so the id is whatever
                        // descRequest already holds.
                        val requestModel = RequestModel(
                            descRequest.id,
                            descRequest.version,
                            descRequest.method,
                            descRequest.params
                        )
                        val reqType = DescriptionsParamsTypeToken().type
                        val adapter = descNetwork.core.json.adapter<RequestModel<DescriptionsGet.Params>>(reqType)
                        val json = adapter.toJson(requestModel)

                        // Timer
                        var descTimeOutTimer: Timer? = Timer()
                        // The timer is scheduled before any send, so the 30000 ms also counts time
                        // spent waiting for a connection.
                        descTimeOutTimer?.schedule(
                            ProfileSourceRequestTimeout(
                                descRequest,
                                descTimeOutTimer!!,
                                descNetwork,
                                sqliteDb,
                                controller,
                                profile,
                                it,
                                emitter
                            ),
                            1000 * timeOut
                        )

                        // Bundles the id, the encoded bytes, a false flag, the timeout timer and
                        // the response handler, so the pending entry carries everything needed to
                        // finish the lookup.
                        val socketRequest = NetworkController.WebSocketRequest(
                            descRequest.id,
                            ByteString.of(*json.toByteArray()),
                            false,
                            descTimeOutTimer,
                            ProfileSourceResponseHandler(
                                descRequest,
                                descNetwork,
                                sqliteDb,
                                controller,
                                profile,
                                it,
                                emitter
                            )
                        )
                        // Registered under the id before any send, so the entry exists whether or
                        // not the socket is ready.
                        descNetwork.requests[descRequest.id] = socketRequest

                        // Sends immediately only when the connection is SYNCED or CONNECTED.
                        if (descNetwork.currentState == NetworkController.ConnectionState.SYNCED || descNetwork.currentState == NetworkController.ConnectionState.CONNECTED) {
                            descNetwork.socket.sendRequest(socketRequest.byteString)
                            // Marks the request as sent and stores it again under the same id,
                            // replacing the earlier entry.
                            socketRequest.sent = true
                            descNetwork.requests[descRequest.id] = socketRequest
                            Logger.log(descNetwork.TAG, "sendRequest: $json", false, Logger.LogType.Debug)
                        } else {
                            // Otherwise the request stays in the map with sent unchanged, waiting
                            // for a later send.
                            descNetwork.requests[descRequest.id] = socketRequest
                        }
                    } catch (e: Exception) {
                        // Logs the message, or the exception text when there is no message, tagged
                        // with the request method.
                        Logger.log(
                            descNetwork.TAG,
                            e.message ?: e.toString(),
                            descRequest.method,
                            true
                        )

                        val descResponse = ResponseModel<DescriptionsGet.Response>(
                            descRequest.method,
                            descRequest.id,
                            descRequest.version,
                            null,
                            EndpointError.requestEncodeError
                        )

                        // Same handling as the HTTP catch: save the first Descriptions entry or
                        // fail with descriptionsNotFound.
                        descResponse.result?.let { localDescriptions ->
                            val description = localDescriptions.descriptions.firstOrNull()
                            when (description) {
                                is Descriptions -> {
                                    NCPCore.instance.database.run(
                                        ProfileSourceSaveAction(
                                            controller,
                                            profile,
                                            it,
                                            description,
                                            emitter
                                        )
                                    )
                                }
                                else -> emitter.onError(WalletController.WalletControllerError.descriptionsNotFound.error)
                            }
                        }

                        descResponse.error?.let {
                            Logger.log(it)
                            emitter.onError(it)
                        }
                    }
                }
            }


        }

        // The timeout error built at the start is logged and delivered to the emitter here.
        response.error?.let {
            Logger.log(it)
            emitter.onError(it)
        }

        // Cancelling discards any further tasks on the outer timer without interrupting this
        // running task, so the lines below still execute.
        timer.cancel()
        // Removes the timed-out request from the network controller's pending map under its id.
        network.requests.remove(request.id)
        Log.e(network.TAG, "TimeOut: ${request.method}")
    }
}
