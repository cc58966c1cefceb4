/*
 * Handles the reply to a source lookup made for a profile. The reply arrives either over HTTP
 * through the OkHttp callback methods or as a raw socket string through invoke. Each path decodes
 * the reply into a ResponseModel of SourceGet.Response. A result starts a follow-up descriptions
 * request for the profile's sourceID in the current language, while an error is logged and passed
 * to the shared emitter. The follow-up is handed to ProfileSourceRequestCallback,
 * ProfileSourceRequestTimeout or ProfileSourceResponseHandler, each receiving the same database,
 * controller, profile, source and emitter.
 */
package nexus.wallet

import com.bloomberg.selekt.android.SQLiteDatabase
import io.reactivex.rxjava3.core.ObservableEmitter
import java.io.IOException
import java.util.Timer
import java.util.UUID
import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.RequestModel
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import nexus.wallet.methods.descriptions.DescriptionsGet
import nexus.wallet.methods.profile.ProfileSourceGet
import nexus.wallet.methods.source.SourceGet
import nexus.wallet.models.ProfileSourceObject
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.ByteString

/**
 * Implements both the OkHttp Callback and a function type taking the socket reply string, so one
 * object can serve either transport for the same request.
 */
internal class ProfileSourceCallback(
    private val networkController: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val profile: ProfileSourceGet.Response,
    private val database: SQLiteDatabase,
    private val controller: WalletController,
    private val emitter: ObservableEmitter<ProfileSourceObject>
):Callback, (String?) -> Unit {
    /**
     * Transport failures arrive here with no response at all; they are reported as a network
     * error, not a decode error.
     */
    override fun onFailure(call: Call, e: IOException) {
        Logger.log(networkController.tag + ":onFailure", e, true)
        handleNetworkError()
    }

    override fun onResponse(call: Call, response: Response) {
        // An OkHttp body can be read only once, so it is kept as a string for both the log line
        // and the decoding.
        val bodyString = response.body?.string()
        Logger.log(networkController.tag, "responseBody: $bodyString")
        // A non-successful status or a missing body is treated as a network failure and is not
        // decoded.
        if (!response.isSuccessful || bodyString == null) {
            handleNetworkError()
            return
        }
        try {
            // SourceGetResponseType supplies the generic type so the adapter can build the nested
            // ResponseModel; a null decode result counts as a network error.
            val decoded = networkController.core.json
                .adapter<ResponseModel<SourceGet.Response>>(SourceGetResponseType().type)
                .fromJson(bodyString)
            if (decoded == null) {
                handleNetworkError()
                return
            }
            // Result and error are checked independently, so a reply carrying both would start the
            // descriptions request and also signal the error.
            val source = decoded.result
            if (source != null) {
                sendDescriptionsRequest(source)
            }
            val err = decoded.error
            if (err != null) {
                Logger.log(err)
                emitter.onError(err)
            }
        } catch (e: Exception) {
            // Any exception thrown inside the try block is logged and mapped to a network error,
            // matching the failed-HTTP path.
            Logger.log(networkController.tag + ":decode", e, true)
            handleNetworkError()
        }
    }

    /**
     * The reply to the same request sent over the socket. A missing or undecodable reply is a
     * decode error.
     */
    override fun invoke(responseData: String?) {
        // Built up front so that a null reply and a throwing decode both fall back to the same
        // model, which has null passed as its result and carries requestDecodeError.
        val decodeError = ResponseModel<SourceGet.Response>(request.method, request.id, request.version, null, EndpointError.requestDecodeError)
        val decoded = try {
            responseData?.let {
                networkController.core.json
                    .adapter<ResponseModel<SourceGet.Response>>(SourceGetResponseType().type)
                    .fromJson(it)
            } ?: decodeError
        } catch (e: Exception) {
            Logger.log(networkController.tag, e.message ?: e.toString(), request.method, true)
            decodeError
        }
        decoded.result?.let { sendDescriptionsRequest(it) }
        decoded.error?.let {
            Logger.log(it)
            emitter.onError(it)
        }
    }

    /**
     * Wraps requestNetworkError in a ResponseModel with null passed as its result, then runs the
     * same result and error checks as a decoded reply.
     */
    private fun handleNetworkError () {
        val error = ResponseModel<SourceGet.Response>(request.method, request.id, request.version, null, EndpointError.requestNetworkError)
        val source = error.result
        if (source != null) {
            sendDescriptionsRequest(source)
        }
        val err = error.error
        if (err != null) {
            Logger.log(err)
            emitter.onError(err)
        }
    }

    /**
     * Sends one DescriptionsGet for the profile's sourceID in the current language; the found
     * source travels with it to whichever handler receives the outcome.
     */
    private fun sendDescriptionsRequest (source: SourceGet.Response) {
        val currentLanguage = NCPCore.currentLanguage
        val descriptionsRequest = DescriptionsGet(DescriptionsGet.Params(currentLanguage, arrayOf(profile.sourceID)))
        val network = NCPCore.instance.network
        val type = NetworkController.RequestType.SOCKET
        // In seconds, converted to milliseconds when the timer is scheduled.
        val timeOut = 30L
        when (type) {
            NetworkController.RequestType.HTTP,
            NetworkController.RequestType.HTTP_AUTH,
            NetworkController.RequestType.HTTP_DEFAULT -> {
                try {
                    // Each HTTP attempt gets a new random id, which is then copied into the
                    // request model.
                    descriptionsRequest.id = UUID.randomUUID().toString()
                    val requestModel = RequestModel(descriptionsRequest.id, descriptionsRequest.version, descriptionsRequest.method, descriptionsRequest.params)
                    val encoded = network.core.json
                        .adapter<RequestModel<DescriptionsGet.Params>>(DescriptionsRequestToken().type)
                        .toJson(requestModel)
                    Logger.log(network.tag, "request: $encoded", false)
                    val headers: Headers
                    val url: String
                    // HTTP_DEFAULT takes headers and URL from the default configuration; the other
                    // HTTP types use the account configuration, request authorised headers only
                    // for HTTP_AUTH, and pass the default API key.
                    if (NetworkController.RequestType.HTTP_DEFAULT == type) {
                        headers = network.defaultConfig.getHeaders(false, true)
                        url = network.defaultConfig.httpUrl
                    } else {
                        headers = network.accountConfig.getHeaders(type == NetworkController.RequestType.HTTP_AUTH, true, network.defaultConfig.apiKey)
                        url = network.accountConfig.httpUrl
                    }
                    val call = network.apiClient.newCall(
                        Request.Builder()
                            .headers(headers)
                            .post(encoded.toRequestBody("UTF-8".toMediaTypeOrNull()))
                            .url(url)
                            .build()
                    )
                    // The callback receives the same source, profile, database, controller and
                    // emitter as the socket handlers.
                    call.enqueue(ProfileSourceRequestCallback(network, descriptionsRequest, database, controller, profile, source, emitter))
                } catch (ex: Exception) {
                    Logger.log(network.tag + ":encode", ex, true)
                    // Encoding or enqueue failures are reported as an encode error for the
                    // descriptions request.
                    reportEncodeError(descriptionsRequest, source)
                }
            }
            NetworkController.RequestType.SOCKET -> {
                try {
                    // The id already on descriptionsRequest keys both the WebSocketRequest and
                    // network.requests, so a reply or a timeout can be matched to this request.
                    val requestModel = RequestModel(descriptionsRequest.id, descriptionsRequest.version, descriptionsRequest.method, descriptionsRequest.params)
                    val adapter = network.core.json
                        .adapter<RequestModel<DescriptionsGet.Params>>(DescriptionsRequestToken().type)
                    val encoded: String = adapter.toJson(requestModel)
                    val timer = Timer()
                    // ProfileSourceRequestTimeout fires after 30000 ms. The timer is also handed to
                    // the WebSocketRequest.
                    timer.schedule(ProfileSourceRequestTimeout(descriptionsRequest, timer, network, database, controller, profile, source, emitter), 1000 * timeOut)
                    // The UTF-8 bytes of the JSON are wrapped as an okio ByteString, the form the
                    // socket sends.
                    val byteString = ByteString.of(*encoded.toByteArray(Charsets.UTF_8))
                    val webSocketRequest = NetworkController.WebSocketRequest(descriptionsRequest.id, byteString, false, timer,
                        ProfileSourceResponseHandler(descriptionsRequest, network, database, controller, profile, source, emitter))
                    // Registered before the state check, so the entry exists whether the request
                    // is sent now or later; the later assignments store the same object under the
                    // same key.
                    network.requests[descriptionsRequest.id] = webSocketRequest
                    // Stays queued until the socket is connected
                    if (network.currentState != NetworkController.ConnectionState.SYNCED
                        && network.currentState != NetworkController.ConnectionState.CONNECTED) {
                        network.requests[descriptionsRequest.id] = webSocketRequest
                    } else {
                        // When the state is CONNECTED or SYNCED, the bytes go out at once and the
                        // stored request is marked sent.
                        network.socket.sendRequest(webSocketRequest.byteString)
                        webSocketRequest.sent = true
                        network.requests[descriptionsRequest.id] = webSocketRequest
                        Logger.log(network.tag, "sendRequest: $encoded", false, Logger.LogType.Debug)
                    }
                } catch (ex: Exception) {
                    Logger.log(network.tag, ex.message ?: ex.toString(), descriptionsRequest.method, true)
                    reportEncodeError(descriptionsRequest, source)
                }
            }
            else -> {}
        }
    }

    /**
     * Mirrors reply handling for a failed encode. With a result, its first description would be
     * saved through ProfileSourceSaveAction on the core database, and an empty list would end in
     * descriptionsNotFound. Here null is passed as the result and requestEncodeError as the error,
     * which goes to the emitter.
     */
    private fun reportEncodeError (descriptionsRequest: DescriptionsGet, source: SourceGet.Response) {
        val error = ResponseModel<DescriptionsGet.Response>(descriptionsRequest.method, descriptionsRequest.id, descriptionsRequest.version, null, EndpointError.requestEncodeError)
        val details = error.result
        if (details != null) {
            // Only the first entry is used; for a list of two descriptions, index 0 is saved and
            // the other is ignored.
            val descriptions = details.descriptions.firstOrNull()
            if (descriptions != null) {
                NCPCore.instance.database.run(ProfileSourceSaveAction(controller, profile, source, descriptions, emitter))
            } else {
                emitter.onError(WalletController.WalletControllerError.descriptionsNotFound.error)
            }
        }
        val err = error.error
        if (err != null) {
            Logger.log(err)
            emitter.onError(err)
        }
    }
}
