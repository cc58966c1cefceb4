package nexus.billing

import java.lang.reflect.Type
import java.util.Timer
import java.util.UUID
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import nexus.billing.methods.requests.profileplan.service.ProfilePlanServiceForwarding
import nexus.billing.methods.requests.profileplan.service.ProfilePlanServiceSMS
import nexus.core.controllers.NetworkController.ConnectionState
import nexus.core.controllers.NetworkController.RequestType
import nexus.core.controllers.NetworkController.WebSocketRequest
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

/**
 * Controller for billing requests. The suspending request functions send over HTTP or the
 * socket and resume the caller with the reply.
 */
class BillingController: AnyController() {
    /**
     * Suspends until the caller is resumed by the socket reply, by the timeout task, or by a
     * failure while encoding or sending. The reply handler and the timeout task each receive obs.
     */
    suspend fun requestServiceSMS(
        profilePlanId: String,
        profilePlanServiceId: String,
        destination: String,
        body: String
    ): ProfilePlanServiceSMS.Response? = suspendCancellableCoroutine { obs ->
        val req = ProfilePlanServiceSMS(
            ProfilePlanServiceSMS.Params(
                profilePlanId = profilePlanId,
                profilePlanServiceId = profilePlanServiceId,
                destination = destination,
                body = body
            )
        )
        // The network is read once, so the timer task, the reply handler and the map entry all
        // refer to the same instance.
        val thisNetwork = core.network
        val requestType = RequestType.SOCKET
        // This is in seconds and is turned into milliseconds when the timer is scheduled.
        val timeOut = 30L
        when (requestType) {
            RequestType.HTTP, RequestType.HTTP_AUTH, RequestType.HTTP_DEFAULT -> {
                try {
                    req.id = UUID.randomUUID().toString()
                    val network: RequestModel<ProfilePlanServiceSMS.Params> = RequestModel(
                        id = req.id,
                        version = req.version,
                        method = req.method,
                        params = req.params
                    )
                    val requestModelType: Type = SmsHttpRequestType().type
                    val jsonAdapter = thisNetwork.core.json.adapter(requestModelType)
                    val requestJson = jsonAdapter.toJson(network)
                    Logger.log(thisNetwork.TAG, "request: $requestJson", false)
                    val headers: Headers
                    val url: String
                    if (requestType == RequestType.HTTP_DEFAULT) {
                        headers = thisNetwork.defaultConfig.getHeaders(
                            useAuth = false,
                            buildVersion = true
                        )
                        url = thisNetwork.defaultConfig.httpUrl
                    } else {
                        headers = thisNetwork.accountConfig.getHeaders(
                            buildVersion = true,
                            useAuth = requestType == RequestType.HTTP_AUTH,
                            apiKey = thisNetwork.defaultConfig.apiKey
                        )
                        url = thisNetwork.accountConfig.httpUrl
                    }
                    val request = Request.Builder()
                        .headers(headers)
                        .post(RequestBody.create(MediaType.parse("UTF-8"), requestJson))
                        .url(url).build()
                    thisNetwork.apiClient.newCall(request).enqueue(SmsHttpCallback(
                        thisNetwork = thisNetwork,
                        req = req,
                        obs = obs
                    ))
                } catch (e: Exception) {
                    Logger.log(thisNetwork.TAG + ":encode", e, true)
                    val requestEncodeException = ResponseModel<ProfilePlanServiceSMS.Response>(
                        method = req.method,
                        id = req.id,
                        version = req.version,
                        error = EndpointError.requestEncodeError
                    )
                    requestEncodeException.result?.let {
                        obs.resume(it)
                    }
                    if (requestEncodeException.error != null){
                        obs.resume(null)
                    }
                }
            }

            RequestType.SOCKET -> {
                try {
                    // The socket path keeps the id that req already carries. Only the HTTP path
                    // assigns a fresh UUID.
                    val network: RequestModel<ProfilePlanServiceSMS.Params> = RequestModel(
                        id = req.id,
                        version = req.version,
                        method = req.method,
                        params = req.params
                    )
                    val requestModelType: Type = SmsSocketRequestType().type
                    val jsonAdapter = thisNetwork.core.json.adapter(requestModelType)
                    val requestJson = jsonAdapter.toJson(network)
                    // time the request out after timeOut seconds
                    val timer = Timer()
                    // The timeout is armed before the request is queued or sent, so a request left
                    // unsent while disconnected still ends after timeOut seconds. The delay is in
                    // milliseconds: 1000 * 30 = 30000.
                    timer.schedule(SmsSocketTimeoutTask(
                        req = req,
                        timer = timer,
                        thisNetwork = thisNetwork,
                        obs = obs
                    ), 1000 * timeOut)
                    val webSocketRequest = WebSocketRequest(
                        id = req.id,
                        byteString = ByteString.of(*requestJson.toByteArray()),
                        sent = false,
                        onReply = SmsSocketReplyHandler(
                            req = req,
                            thisNetwork = thisNetwork,
                            obs = obs
                        ),
                        timer = timer
                    )
                    // The entry is stored under req.id before anything is sent, so it already
                    // exists when a reply can arrive. An earlier entry with the same id is
                    // replaced.
                    thisNetwork.requests[req.id] = webSocketRequest
                    // Only SYNCED and CONNECTED allow an immediate send. Any other state leaves
                    // the request waiting in the map.
                    if (thisNetwork.currentState != ConnectionState.SYNCED &&
                        thisNetwork.currentState != ConnectionState.CONNECTED) {
                        thisNetwork.requests[req.id] = webSocketRequest  // not connected: leave it queued unsent
                    } else {
                        thisNetwork.socket.sendRequest(webSocketRequest.byteString)
                        // This is set only after sendRequest returns. If sendRequest throws, the
                        // entry keeps sent = false and the catch block answers the caller.
                        webSocketRequest.sent = true
                        thisNetwork.requests[req.id] = webSocketRequest
                        Logger.log(thisNetwork.TAG, "sendRequest: $requestJson", false, Logger.LogType.Debug)
                    }
                } catch (e: Exception) {
                    Logger.log(thisNetwork.TAG, e.message ?: e.toString(), req.method, true)
                    val requestEncodeException = ResponseModel<ProfilePlanServiceSMS.Response>(
                        method = req.method,
                        id = req.id,
                        version = req.version,
                        error = EndpointError.requestEncodeError
                    )
                    requestEncodeException.result?.let {
                        obs.resume(it)
                    }
                    if (requestEncodeException.error != null){
                        obs.resume(null)
                    }
                }
            }

            else -> {}
        }

    }

