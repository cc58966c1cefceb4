/*
 * Handles the outcome of the profile source call sent over OkHttp. A response is handed to a new
 * ProfileSourceResponseCallback built from this object's five fields. A failure is logged and
 * turned into a ResponseModel that carries requestNetworkError and no result, and that model's
 * error is reported at the end. Before that report, a ProfileSourceGet.Response in the model's
 * result would start a SourceGet for its sourceID, and a source result would start a
 * DescriptionsGet, each over HTTP or the WebSocket. The same emitter, database and controller are
 * passed to every later callback, timeout task and save action, so whichever step ends the chain
 * reports to one subscriber.
 */
package nexus.wallet

import com.bloomberg.selekt.android.SQLiteDatabase
import com.squareup.moshi.JsonAdapter

import io.reactivex.rxjava3.core.ObservableEmitter

import java.io.IOException
import java.util.Timer
import java.util.UUID

import nexus.core.controllers.NetworkController
import nexus.core.controllers.NetworkController.ConnectionState
import nexus.core.controllers.NetworkController.RequestType
import nexus.core.controllers.NetworkController.WebSocketRequest
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.RequestModel
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import nexus.core.util.Logger.LogType
import nexus.core.NCPCore
import nexus.wallet.WalletController.WalletControllerError
import nexus.wallet.methods.descriptions.DescriptionsGet
import nexus.wallet.methods.profile.ProfileSourceGet
import nexus.wallet.methods.source.SourceGet
import nexus.wallet.models.ProfileSourceObject

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import okio.ByteString

/**
 * Callback of the profile source request. A failed call becomes a network error response;
 * a profile in that response goes on to the source and description requests.
 */
class WalletControllerProfileSourceCallback : Callback {

    /**
     * The network controller is used here only for its TAG in the failure log and to build the
     * delegate in onResponse; the follow-up requests in onFailure use NCPCore's network instance
     * instead.
     */
    private val networkController: NetworkController
    /**
     * The request this callback belongs to; its method, id and version label the error
     * ResponseModel built in onFailure.
     */
    private val request: EndpointRequestType<*, *>
    /**
     * The database is not queried in this class; it is only passed on to the follow-up callbacks,
     * timeout tasks and handlers.
     */
    private val sqliteDatabase: SQLiteDatabase
    /**
     * Passed to each follow-up step and to ProfileSourceSaveAction, which takes it as its first
     * argument.
     */
    private val walletController: WalletController
    /**
     * The one channel back to the subscriber; every error path here and every follow-up step
     * reports through it, and RxJava delivers at most one terminal event on an emitter.
     */
    private val observableEmitter: ObservableEmitter<ProfileSourceObject>

    /**
     * Stores the five values unchanged, and nothing runs until OkHttp calls onFailure or
     * onResponse.
     */
    constructor(networkController: NetworkController,
                request: EndpointRequestType<*, *>,
                sqliteDatabase: SQLiteDatabase,
                walletController: WalletController,
                emitter: ObservableEmitter<ProfileSourceObject>) {
        this.networkController = networkController
        this.request = request
        this.sqliteDatabase = sqliteDatabase
        this.walletController = walletController
        this.observableEmitter = emitter
    }


