/*
 * Resolves one profile source into a ProfileSourceObject and pushes it through a single RxJava
 * emitter. A copy already in the local database is emitted at once. Otherwise three server
 * requests run in sequence: the profile source, then the source it references, then that source's
 * descriptions in the current language, after which ProfileSourceSaveAction is run with everything
 * gathered. Each stage follows the same pattern, with its own JSON adapter type, timeout task and
 * response handler, and each handler receives the emitter, database handle and controller. Any
 * stage that fails ends the stream with onError.
 */
package nexus.wallet

import com.bloomberg.selekt.android.SQLiteDatabase
import io.reactivex.rxjava3.core.ObservableEmitter
import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.RequestModel
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import nexus.wallet.methods.descriptions.DescriptionsGet
import nexus.wallet.methods.profile.ProfileSourceGet
import nexus.wallet.methods.source.SourceGet
import nexus.wallet.models.ProfileSourceObject
import okhttp3.Headers
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody
import okio.ByteString
import java.util.Timer
import java.util.UUID

/**
 * Acts as a function of SQLiteDatabase: it is called with an open database handle, which serves
 * the local lookup and is then passed to every later stage. obs is the only output channel, so
 * each path should end in exactly one onComplete or onError.
 */
internal class ProfileSourceFetch(private val profileSourceId: String,
                         private val obs: ObservableEmitter<ProfileSourceObject>,
                         private val controller: WalletController): (SQLiteDatabase) -> Unit {

    /**
     * Chooses between the local copy and the network chain. A stored object short-circuits
     * everything; otherwise only the first request is sent here, and later stages are started from
     * handlers and callbacks.
     */
    override fun invoke(db: SQLiteDatabase) {
        try {
            // The return inside apply exits invoke itself, because apply is inline. Without it, a
            // locally found object would be emitted and completed, and the network chain would
            // still start.
            ProfileSourceObject.findBy(db, profileSourceId)?.apply {
                obs.onNext(this)
                obs.onComplete()
                return
            }
            // Not stored locally: request the profile source, then its source, then the descriptions
            val req = ProfileSourceGet(ProfileSourceGet.Params(profileSourceId))
            val core = NCPCore.getInstance()
            val networkController = core.network
            // With requestType fixed to SOCKET, the when goes to sendSocket with timeOut 30, which
            // becomes a 30 * 1000 = 30000 ms timer there.
            val requestType = NetworkController.RequestType.SOCKET
            val timeOut: Long = 30
            when (requestType) {
                NetworkController.RequestType.SOCKET -> sendSocket(networkController, req, timeOut, db)
                NetworkController.RequestType.HTTP,
                NetworkController.RequestType.HTTP_AUTH,
                NetworkController.RequestType.HTTP_DEFAULT -> sendHttp(networkController, req, requestType, db)
                else -> {}
            }
        } catch (ex: Exception) {
            // Catches anything thrown outside the send helpers' own try blocks, such as in findBy
            // or while building the request, and ends the stream instead of letting the exception
            // escape the database callback.
            Logger.log("WalletController:profileGetSource", ex)
            obs.onError(ex)
        }
    }

    /**
     * Sends the profile-source request as a single HTTP POST through network.apiClient. The reply
     * is handled asynchronously by ProfileSourceResponseCallback. This local handleResponse is
     * reached only for failures before the call is enqueued.
     */
    private fun sendHttp(network: NetworkController, req: ProfileSourceGet, requestType: NetworkController.RequestType, db: SQLiteDatabase) {

        // A result moves on to fetching the source. An error is logged and ends the stream. Both
        // are checked, so a response carrying both would do both.
        fun handleResponse(response: ResponseModel<ProfileSourceGet.Response>) {
            response.result?.let { fetchSource(it, db) }
            response.error?.let {
                Logger.log(it)
                obs.onError(it)
            }
        }

        try {
            // A fresh UUID is written onto req, so the request model, the callback and any error
            // response all share the same id.
            req.id = UUID.randomUUID().toString()
            val request = RequestModel(
                id = req.id,
                version = req.version,
                method = req.method,
                params = req.params
            )
            // Serialises through the generic RequestModel<*> adapter, using the type that
            // ProfileSourceGetRequestType supplies, so params are encoded with their concrete
            // type.
            val adapter = network.core.json.adapter<RequestModel<*>>(ProfileSourceGetRequestType().type)
            val message = adapter.toJson(request)
            Logger.log(network.TAG, "request: $message", false)
            val headers: Headers
            val httpUrl: String
            // HTTP_DEFAULT uses the default config's headers and URL. HTTP and HTTP_AUTH use the
            // account config, with the auth flag true only for HTTP_AUTH and the default config's
            // API key passed along.
            if (requestType == NetworkController.RequestType.HTTP_DEFAULT) {
                headers = network.defaultConfig.getHeaders(false, true)
                httpUrl = network.defaultConfig.httpUrl
            } else {
                headers = network.accountConfig.getHeaders(requestType == NetworkController.RequestType.HTTP_AUTH, true, network.defaultConfig.apiKey)
                httpUrl = network.accountConfig.httpUrl
            }
            val body = RequestBody.create("UTF-8".toMediaTypeOrNull(), message)
            val httpRequest = Request.Builder().headers(headers).post(body).url(httpUrl).build()
            val callback = ProfileSourceResponseCallback(
                networkController = network,
                request = req,
                database = db,
                walletController = controller,
                emitter = obs
            )
            network.apiClient.newCall(httpRequest).enqueue(callback)
        } catch (ex: Exception) {
            Logger.log("${network.TAG}:encode", ex, true)
            // Encoding or setup failures are turned into a ResponseModel carrying
            // requestEncodeError. handleResponse then treats it like a server error, and the
            // stream ends with onError.
            val response = ResponseModel<ProfileSourceGet.Response>(
                method = req.method,
                id = req.id,
                version = req.version,
                error = EndpointError.requestEncodeError
            )
            handleResponse(response)
        }
    }

    /**
     * Queues the profile-source request on the WebSocket. Unlike sendHttp, no new UUID is
     * assigned: the entry is keyed by req.id as it already stands, and the reply is matched to
     * ProfileGetSourceRequest through that key.
     */
    private fun sendSocket(network: NetworkController, req: ProfileSourceGet, timeOut: Long, db: SQLiteDatabase) {

        fun handleResponse(response: ResponseModel<ProfileSourceGet.Response>) {
            response.result?.let { fetchSource(it, db) }
            response.error?.let {
                Logger.log(it)
                obs.onError(it)
            }
        }

        // The timer belongs to this one request. It is stored in the WebSocketRequest and
        // cancelled here if setup throws.
        val timer = Timer()
        try {
            val request = RequestModel(
                id = req.id,
                version = req.version,
                method = req.method,
                params = req.params
            )
            val adapter = network.core.json.adapter<RequestModel<*>>(ProfileSourceGetRequestType().type)
            val message = adapter.toJson(request)
            // Arms ProfileRequestTimeoutTask before anything is sent, so a request that is never
            // answered, or sits unsent while disconnected, still fires after timeOut seconds (30 s
            // → 30000 ms).
            timer.schedule(ProfileRequestTimeoutTask(req, timer, network, db, controller, obs), timeOut * 1000)
            // The JSON text is encoded as UTF-8 and spread into an okio ByteString. It starts with
            // sent = false, together with the timer and the handler to call for the reply.
            val webSocketRequest = NetworkController.WebSocketRequest(req.id, ByteString.of(*message.toByteArray(Charsets.UTF_8)), false, timer,
                ProfileGetSourceRequest(req, network, db, controller, obs))
            // Registers the request in network.requests before sending, so a reply that arrives at
            // once can already be found under its id.
            network.requests[req.id] = webSocketRequest
            // Only in the SYNCED or CONNECTED states is the frame written immediately and marked
            // sent. In any other state the entry stays in the map with sent = false.
            if (network.currentState == NetworkController.ConnectionState.SYNCED || network.currentState == NetworkController.ConnectionState.CONNECTED) {
                network.socket.sendRequest(webSocketRequest.byteString)
                webSocketRequest.sent = true
                network.requests[req.id] = webSocketRequest
                Logger.log(network.TAG, "sendRequest: $message", false, Logger.LogType.Debug)
            } else {
                network.requests[req.id] = webSocketRequest
            }
        } catch (ex: Exception) {
            // Undoes the setup for this request: stops the pending timeout and removes the map
            // entry before reporting requestEncodeError through handleResponse.
            timer.cancel()
            network.requests.remove(req.id)
            Logger.log(network.TAG, ex.message ?: ex.toString(), req.method, true)
            val response = ResponseModel<ProfileSourceGet.Response>(
                method = req.method,
                id = req.id,
                version = req.version,
                result = null,
                error = EndpointError.requestEncodeError
            )
            handleResponse(response)
        }
    }

    /**
     * Second stage: takes the sourceID from the profile-source reply and requests that source. On
     * success it goes on to fetchDescriptions. The profile reply is passed to the timeout task and
     * the callback so that later stages keep it.
     */
    private fun fetchSource(profile: ProfileSourceGet.Response, db: SQLiteDatabase) {

        val sourceID = profile.sourceID
        val sourceRequest = SourceGet(SourceGet.Params(sourceID = sourceID))
        val network = NCPCore.getInstance().network
        val requestType = NetworkController.RequestType.SOCKET
        val timeOut: Long = 30

        fun handleResponse(response: ResponseModel<SourceGet.Response>) {
            response.result?.let { fetchDescriptions(it, profile, db) }
            response.error?.let {
                Logger.log(it)
                obs.onError(it)
            }
        }

        // requestType is SOCKET, so the socket branch runs. The HTTP branches mirror sendHttp,
        // with SourceGetRequestType as the adapter type and ProfileSourceCallback as the OkHttp
        // callback.
        when (requestType) {
            NetworkController.RequestType.HTTP,
            NetworkController.RequestType.HTTP_AUTH,
            NetworkController.RequestType.HTTP_DEFAULT -> try {
                sourceRequest.id = UUID.randomUUID().toString()
                val request = RequestModel(
                    id = sourceRequest.id,
                    version = sourceRequest.version,
                    method = sourceRequest.method,
                    params = sourceRequest.params
                )
                val adapter = network.core.json.adapter<RequestModel<*>>(SourceGetRequestType().type)
                val message = adapter.toJson(request)
                Logger.log(network.TAG, "request: $message", false)
                val headers: Headers
                val httpUrl: String
                if (requestType == NetworkController.RequestType.HTTP_DEFAULT) {
                    headers = network.defaultConfig.getHeaders(false, true)
                    httpUrl = network.defaultConfig.httpUrl
                } else {
                    headers = network.accountConfig.getHeaders(requestType == NetworkController.RequestType.HTTP_AUTH, true, network.defaultConfig.apiKey)
                    httpUrl = network.accountConfig.httpUrl
                }
                val body = RequestBody.create("UTF-8".toMediaTypeOrNull(), message)
                val httpRequest = Request.Builder().headers(headers).post(body).url(httpUrl).build()
                val callback = ProfileSourceCallback(network, sourceRequest, profile, db, controller, obs)
                network.apiClient.newCall(httpRequest).enqueue(callback)
            } catch (ex: Exception) {
                Logger.log("${network.TAG}:encode", ex, true)
                val response = ResponseModel<SourceGet.Response>(
                    method = sourceRequest.method,
                    id = sourceRequest.id,
                    version = sourceRequest.version,
                    error = EndpointError.requestEncodeError
                )
                handleResponse(response)
            }
            NetworkController.RequestType.SOCKET -> try {
                val request = RequestModel(
                    id = sourceRequest.id,
                    version = sourceRequest.version,
                    method = sourceRequest.method,
                    params = sourceRequest.params
                )
                val adapter = network.core.json.adapter<RequestModel<*>>(SourceGetRequestType().type)
                val message = adapter.toJson(request)
                // Timer().apply schedules ProfileSourceTimeOutTask on the new timer itself (this),
                // 30000 ms ahead, and then returns the timer so the WebSocketRequest can hold it.
                val timer = Timer().apply {
                    schedule(ProfileSourceTimeOutTask(sourceRequest, this, network, profile, db, controller, obs), timeOut * 1000)
                }
                // The same ProfileSourceCallback class also serves as the socket reply handler
                // here, built with the same request, profile, database, controller and emitter.
                val webSocketRequest = NetworkController.WebSocketRequest(sourceRequest.id, ByteString.of(*message.toByteArray(Charsets.UTF_8)), false, timer,
                    ProfileSourceCallback(network, sourceRequest, profile, db, controller, obs))
                network.requests[sourceRequest.id] = webSocketRequest
                // Same send-now-or-leave-pending rule as in sendSocket: the frame is written only
                // when the connection is SYNCED or CONNECTED.
                if (network.currentState == NetworkController.ConnectionState.SYNCED || network.currentState == NetworkController.ConnectionState.CONNECTED) {
                    network.socket.sendRequest(webSocketRequest.byteString)
                    webSocketRequest.sent = true
                    network.requests[sourceRequest.id] = webSocketRequest
                    Logger.log(network.TAG, "sendRequest: $message", false, Logger.LogType.Debug)
                } else {
                    network.requests[sourceRequest.id] = webSocketRequest
                }
            } catch (ex: Exception) {
                // Reports the failure as requestEncodeError through handleResponse, which logs it
                // and calls obs.onError. The timer and map entry created above are left as they
                // are.
                Logger.log(network.TAG, ex.message ?: ex.toString(), sourceRequest.method, true)
                val response = ResponseModel<SourceGet.Response>(
                    method = sourceRequest.method,
                    id = sourceRequest.id,
                    version = sourceRequest.version,
                    result = null,
                    error = EndpointError.requestEncodeError
                )
                handleResponse(response)
            }
            else -> {}
        }
    }

    /**
     * Final stage: requests the descriptions for the profile's source in NCPCore.currentLanguage.
     * Once a description is found, saving is handed to ProfileSourceSaveAction, which receives the
     * profile reply, the source reply and the emitter.
     */
    private fun fetchDescriptions(source: SourceGet.Response, profile: ProfileSourceGet.Response, db: SQLiteDatabase) {

        val language = NCPCore.currentLanguage
        // The request takes an array of source ids. Exactly one is sent here, profile.sourceID, so
        // at most one matching description entry is expected back.
        val sourceIds = arrayOf(profile.sourceID)
        val descriptionsRequest = DescriptionsGet(DescriptionsGet.Params(language = language, sourceID = sourceIds))
        val network = NCPCore.getInstance().network
        val requestType = NetworkController.RequestType.SOCKET
        val timeOut: Long = 30

        // Only the first description is used. An empty list is reported as descriptionsNotFound
        // rather than saving a profile source with no description.
        fun handleResponse(response: ResponseModel<DescriptionsGet.Response>) {
            response.result?.let { details ->
                val descriptions = details.descriptions.firstOrNull()
                if (descriptions != null)
                    // Saving is run through NCPCore's database instead of the db handle passed
                    // into this method. ProfileSourceSaveAction gets obs, so the final emission is
                    // left to it.
                    NCPCore.getInstance().database.run(ProfileSourceSaveAction(controller, profile, source, descriptions, obs))
                else
                    obs.onError(WalletController.WalletControllerError.descriptionsNotFound.error)
            }
            response.error?.let {
                Logger.log(it)
                obs.onError(it)
            }
        }

        when (requestType) {
            NetworkController.RequestType.HTTP,
            NetworkController.RequestType.HTTP_AUTH,
            NetworkController.RequestType.HTTP_DEFAULT -> try {
                descriptionsRequest.id = UUID.randomUUID().toString()
                val request = RequestModel(
                    id = descriptionsRequest.id,
                    version = descriptionsRequest.version,
                    method = descriptionsRequest.method,
                    params = descriptionsRequest.params
                )
                // DescriptionsRequestToken provides the adapter type for this stage's request, in
                // the same way as the RequestType classes in the earlier stages.
                val adapter = network.core.json.adapter<RequestModel<*>>(DescriptionsRequestToken().type)
                val message = adapter.toJson(request)
                Logger.log(network.TAG, "request: $message", false)
                val headers: Headers
                val httpUrl: String
                if (requestType == NetworkController.RequestType.HTTP_DEFAULT) {
                    headers = network.defaultConfig.getHeaders(false, true)
                    httpUrl = network.defaultConfig.httpUrl
                } else {
                    headers = network.accountConfig.getHeaders(requestType == NetworkController.RequestType.HTTP_AUTH, true, network.defaultConfig.apiKey)
                    httpUrl = network.accountConfig.httpUrl
                }
                val body = RequestBody.create("UTF-8".toMediaTypeOrNull(), message)
                val httpRequest = Request.Builder().headers(headers).post(body).url(httpUrl).build()
                // The HTTP callback takes the source and profile replies as well, since the save
                // needs all three stage results.
                val callback = ProfileSourceRequestCallback(network, descriptionsRequest, db, controller, profile, source, obs)
                network.apiClient.newCall(httpRequest).enqueue(callback)
            } catch (ex: Exception) {
                Logger.log("${network.TAG}:encode", ex, true)
                val response = ResponseModel<DescriptionsGet.Response>(
                    method = descriptionsRequest.method,
                    id = descriptionsRequest.id,
                    version = descriptionsRequest.version,
                    error = EndpointError.requestEncodeError
                )
                handleResponse(response)
            }
            NetworkController.RequestType.SOCKET -> try {
                val request = RequestModel(
                    id = descriptionsRequest.id,
                    version = descriptionsRequest.version,
                    method = descriptionsRequest.method,
                    params = descriptionsRequest.params
                )
                val adapter = network.core.json.adapter<RequestModel<*>>(DescriptionsRequestToken().type)
                val message = adapter.toJson(request)
                // ProfileSourceRequestTimeout is given both earlier replies along with the request
                // and is scheduled 30000 ms out on this stage's own timer.
                val timer = Timer().apply {
                    schedule(ProfileSourceRequestTimeout(descriptionsRequest, this, network, db, controller, profile, source, obs), timeOut * 1000)
                }
                // ProfileSourceResponseHandler processes the socket reply for this stage. It is a
                // different class from the HTTP callback above, but it receives the same data.
                val webSocketRequest = NetworkController.WebSocketRequest(descriptionsRequest.id, ByteString.of(*message.toByteArray(Charsets.UTF_8)), false, timer,
                    ProfileSourceResponseHandler(descriptionsRequest, network, db, controller, profile, source, obs))
                network.requests[descriptionsRequest.id] = webSocketRequest
                if (network.currentState == NetworkController.ConnectionState.SYNCED || network.currentState == NetworkController.ConnectionState.CONNECTED) {
                    network.socket.sendRequest(webSocketRequest.byteString)
                    webSocketRequest.sent = true
                    network.requests[descriptionsRequest.id] = webSocketRequest
                    Logger.log(network.TAG, "sendRequest: $message", false, Logger.LogType.Debug)
                } else {
                    network.requests[descriptionsRequest.id] = webSocketRequest
                }
            } catch (ex: Exception) {
                // Failures at this last stage also become requestEncodeError. They end the stream
                // through handleResponse before any save is attempted.
                Logger.log(network.TAG, ex.message ?: ex.toString(), descriptionsRequest.method, true)
                val response = ResponseModel<DescriptionsGet.Response>(
                    method = descriptionsRequest.method,
                    id = descriptionsRequest.id,
                    version = descriptionsRequest.version,
                    result = null,
                    error = EndpointError.requestEncodeError
                )
                handleResponse(response)
            }
            else -> {}
        }
    }
}
