/*
 * Loads a wallet profile source in three chained requests and reports the outcome through one
 * RxJava emitter. The OkHttp response to a ProfileSourceGet call is decoded with Moshi, and its
 * sourceID drives a SourceGet request. The source's descriptions are then fetched with
 * DescriptionsGet in the current language, and ProfileSourceSaveAction is run on the core database
 * with all three results. The later requests are put in the network controller's requests map
 * under their id with a 30-second timer, and are sent over the socket at once only when the
 * connection is CONNECTED or SYNCED. Their replies go to other callback and handler classes that
 * get the same database, wallet controller and emitter, and any error carried in a response model
 * is logged and passed to emitter.onError.
 */
package nexus.wallet

import com.bloomberg.selekt.android.SQLiteDatabase
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Types
import io.reactivex.rxjava3.core.ObservableEmitter
import java.io.IOException
import java.util.Timer
import java.util.UUID
import kotlin.text.Charsets
import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.RequestModel
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import nexus.wallet.methods.descriptions.DescriptionsGet
import nexus.wallet.methods.profile.ProfileSourceGet
import nexus.wallet.methods.source.SourceGet
import nexus.wallet.models.ProfileSourceObject
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.ByteString

/**
 * Holds the request being answered and the emitter that receives every error raised here; the
 * database and wallet controller are not used by this class itself but are handed to the
 * callbacks, timeout tasks and handlers of the later stages.
 */