    /**
     * OkHttp calls this when the call could not finish, for example on a cancel, a lost connection
     * or a timeout; the follow-up requests are set up first and the network error is reported
     * last.
     */
    override fun onFailure(call: Call, e: IOException) {
        Logger.log("${networkController.TAG}:onFailure", e, true)
        // The result is null and the error is requestNetworkError; the cast on the next line and
        // the error check at the end of this method both read this model.
        val responseModel = ResponseModel<Any>(request.method, request.id, request.version, null, EndpointError.requestNetworkError)
        (responseModel.result as ProfileSourceGet.Response?)?.let { profileSourceGet ->
            // Source.
            val sourceRequest = SourceGet(SourceGet.Params(profileSourceGet.sourceID))

            // Configs, the HTTP client, the socket and the pending request map all come from this
            // singleton network controller, not from the networkController field.
            val netCtrl = NCPCore.getInstance().network
            // With requestType fixed to SOCKET, the when below takes the SOCKET branch further
            // down, and the HTTP branch is not taken.
            val requestType = RequestType.SOCKET
            // In seconds; the WebSocket timer is scheduled at 1000 * maxTimeout, so 30 seconds
            // gives 30,000 ms.
            val maxTimeout: Long = 30
            // HTTP_DEFAULT, HTTP_AUTH and HTTP share one branch, and only the headers and the
            // endpoint differ between them.
            when (requestType) {
                RequestType.HTTP_DEFAULT, RequestType.HTTP_AUTH, RequestType.HTTP -> {
                    try {
                        // A fresh UUID is set before the model is built, because the model takes
                        // the id from sourceRequest at construction.
                        sourceRequest.id = UUID.randomUUID().toString()
                        val requestModel = RequestModel(sourceRequest.id, sourceRequest.version,
                                sourceRequest.method, sourceRequest.params)
                        // The token object supplies the full generic type, so Moshi can find an
                        // adapter that serializes the params inside RequestModel.
                        val type = SourceHttpRequestType().type
                        val adapter: JsonAdapter<RequestModel<*>> = netCtrl.core.json.adapter(type)
                        // toJson can throw; any exception from here up to enqueue falls into the
                        // catch below as an encode error.
                        val encoded = adapter.toJson(requestModel)
                        Logger.log(netCtrl.TAG, "request: $encoded", false)
                        // Both variables are assigned in each arm of the if that follows.
                        var headers: Headers
                        var endpoint: String
                        // HTTP_DEFAULT reads the default config with getHeaders(false, true); the
                        // other two types read the account config.
                        if (RequestType.HTTP_DEFAULT == requestType) {
                            headers = netCtrl.defaultConfig.getHeaders(false, true)
                            endpoint = netCtrl.defaultConfig.httpUrl
                        } else {
                            // The first argument is true only for HTTP_AUTH, so HTTP_AUTH gives
                            // getHeaders(true, true, apiKey) and HTTP gives getHeaders(false,
                            // true, apiKey), both with the default config's apiKey.
                            headers = netCtrl.accountConfig.getHeaders(RequestType.HTTP_AUTH == requestType,
                                    true,
                                    netCtrl.defaultConfig.apiKey)
                            endpoint = netCtrl.accountConfig.httpUrl
                        }
                        val apiClient = netCtrl.apiClient
                        // Builds a POST that carries the encoded JSON body to the chosen endpoint
                        // with the chosen headers.
                        val call1 = apiClient.newCall(Request.Builder()
                                .headers(headers)
                                .post(RequestBody.create("UTF-8".toMediaTypeOrNull(), encoded))
                                .url(endpoint)
                                .build())
                        // enqueue returns at once and runs the call on OkHttp's dispatcher; the
                        // profile is passed on so a source reply can go on to the description
                        // step.
                        call1.enqueue(ProfileSourceCallback(netCtrl, sourceRequest, profileSourceGet, sqliteDatabase, walletController, observableEmitter))
                    } catch (e: Exception) {
                        // Reached only when building or encoding the request threw; failures after
                        // enqueue go to ProfileSourceCallback instead.
                        Logger.log("${netCtrl.TAG}:encode", e, true)
                        // The error model for the source request carries requestEncodeError and no
                        // result, mirroring the model built at the top of onFailure.
                        val responseModel = ResponseModel<Any>(sourceRequest.method, sourceRequest.id, sourceRequest.version, null, EndpointError.requestEncodeError)
                        (responseModel.result as SourceGet.Response?)?.let { source ->
                            // Description.
                            val descriptionRequest = DescriptionsGet(DescriptionsGet.Params(NCPCore.currentLanguage, arrayOf(profileSourceGet.sourceID)))

                            // These locals shadow the outer netCtrl, requestType and maxTimeout
                            // with the same values for the description step.
                            val netCtrl = NCPCore.getInstance().network
                            // With SOCKET fixed here, the description request takes the socket
                            // branch of this inner when.
                            val requestType = RequestType.SOCKET
                            val maxTimeout: Long = 30
                            when (requestType) {
                                RequestType.HTTP_DEFAULT, RequestType.HTTP_AUTH, RequestType.HTTP -> {
                                    try {
                                        // A new UUID is assigned here so that the HTTP description
                                        // call does not reuse the source request's id.
                                        descriptionRequest.id = UUID.randomUUID().toString()
                                        val requestModel = RequestModel(descriptionRequest.id, descriptionRequest.version,
                                                descriptionRequest.method, descriptionRequest.params)
                                        // The description request uses its own type token, since
                                        // its params differ from the source request's.
                                        val type = DescriptionsRequestToken().type
                                        val adapter: JsonAdapter<RequestModel<*>> = netCtrl.core.json.adapter(type)
                                        val encoded = adapter.toJson(requestModel)
                                        Logger.log(netCtrl.TAG, "request: $encoded", false)
                                        var headers: Headers
                                        var endpoint: String
                                        if (RequestType.HTTP_DEFAULT == requestType) {
                                            headers = netCtrl.defaultConfig.getHeaders(false, true)
                                            endpoint = netCtrl.defaultConfig.httpUrl
                                        } else {
                                            // Follows the same header rule as the source request,
                                            // with the first argument true only for HTTP_AUTH.
                                            headers = netCtrl.accountConfig.getHeaders(RequestType.HTTP_AUTH == requestType,
                                                    true,
                                                netCtrl.defaultConfig.apiKey)
                                            endpoint = netCtrl.accountConfig.httpUrl
                                        }
                                        val apiClient = netCtrl.apiClient
                                        val call1 = apiClient.newCall(Request.Builder()
                                                .headers(headers)
                                                .post(RequestBody.create("UTF-8".toMediaTypeOrNull(), encoded))
                                                .url(endpoint)
                                                .build())
                                        // Both the profile and the source are passed on, so a
                                        // description reply can be saved together with them.
                                        call1.enqueue(ProfileSourceRequestCallback(netCtrl,
                                                descriptionRequest,
                                                sqliteDatabase,
                                                walletController,
                                                profileSourceGet,
                                                source,
                                                observableEmitter))
                                    } catch (e: Exception) {
                                        // Logs the encode failure under the ":encode" suffix of
                                        // the controller's TAG.
                                        Logger.log("${netCtrl.TAG}:encode", e, true)
                                        // The error model for the description request carries
                                        // requestEncodeError and no result.
                                        val responseModel = ResponseModel<Any>(descriptionRequest.method, descriptionRequest.id, descriptionRequest.version, null, EndpointError.requestEncodeError)
                                        (responseModel.result as DescriptionsGet.Response?)?.let { descriptionsGet ->
                                            // Description.
                                            descriptionsGet.descriptions.firstOrNull()?.let {
                                                // Only the first description is passed to
                                                // ProfileSourceSaveAction, which runs on the core
                                                // database together with the profile and source.
                                                NCPCore.getInstance().database.run(ProfileSourceSaveAction(
                                                        walletController,
                                                        profileSourceGet,
                                                        source,
                                                        it,
                                                        observableEmitter
                                                ))
                                            }
                                            ?: run {
                                                // An empty descriptions list gives
                                                // descriptionsNotFound instead of a save.
                                                observableEmitter.onError(WalletControllerError.descriptionsNotFound.error)
                                            }
                                        }
                                        // The encode error is reported after any result handling
                                        // above, so a save would be started before the error
                                        // reaches the emitter.
                                        responseModel.error?.let {
                                            Logger.log(it)
                                            observableEmitter.onError(it)
                                        }
                                    }
                                }
                                // The socket path encodes the request, arms a timeout, registers
                                // the request under its id, and sends it only when the socket is
                                // ready.
                                RequestType.SOCKET -> {
                                    try {
                                        // The model takes descriptionRequest.id as it stands, and
                                        // the same id is the key in netCtrl.requests.
                                        val requestModel = RequestModel(descriptionRequest.id, descriptionRequest.version, descriptionRequest.method, descriptionRequest.params)
                                        // The socket path uses its own type token,
                                        // DescriptionsSocketRequestToken, rather than
                                        // DescriptionsRequestToken.
                                        val type = DescriptionsSocketRequestToken().type
                                        val adapter: JsonAdapter<RequestModel<*>> = netCtrl.core.json.adapter(type)
                                        val encoded = adapter.toJson(requestModel)
                                        // One Timer is created for each request and is handed both
                                        // to the timeout task and to the WebSocketRequest.
                                        val webSocketTimer = Timer()
                                        // The timeout task fires once after 1000 * maxTimeout ms,
                                        // which is 30,000 ms, and carries the profile and source
                                        // so that it can still finish the chain.
                                        webSocketTimer.schedule(ProfileSourceRequestTimeout(descriptionRequest,
                                                webSocketTimer,
                                                netCtrl,
                                                sqliteDatabase,
                                                walletController,
                                                profileSourceGet,
                                                source,
                                                observableEmitter),
                                                1000 * maxTimeout)
                                        // toByteArray encodes the JSON as UTF-8, and ByteString.of
                                        // wraps those bytes; sent starts false.
                                        val webSocketRequest = WebSocketRequest(descriptionRequest.id,
                                                ByteString.of(*encoded.toByteArray()),
                                                false,
                                                webSocketTimer,
                                                ProfileSourceResponseHandler(
                                                        descriptionRequest,
                                                        netCtrl,
                                                        sqliteDatabase,
                                                        walletController,
                                                        profileSourceGet,
                                                        source,
                                                        observableEmitter))

                                        // The request is entered in the map before the state
                                        // check, so it is registered whether or not it is sent
                                        // now.
                                        netCtrl.requests[descriptionRequest.id] = webSocketRequest
                                        // Only SYNCED and CONNECTED count as ready, and in any
                                        // other state the request stays in the map unsent.
                                        if (netCtrl.currentState == ConnectionState.SYNCED ||
                                                netCtrl.currentState == ConnectionState.CONNECTED) {
                                            netCtrl.socket.sendRequest(webSocketRequest.byteString)
                                            // sent is set only after sendRequest returns; if
                                            // sendRequest throws, the catch below runs and sent
                                            // stays false.
                                            webSocketRequest.sent = true
                                            netCtrl.requests.put(descriptionRequest.id, webSocketRequest)
                                            Logger.log(netCtrl.TAG,
                                                    "sendRequest: $encoded",
                                                    false,
                                                    LogType.Debug)
                                        } else {
                                            // The map holds the request with sent still false;
                                            // nothing in this method sends it.
                                            netCtrl.requests.put(descriptionRequest.id, webSocketRequest)
                                        }
                                    } catch (e: Exception) {
                                        // Uses the exception's message, or its toString when the
                                        // message is null, and tags the log with the request
                                        // method.
                                        Logger.log(netCtrl.TAG,
                                                e.message ?: e.toString(),
                                                descriptionRequest.method,
                                                true)

                                        // The socket path's error model also carries
                                        // requestEncodeError, the same as the HTTP path.
                                        val responseModel = ResponseModel<Any>(descriptionRequest.method, descriptionRequest.id, descriptionRequest.version, null, EndpointError.requestEncodeError)
                                        (responseModel.result as DescriptionsGet.Response?)?.let { descriptionsGet ->
                                            // Description.
                                            descriptionsGet.descriptions.firstOrNull()?.let {
                                                // Runs the same save action as the HTTP path, with
                                                // the first description, the profile and the source.
                                                NCPCore.getInstance().database.run(ProfileSourceSaveAction(
                                                        walletController,
                                                        profileSourceGet,
                                                        source,
                                                        it,
                                                        observableEmitter
                                                ))
                                            }
                                            ?: run {
                                                // Reports descriptionsNotFound when the result holds
                                                // an empty descriptions list.
                                                observableEmitter.onError(WalletControllerError.descriptionsNotFound.error)
                                            }
                                        }
                                        // The description's encode error is reported last in this
                                        // catch.
                                        responseModel.error?.let {
                                            Logger.log(it)
                                            observableEmitter.onError(it)
                                        }
                                    }
                                }
                            }
                        }
                        // Reports the source request's encode error after any description step
                        // that was started above.
                        responseModel.error?.let {
                            Logger.log(it)
                            observableEmitter.onError(it)
                        }
                    }
                }
                // The source request's socket path; it mirrors the description socket path, with
                // ProfileSourceCallback as the reply handler.
                RequestType.SOCKET -> {
                    try {
                        // The model takes sourceRequest.id as it stands, and the same id keys the
                        // map entry and the timeout.
                        val requestModel = RequestModel(sourceRequest.id, sourceRequest.version, sourceRequest.method, sourceRequest.params)
                        // The socket branch encodes with SourceSocketRequestType, while the HTTP
                        // branch uses SourceHttpRequestType.
                        val type = SourceSocketRequestType().type
                        // The adapter comes from the core's shared Moshi instance, and the same
                        // lookup is used on every path in this method.
                        val adapter: JsonAdapter<RequestModel<*>> = netCtrl.core.json.adapter(type)
                        val encoded = adapter.toJson(requestModel)
                        val webSocketTimer = Timer()
                        // ProfileSourceTimeOutTask gets the profile but no source, since at this
                        // step no source has been fetched yet; it fires after 30,000 ms.
                        webSocketTimer.schedule(ProfileSourceTimeOutTask(sourceRequest, webSocketTimer, netCtrl, profileSourceGet, sqliteDatabase, walletController, observableEmitter), 1000 * maxTimeout)
                        // ProfileSourceCallback handles the socket reply here, and the same class
                        // is the OkHttp callback on the HTTP path.
                        val webSocketRequest = WebSocketRequest(sourceRequest.id, ByteString.of(*encoded.toByteArray()), false, webSocketTimer, ProfileSourceCallback(netCtrl,
                                sourceRequest,
                                profileSourceGet,
                                sqliteDatabase,
                                walletController,
                                observableEmitter))

                        // Registered under sourceRequest.id before any send, as on the description
                        // path.
                        netCtrl.requests[sourceRequest.id] = webSocketRequest
                        // With any state other than SYNCED or CONNECTED, the request is left in
                        // the map with sent false.
                        if (netCtrl.currentState == ConnectionState.SYNCED ||
                                netCtrl.currentState == ConnectionState.CONNECTED) {
                            // The stored ByteString is the exact payload that is sent.
                            netCtrl.socket.sendRequest(webSocketRequest.byteString)
                            webSocketRequest.sent = true
                            netCtrl.requests.put(sourceRequest.id, webSocketRequest)
                            // The sent payload is logged at Debug level only after a send.
                            Logger.log(netCtrl.TAG,
                                    "sendRequest: $encoded",
                                    false,
                                    LogType.Debug)
                        } else {
                            // The entry stays unsent with its timer still armed, so the timeout
                            // task will run after 30 seconds unless the timer is stopped first.
                            netCtrl.requests.put(sourceRequest.id, webSocketRequest)
                        }
                    } catch (e: Exception) {
                        // The message falls back to toString when the exception has no message.
                        Logger.log(netCtrl.TAG,
                                e.message ?: e.toString(),
                                sourceRequest.method,
                                true)
                        // The error model for the source's socket encode failure carries
                        // requestEncodeError.
                        val responseModel = ResponseModel<Any>(sourceRequest.method, sourceRequest.id, sourceRequest.version, null, EndpointError.requestEncodeError)
                        (responseModel.result as SourceGet.Response?)?.let { source ->
                            // Description.
                            val descriptionRequest = DescriptionsGet(DescriptionsGet.Params(NCPCore.currentLanguage, arrayOf(profileSourceGet.sourceID)))

                            // The description step repeats here for the socket path of the source
                            // request, with the same shadowed locals.
                            val netCtrl = NCPCore.getInstance().network
                            // SOCKET is fixed again, so the description request takes the socket
                            // branch below.
                            val requestType = RequestType.SOCKET
                            val maxTimeout: Long = 30
                            when (requestType) {
                                RequestType.HTTP_DEFAULT, RequestType.HTTP_AUTH, RequestType.HTTP -> {
                                    try {
                                        // A fresh UUID is used for the HTTP description call.
                                        descriptionRequest.id = UUID.randomUUID().toString()
                                        val requestModel = RequestModel(descriptionRequest.id, descriptionRequest.version,
                                                descriptionRequest.method, descriptionRequest.params)
                                        // The HTTP description request is encoded with
                                        // DescriptionsRequestToken.
                                        val type = DescriptionsRequestToken().type
                                        val adapter: JsonAdapter<RequestModel<*>> = netCtrl.core.json.adapter(type)
                                        val encoded = adapter.toJson(requestModel)
                                        Logger.log(netCtrl.TAG, "request: $encoded", false)
                                        var headers: Headers
                                        var endpoint: String
                                        // The header and endpoint choice matches the source
                                        // request: the default config for HTTP_DEFAULT and the
                                        // account config otherwise.
                                        if (RequestType.HTTP_DEFAULT == requestType) {
                                            headers = netCtrl.defaultConfig.getHeaders(false, true)
                                            endpoint = netCtrl.defaultConfig.httpUrl
                                        } else {
                                            // For HTTP_AUTH this call is getHeaders(true, true,
                                            // apiKey); for HTTP it is getHeaders(false, true,
                                            // apiKey).
                                            headers = netCtrl.accountConfig.getHeaders(RequestType.HTTP_AUTH == requestType,
                                                    true,
                                                netCtrl.defaultConfig.apiKey)
                                            endpoint = netCtrl.accountConfig.httpUrl
                                        }
                                        val apiClient = netCtrl.apiClient
                                        // The POST is built the same way as the source request and
                                        // goes to the same endpoint for the same request type.
                                        val call1 = apiClient.newCall(Request.Builder()
                                                .headers(headers)
                                                .post(RequestBody.create("UTF-8".toMediaTypeOrNull(), encoded))
                                                .url(endpoint)
                                                .build())
                                        // The callback gets the profile and source so that a
                                        // description reply can be saved with both.
                                        call1.enqueue(ProfileSourceRequestCallback(netCtrl,
                                                descriptionRequest,
                                                sqliteDatabase,
                                                walletController,
                                                profileSourceGet,
                                                source,
                                                observableEmitter))
                                    } catch (e: Exception) {
                                        // Logs the encode failure under the ":encode" suffix of
                                        // the TAG.
                                        Logger.log("${netCtrl.TAG}:encode", e, true)
                                        // The error model carries requestEncodeError and no
                                        // result.
                                        val responseModel = ResponseModel<Any>(descriptionRequest.method, descriptionRequest.id, descriptionRequest.version, null, EndpointError.requestEncodeError)
                                        (responseModel.result as DescriptionsGet.Response?)?.let { descriptionsGet ->
                                            // Description.
                                            descriptionsGet.descriptions.firstOrNull()?.let {
                                                // Only the first description is saved, as in the
                                                // other branches.
                                                NCPCore.getInstance().database.run(ProfileSourceSaveAction(
                                                        walletController,
                                                        profileSourceGet,
                                                        source,
                                                        it,
                                                        observableEmitter
                                                ))
                                            }
                                            ?: run {
                                                // Reports descriptionsNotFound when the descriptions
                                                // list is empty.
                                                observableEmitter.onError(WalletControllerError.descriptionsNotFound.error)
                                            }
                                        }
                                        // The encode error is reported after any save started
                                        // above.
                                        responseModel.error?.let {
                                            Logger.log(it)
                                            observableEmitter.onError(it)
                                        }
                                    }
                                }
                                // The description's socket path here is the same as the one under
                                // the HTTP source path.
                                RequestType.SOCKET -> {
                                    try {
                                        val requestModel = RequestModel(descriptionRequest.id, descriptionRequest.version, descriptionRequest.method, descriptionRequest.params)
                                        // Socket requests use DescriptionsSocketRequestToken.
                                        val type = DescriptionsSocketRequestToken().type
                                        val adapter: JsonAdapter<RequestModel<*>> = netCtrl.core.json.adapter(type)
                                        val encoded = adapter.toJson(requestModel)
                                        // A new Timer is created for this description request.
                                        val webSocketTimer = Timer()
                                        // The timeout fires once after 30,000 ms with the profile
                                        // and source.
                                        webSocketTimer.schedule(ProfileSourceRequestTimeout(descriptionRequest,
                                                webSocketTimer,
                                                netCtrl,
                                                sqliteDatabase,
                                                walletController,
                                                profileSourceGet,
                                                source,
                                                observableEmitter),
                                                1000 * maxTimeout)
                                        // The response handler gets the same profile, source and
                                        // emitter as the timeout task.
                                        val webSocketRequest = WebSocketRequest(descriptionRequest.id,
                                                ByteString.of(*encoded.toByteArray()),
                                                false,
                                                webSocketTimer,
                                                ProfileSourceResponseHandler(
                                                        descriptionRequest,
                                                        netCtrl,
                                                        sqliteDatabase,
                                                        walletController,
                                                        profileSourceGet,
                                                        source,
                                                        observableEmitter))

                                        // The description request is stored under its id before
                                        // sending. Its ProfileSourceResponseHandler and
                                        // ProfileSourceRequestTimeout receive the profile and
                                        // source, so either one can finish the chain.
                                        netCtrl.requests[descriptionRequest.id] = webSocketRequest
                                        // A send is made now only in the SYNCED or CONNECTED
                                        // state.
                                        if (netCtrl.currentState == ConnectionState.SYNCED ||
                                                netCtrl.currentState == ConnectionState.CONNECTED) {
                                            netCtrl.socket.sendRequest(webSocketRequest.byteString)
                                            // sent becomes true only after sendRequest returns
                                            // normally.
                                            webSocketRequest.sent = true
                                            netCtrl.requests.put(descriptionRequest.id, webSocketRequest)
                                            Logger.log(netCtrl.TAG,
                                                    "sendRequest: $encoded",
                                                    false,
                                                    LogType.Debug)
                                        } else {
                                            // In any other state the request stays in the map with
                                            // sent false.
                                            netCtrl.requests.put(descriptionRequest.id, webSocketRequest)
                                        }
                                    } catch (e: Exception) {
                                        // Logs the message, or toString when there is none, tagged
                                        // with the description method.
                                        Logger.log(netCtrl.TAG,
                                                e.message ?: e.toString(),
                                                descriptionRequest.method,
                                                true)

                                        // The error model carries requestEncodeError, the same as
                                        // the other socket catch blocks.
                                        val responseModel = ResponseModel<Any>(descriptionRequest.method, descriptionRequest.id, descriptionRequest.version, null, EndpointError.requestEncodeError)
                                        (responseModel.result as DescriptionsGet.Response?)?.let { descriptionsGet ->
                                            // Description.
                                            descriptionsGet.descriptions.firstOrNull()?.let {
                                                // The save action receives the first description
                                                // together with the profile and source.
                                                NCPCore.getInstance().database.run(ProfileSourceSaveAction(
                                                        walletController,
                                                        profileSourceGet,
                                                        source,
                                                        it,
                                                        observableEmitter
                                                ))
                                            }
                                            ?: run {
                                                // An empty descriptions list ends in
                                                // descriptionsNotFound.
                                                observableEmitter.onError(WalletControllerError.descriptionsNotFound.error)
                                            }
                                        }
                                        // Reports the description's encode error last in this
                                        // catch.
                                        responseModel.error?.let {
                                            Logger.log(it)
                                            observableEmitter.onError(it)
                                        }
                                    }
                                }
                            }
                        }
                        // Reports the source's socket encode error after any description step that
                        // was started.
                        responseModel.error?.let {
                            Logger.log(it)
                            observableEmitter.onError(it)
                        }
                    }
                }
            }
        }
        // The network error that was set when the model was built is reported after all the
        // follow-up work above has been started.
        responseModel.error?.let {
            Logger.log(it)
            observableEmitter.onError(it)
        }
    }

    /**
     * A response is read and handled as in ProfileSourceResponseCallback: its body is decoded into
     * the response model, a profile in it goes on to the same source and description requests as
     * above, and its error, or a network error for a failed or undecodable reply, goes to onError.
     */
    override fun onResponse(call: Call, response: Response) {
        // A new delegate is built for each response from the same fields, so any change to
        // response handling belongs in ProfileSourceResponseCallback.
        ProfileSourceResponseCallback(networkController, request, sqliteDatabase, walletController, observableEmitter).onResponse(call, response)
    }

}