    /**
     * Follows the same flow as requestServiceSMS. The plan id, the service id and this controller
     * are also passed to the reply handler, the timeout task and the HTTP callback.
     */
    suspend fun requestServiceForwarding(
        profilePlanId: String,
        profilePlanServiceId: String,
        forwarding: Boolean
    ): ProfilePlanServiceForwarding.Response? = suspendCancellableCoroutine { obs ->
        val req = ProfilePlanServiceForwarding(
            ProfilePlanServiceForwarding.Params(
                profilePlanId = profilePlanId,
                profilePlanServiceId = profilePlanServiceId,
                forwarding = forwarding
            )
        )
        val thisNetwork = core.network
        val requestType = RequestType.SOCKET
        val timeOut = 30L
        when (requestType) {
            RequestType.HTTP, RequestType.HTTP_AUTH, RequestType.HTTP_DEFAULT -> {
                try {
                    req.id = UUID.randomUUID().toString()
                    val network: RequestModel<ProfilePlanServiceForwarding.Params> = RequestModel(
                        id = req.id,
                        version = req.version,
                        method = req.method,
                        params = req.params
                    )
                    val requestModelType: Type = ForwardingHttpRequestType().type
                    val jsonAdapter = thisNetwork.core.json.adapter(requestModelType)
                    val requestJson = jsonAdapter.toJson(network)
                    Logger.log(thisNetwork.TAG, "request: $requestJson", false)
                    val headers: Headers
                    val url: String
                    if (requestType == RequestType.HTTP_DEFAULT) {
                        headers = thisNetwork.defaultConfig.getHeaders(
                            useAuth = false,
                            buildVersion = true
                        )
                        url = thisNetwork.defaultConfig.httpUrl
                    } else {
                        headers = thisNetwork.accountConfig.getHeaders(
                            buildVersion = true,
                            useAuth = requestType == RequestType.HTTP_AUTH,
                            apiKey = thisNetwork.defaultConfig.apiKey
                        )
                        url = thisNetwork.accountConfig.httpUrl
                    }
                    val request = Request.Builder()
                        .headers(headers)
                        .post(RequestBody.create(MediaType.parse("UTF-8"), requestJson))
                        .url(url).build()
                    thisNetwork.apiClient.newCall(request).enqueue(ForwardingHttpCallback(
                        thisNetwork = thisNetwork,
                        req = req,
                        controller = this,
                        obs = obs,
                        profilePlanId = profilePlanId,
                        profilePlanServiceId = profilePlanServiceId
                    ))
                } catch (e: Exception) {
                    Logger.log(thisNetwork.TAG + ":encode", e, true)
                    val requestEncodeException = ResponseModel<ProfilePlanServiceForwarding.Response>(
                        method = req.method,
                        id = req.id,
                        version = req.version,
                        error = EndpointError.requestEncodeError
                    )
                    requestEncodeException.result?.let {
                        // The database action is issued with the request's plan and service ids
                        // before the caller resumes.
                        core.database.run(ForwardingDatabaseAction(
                            profilePlanId = profilePlanId,
                            profilePlanService = it,
                            controller = this,
                            profilePlanServiceId = profilePlanServiceId
                        ))
                        obs.resume(it)
                    }
                    if (requestEncodeException.error != null){
                        obs.resume(null)
                    }
                }
            }

            RequestType.SOCKET -> {
                try {
                    val network: RequestModel<ProfilePlanServiceForwarding.Params> = RequestModel(
                        id = req.id,
                        version = req.version,
                        method = req.method,
                        params = req.params
                    )
                    val requestModelType: Type = ForwardingSocketRequestType().type
                    val jsonAdapter = thisNetwork.core.json.adapter(requestModelType)
                    val requestJson = jsonAdapter.toJson(network)
                    // time the request out after timeOut seconds
                    val timer = Timer()
                    // Uses the same 30000 ms delay as the SMS request. This task also receives the
                    // ids and this controller.
                    timer.schedule(ForwardingSocketTimeoutTask(
                        req = req,
                        timer = timer,
                        thisNetwork = thisNetwork,
                        controller = this,
                        obs = obs,
                        profilePlanId = profilePlanId,
                        profilePlanServiceId = profilePlanServiceId
                    ), 1000 * timeOut)
                    val webSocketRequest = WebSocketRequest(
                        id = req.id,
                        byteString = ByteString.of(*requestJson.toByteArray()),
                        sent = false,
                        onReply = ForwardingSocketReplyHandler(
                            req = req,
                            thisNetwork = thisNetwork,
                            controller = this,
                            obs = obs,
                            profilePlanId = profilePlanId,
                            profilePlanServiceId = profilePlanServiceId
                        ),
                        timer = timer
                    )
                    // The entry is stored under req.id before anything is sent. An earlier entry
                    // with the same id is replaced.
                    thisNetwork.requests[req.id] = webSocketRequest
                    if (thisNetwork.currentState != ConnectionState.SYNCED &&
                        thisNetwork.currentState != ConnectionState.CONNECTED) {
                        thisNetwork.requests[req.id] = webSocketRequest  // not connected: leave it queued unsent
                    } else {
                        thisNetwork.socket.sendRequest(webSocketRequest.byteString)
                        webSocketRequest.sent = true
                        thisNetwork.requests[req.id] = webSocketRequest
                        Logger.log(thisNetwork.TAG, "sendRequest: $requestJson", false, Logger.LogType.Debug)
                    }
                } catch (e: Exception) {
                    Logger.log(thisNetwork.TAG, e.message ?: e.toString(), req.method, true)
                    val requestEncodeException = ResponseModel<ProfilePlanServiceForwarding.Response>(
                        method = req.method,
                        id = req.id,
                        version = req.version,
                        error = EndpointError.requestEncodeError
                    )
                    requestEncodeException.result?.let {
                        // The database action is issued with the request's plan and service ids
                        // before the caller resumes.
                        core.database.run(ForwardingDatabaseAction(
                            profilePlanId = profilePlanId,
                            profilePlanService = it,
                            controller = this,
                            profilePlanServiceId = profilePlanServiceId
                        ))
                        obs.resume(it)
                    }
                    if (requestEncodeException.error != null){
                        obs.resume(null)
                    }
                }
            }

            else -> {}
        }

    }
}