class ProfileSourceResponseCallback(
    private val networkController: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val database: SQLiteDatabase,
    private val walletController: WalletController,
    private val emitter: ObservableEmitter<ProfileSourceObject>
) : Callback {
    /**
     * A transport failure carries no server reply, so the error model is built from the original
     * request's method, id and version with the network error, and reportError passes that error
     * to the emitter.
     */
    override fun onFailure(call: Call, e: IOException) {
        // Network error:
        val responseError = ResponseModel<NetworkObject>(
            request.method,
            request.id,
            request.version,
            null,
            EndpointError.requestNetworkError)
        reportError(responseError)
    }

    override fun onResponse(call: Call, response: Response) {
        // The body can be read only once, so the string is kept both for the log and for decoding;
        // it is null when the response has no body.
        val responseString = response.body?.string()
        Logger.log(networkController.TAG, "responseBody: $responseString")

        val method = this.request.method
        val myId = this.request.id
        val version = this.request.version

        // Decoding is tried only for a 2xx status with a body; any other status, or a missing
        // body, falls to the network-error branch at the end.
        if (response.isSuccessful && responseString != null) {
            try {
                // The adapter is built for the parameterized type
                // ResponseModel<ProfileSourceGet.Response>, so result decodes to the profile
                // source payload; a malformed body throws and is caught below.
                val profileSourceAdapter: JsonAdapter<ResponseModel<ProfileSourceGet.Response>> =
                    networkController.core.json.adapter(
                        Types.newParameterizedType(ResponseModel::class.java, ProfileSourceGet.Response::class.java)
                    )
                // A body decoding to null is handled as a network error:
                val objectResponse = profileSourceAdapter.fromJson(responseString)
                    ?: ResponseModel<ProfileSourceGet.Response>(
                        method,
                        myId,
                        version,
                        null,
                        EndpointError.requestNetworkError)

                // Three outcomes follow: a result starts the SourceGet stage, no result and no
                // error becomes a network error, and no result with an error is left for the
                // reportError call after the branch.
                val profileSourceResponse: ProfileSourceGet.Response? = objectResponse.result

                if (profileSourceResponse != null) {
                    fetchSource(profileSourceResponse)
                } else if (objectResponse.error == null) {
                    // Neither a result nor an error is handled as a network error:
                    reportError(ResponseModel<NetworkObject>(
                        method,
                        myId,
                        version,
                        null,
                        EndpointError.requestNetworkError))
                }
                // Runs on every decoded model, not only when the result is missing; it emits only
                // when the model carries an error, so a model holding both a result and an error
                // both starts fetchSource and emits the error.
                reportError(objectResponse)

            } catch (error: Exception) {
                // Any exception thrown in the try block, including a Moshi decoding failure, is
                // logged under the TAG with a :decode suffix and reported to the emitter as a
                // network error.
                Logger.log("${networkController.TAG}:decode", error, true)
                val responseError = ResponseModel<NetworkObject>(
                    method,
                    myId,
                    version,
                    null,
                    EndpointError.requestNetworkError)
                reportError(responseError)
            }

        } else {
            // Network error:
            val responseError = ResponseModel<NetworkObject>(
                method,
                myId,
                version,
                null,
                EndpointError.requestNetworkError)
            // For a non-2xx status or a missing body, neither the status code nor the body is
            // passed on, only the generic network error.
            reportError(responseError)
        }
    }

    /**
     * Second stage: asks for the source named by the profile source's sourceID. The profile source
     * response is carried into every callback, timeout task and error path, so the later stages
     * receive it together with the source.
     */
    private fun fetchSource(profileSourceResponse: ProfileSourceGet.Response) {
        val params = SourceGet.Params(profileSourceResponse.sourceID)

        val request = SourceGet(params)
        // The controller comes from NCPCore.instance, not from the constructor's
        // networkController, and the local request shadows the class's request field for the rest
        // of this method.
        val networkController = NCPCore.instance.network

        // This value selects the branch of the when below; with SOCKET the request goes down the
        // web socket path with a 30-second timeout.
        val requestType = NetworkController.RequestType.SOCKET
        val timeout: Long = 30
        val requestJsonType = Types.newParameterizedType(RequestModel::class.java, SourceGet.Params::class.java)

        when (requestType) {
            NetworkController.RequestType.HTTP,
            NetworkController.RequestType.HTTP_AUTH,
            NetworkController.RequestType.HTTP_DEFAULT -> {
                try {
                    // The HTTP paths give the request a fresh random UUID before encoding, so the
                    // id in the JSON body is the same one handed to ProfileSourceCallback.
                    request.id = UUID.randomUUID().toString()

                    val requestObject = RequestModel(
                        request.id,
                        request.version,
                        request.method,
                        request.params
                    )
                    val requestJson = networkController.core.json.adapter<RequestModel<*>>(requestJsonType)
                        .toJson(requestObject)

                    Logger.log(networkController.TAG, "request: $requestJson", false)

                    // HTTP_DEFAULT uses the default config's headers, while HTTP and HTTP_AUTH use
                    // the account config, passing true as the first argument only for HTTP_AUTH
                    // and adding the default config's apiKey.
                    val headers = when (requestType) {
                        NetworkController.RequestType.HTTP_DEFAULT -> {
                            networkController.defaultConfig.getHeaders(false, true)
                        }
                        else -> {
                            // Account headers:
                            networkController.accountConfig.getHeaders(
                                requestType == NetworkController.RequestType.HTTP_AUTH,
                                true,
                                networkController.defaultConfig.apiKey
                            )
                        }
                    }
                    // The URL follows the same split as the headers: the default config for
                    // HTTP_DEFAULT, the account config otherwise.
                    val urlPath = when (requestType) {
                        NetworkController.RequestType.HTTP_DEFAULT -> {
                            networkController.defaultConfig.httpUrl
                        }
                        else -> {
                            // Account url:
                            networkController.accountConfig.httpUrl
                        }
                    }

                    val httpRequest = Request.Builder()
                        .headers(headers)
                        .post(requestJson.toRequestBody("UTF-8".toMediaTypeOrNull()))
                        .url(urlPath)
                        .build()

                    val responseCallback =
                        ProfileSourceCallback(
                            networkController,
                            request,
                            profileSourceResponse,
                            database,
                            walletController,
                            emitter)

                    // The call runs asynchronously, and its reply is handled by
                    // ProfileSourceCallback, not by this class.
                    networkController.apiClient.newCall(httpRequest).enqueue(responseCallback)

                } catch (encodeException: Exception) {
                    // An encoding failure sends no request; reportSource receives a model with no
                    // result, so no descriptions are fetched and only the encode error reaches the
                    // emitter.
                    Logger.log("${networkController.TAG}:encode", encodeException, true)
                    reportSource(
                        profileSourceResponse,
                        ResponseModel<SourceGet.Response>(
                            request.method,
                            request.id,
                            request.version,
                            null,
                            EndpointError.requestEncodeError))
                }
            }
            NetworkController.RequestType.SOCKET -> {
                try {
                    // Unlike the HTTP paths, the socket path keeps whatever id the SourceGet
                    // request already holds; that id is both the map key and the id in the encoded
                    // body.
                    val requestObject = RequestModel(
                        request.id,
                        request.version,
                        request.method,
                        request.params
                    )
                    val requestJson = networkController.core.json.adapter<RequestModel<*>>(requestJsonType)
                        .toJson(requestObject)

                    // Timeout task for the pending request:
                    val timer = Timer()
                    // The timer starts before the request is stored or sent, so the limit of 1000
                    // * 30 = 30,000 ms also counts time spent pending while the socket is not
                    // connected; the same Timer object is kept in the WebSocketRequest.
                    timer.schedule(
                        ProfileSourceTimeOutTask(
                            request,
                            timer,
                            networkController,
                            profileSourceResponse,
                            database,
                            walletController,
                            emitter),
                        1000 * timeout)

                    // The JSON is encoded as UTF-8 bytes into an okio ByteString, which is what
                    // socket.sendRequest is given below, and ProfileSourceCallback is attached for
                    // the reply.
                    val webSocketRequest = NetworkController.WebSocketRequest(
                        request.id,
                        ByteString.of(*requestJson.toByteArray(Charsets.UTF_8)),
                        false,
                        timer,
                        ProfileSourceCallback(
                            networkController,
                            request,
                            profileSourceResponse,
                            database,
                            walletController,
                            emitter))
                    // The entry goes into the controller's requests map under the request id
                    // before the connection state is checked, so it is there in both outcomes
                    // below.
                    networkController.requests[request.id] = webSocketRequest

                    // Only a CONNECTED or SYNCED socket gets the request now; in any other state
                    // the request is only kept in the map, unsent.
                    if (networkController.currentState != NetworkController.ConnectionState.SYNCED &&
                        networkController.currentState != NetworkController.ConnectionState.CONNECTED) {
                        // Left pending until the socket is connected:
                        networkController.requests[request.id] = webSocketRequest
                    } else {
                        // After the bytes are sent, sent is set to true on the stored entry and
                        // the debug log records the JSON that went out.
                        networkController.socket.sendRequest(webSocketRequest.byteString)
                        webSocketRequest.sent = true
                        networkController.requests[request.id] = webSocketRequest
                        Logger.log(networkController.TAG, "sendRequest: $requestJson", false, Logger.LogType.Debug)
                    }

                } catch (encodeException: Exception) {
                    // Logs the exception's message, or its toString when the message is null,
                    // together with the method name, then reports the encode error through
                    // reportSource as the HTTP path does.
                    Logger.log(
                        networkController.TAG,
                        encodeException.message ?: encodeException.toString(),
                        request.method,
                        true)
                    reportSource(
                        profileSourceResponse,
                        ResponseModel<SourceGet.Response>(
                            request.method,
                            request.id,
                            request.version,
                            null,
                            EndpointError.requestEncodeError))
                }
            }
            else -> {}
        }
    }

    /**
     * Handles a finished SourceGet model: a result moves on to the descriptions stage, and any
     * error in the model goes to the emitter. In this class it is called only from the two
     * encode-failure paths, whose model has no result.
     */
    private fun reportSource(profileSourceResponse: ProfileSourceGet.Response,
                             sourceResponseObject: ResponseModel<SourceGet.Response>) {
        val sourceResponse: SourceGet.Response? = sourceResponseObject.result

        if (sourceResponse != null) {
            fetchDescriptions(profileSourceResponse, sourceResponse)
        }
        reportError(sourceResponseObject)
    }

    /**
     * Third stage: asks for descriptions in NCPCore.currentLanguage for a one-element array
     * holding the profile source's sourceID, and carries both earlier responses into the callback,
     * timeout task and handler.
     */
    private fun fetchDescriptions(profileSourceResponse: ProfileSourceGet.Response,
                                  sourceResponse: SourceGet.Response) {
        val params = DescriptionsGet.Params(NCPCore.currentLanguage, arrayOf(profileSourceResponse.sourceID))

        val request = DescriptionsGet(params)
        val networkController = NCPCore.instance.network

        val requestType = NetworkController.RequestType.SOCKET
        val timeout: Long = 30
        val requestJsonType = Types.newParameterizedType(RequestModel::class.java, DescriptionsGet.Params::class.java)

        when (requestType) {
            NetworkController.RequestType.HTTP,
            NetworkController.RequestType.HTTP_AUTH,
            NetworkController.RequestType.HTTP_DEFAULT -> {
                try {
                    // As in fetchSource, the HTTP paths replace the id with a random UUID before
                    // encoding.
                    request.id = UUID.randomUUID().toString()

                    val requestObject = RequestModel(
                        request.id,
                        request.version,
                        request.method,
                        request.params
                    )
                    val requestJson = networkController.core.json.adapter<RequestModel<*>>(requestJsonType)
                        .toJson(requestObject)

                    Logger.log(networkController.TAG, "request: $requestJson", false)

                    val headers = when (requestType) {
                        NetworkController.RequestType.HTTP_DEFAULT -> {
                            networkController.defaultConfig.getHeaders(false, true)
                        }
                        else -> {
                            // Account headers:
                            networkController.accountConfig.getHeaders(
                                requestType == NetworkController.RequestType.HTTP_AUTH,
                                true,
                                networkController.defaultConfig.apiKey
                            )
                        }
                    }
                    val urlPath = when (requestType) {
                        NetworkController.RequestType.HTTP_DEFAULT -> {
                            networkController.defaultConfig.httpUrl
                        }
                        else -> {
                            // Account url:
                            networkController.accountConfig.httpUrl
                        }
                    }

                    val httpRequest = Request.Builder()
                        .headers(headers)
                        .post(requestJson.toRequestBody("UTF-8".toMediaTypeOrNull()))
                        .url(urlPath)
                        .build()

                    // Replies to the HTTP call go to ProfileSourceRequestCallback, which is given
                    // both earlier responses along with the emitter.
                    val responseCallback =
                        ProfileSourceRequestCallback(
                            networkController,
                            request,
                            database,
                            walletController,
                            profileSourceResponse,
                            sourceResponse,
                            emitter)

                    networkController.apiClient.newCall(httpRequest).enqueue(responseCallback)

                } catch (encodeException: Exception) {
                    Logger.log("${networkController.TAG}:encode", encodeException, true)
                    // An encode failure goes to reportDescriptions with no result, so nothing is
                    // saved and only the encode error is emitted.
                    reportDescriptions(
                        profileSourceResponse,
                        sourceResponse,
                        ResponseModel<DescriptionsGet.Response>(
                            request.method,
                            request.id,
                            request.version,
                            null,
                            EndpointError.requestEncodeError))
                }
            }
            NetworkController.RequestType.SOCKET -> {
                try {
                    val requestObject = RequestModel(
                        request.id,
                        request.version,
                        request.method,
                        request.params
                    )
                    val requestJson = networkController.core.json.adapter<RequestModel<*>>(requestJsonType)
                        .toJson(requestObject)

                    // Timeout task for the pending request:
                    val timer = Timer()
                    // Uses the same 30,000 ms timer as the source stage, here running
                    // ProfileSourceRequestTimeout with both earlier responses.
                    timer.schedule(
                        ProfileSourceRequestTimeout(
                            request,
                            timer,
                            networkController,
                            database,
                            walletController,
                            profileSourceResponse,
                            sourceResponse,
                            emitter),
                        1000 * timeout)

                    // On the socket path the attached handler is ProfileSourceResponseHandler, a
                    // different class from the ProfileSourceRequestCallback used by the HTTP path.
                    val webSocketRequest = NetworkController.WebSocketRequest(
                        request.id,
                        ByteString.of(*requestJson.toByteArray(Charsets.UTF_8)),
                        false,
                        timer,
                        ProfileSourceResponseHandler(
                            request,
                            networkController,
                            database,
                            walletController,
                            profileSourceResponse,
                            sourceResponse,
                            emitter))
                    networkController.requests[request.id] = webSocketRequest

                    // Follows the same rule as the source stage: the request is sent at once only
                    // when CONNECTED or SYNCED, and otherwise is left in the map.
                    if (networkController.currentState != NetworkController.ConnectionState.SYNCED &&
                        networkController.currentState != NetworkController.ConnectionState.CONNECTED) {
                        // Left pending until the socket is connected:
                        networkController.requests[request.id] = webSocketRequest
                    } else {
                        networkController.socket.sendRequest(webSocketRequest.byteString)
                        webSocketRequest.sent = true
                        networkController.requests[request.id] = webSocketRequest
                        Logger.log(networkController.TAG, "sendRequest: $requestJson", false, Logger.LogType.Debug)
                    }

                } catch (encodeException: Exception) {
                    Logger.log(
                        networkController.TAG,
                        encodeException.message ?: encodeException.toString(),
                        request.method,
                        true)
                    reportDescriptions(
                        profileSourceResponse,
                        sourceResponse,
                        ResponseModel<DescriptionsGet.Response>(
                            request.method,
                            request.id,
                            request.version,
                            null,
                            EndpointError.requestEncodeError))
                }
            }
            else -> {}
        }
    }

    /**
     * Last step for a descriptions model: the first description, if there is one, is saved
     * together with the profile source and source responses, and any error in the model is then
     * emitted.
     */
    private fun reportDescriptions(profileSourceResponse: ProfileSourceGet.Response,
                                   sourceResponse: SourceGet.Response,
                                   descriptionsResponseObject: ResponseModel<DescriptionsGet.Response>) {
        val descriptionsResponse: DescriptionsGet.Response? = descriptionsResponseObject.result

        descriptionsResponse?.let {
            // Only the first entry is used: with three descriptions the first is saved and the
            // other two are ignored, while an empty list emits descriptionsNotFound instead.
            val descriptionObject = descriptionsResponse.descriptions.firstOrNull()
            if (descriptionObject != null) {
                // The save runs through NCPCore.instance.database, not this class's database
                // field, and ProfileSourceSaveAction is given the emitter along with all three
                // results.
                NCPCore.instance.database.run(
                    ProfileSourceSaveAction(
                        walletController,
                        profileSourceResponse,
                        sourceResponse,
                        descriptionObject,
                        emitter))
            } else {
                // Report no description:
                emitter.onError(WalletController.WalletControllerError.descriptionsNotFound.error)
            }
        }
        // Runs after the result check, so an error in the model is emitted whether or not a result
        // was present.
        reportError(descriptionsResponseObject)
    }

    /**
     * A null model, or a model with no error, does nothing; otherwise the error is logged and
     * passed to emitter.onError.
     */
    private fun reportError(responseObject: ResponseModel<*>?) {
        responseObject?.error?.let {
            Logger.log(it)
            emitter.onError(it)
        }
    }
}
