package nexus.billing

import java.util.Timer
import java.util.UUID
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import nexus.billing.methods.common.Route
import nexus.billing.methods.requests.plan.PlanServiceRoute
import nexus.core.controllers.NetworkController
import nexus.core.kit.AnyController
import nexus.core.methods.EndpointError
import nexus.core.methods.NetworkObject
import nexus.core.methods.RequestModel
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okio.ByteString

/**
 * Fetches routes for a plan and service through the network controller's HTTP or WebSocket
 * transport.
 */
class BillingController: AnyController() {
    /**
     * Suspends until a callback, listener or timeout task resumes it. If building the request
     * throws, it resumes with an empty array instead of throwing.
     */
    suspend fun requestPlanServiceRoutes(planId: String, serviceId: String): Array<Route> {

        return suspendCancellableCoroutine { obs ->
            var req = PlanServiceRoute(PlanServiceRoute.Params(planId, serviceId))
            // The transport is fixed to SOCKET here, so only the WebSocket branch runs.
            val requestType = NetworkController.RequestType.SOCKET
            when (requestType) {
                NetworkController.RequestType.HTTP, NetworkController.RequestType.HTTP_AUTH, NetworkController.RequestType.HTTP_DEFAULT -> {
                    try {


                        // Each HTTP call gets a fresh random id, which is carried in the request
                        // model and handed to the callback.
                        req.id = UUID.randomUUID().toString()
                        val requestModel = RequestModel<NetworkObject>(
                            req.id,
                            req.version,
                            req.method,
                            req.params
                        )
                        var adapter = core.network.core.json.adapter<RequestModel<NetworkObject>>(PlanServiceRouteRequestType().type)
                        val json = adapter.toJson(requestModel)

                        Logger.log(
                                core.network.TAG,
                                "request: $json",
                                false
                        )
                        val httpUrl: String
                        val headers: Headers
                        // HTTP_DEFAULT uses the default config. Other HTTP types use the account
                        // config, send auth headers only for HTTP_AUTH, and pass the default API
                        // key.
                        if (NetworkController.RequestType.HTTP_DEFAULT == requestType) {
                            headers = core.network.defaultConfig.getHeaders(false, true)
                            httpUrl = core.network.defaultConfig.getHttpUrl()
                        } else {
                            headers = core.network.accountConfig.getHeaders(
                                    requestType == NetworkController.RequestType.HTTP_AUTH,
                                    true,
                                core.network.defaultConfig.apiKey
                            )
                            httpUrl = core.network.accountConfig.getHttpUrl()
                        }
                        // The call is enqueued asynchronously, so the coroutine is resumed by the
                        // callback rather than here.
                        core.network.apiClient.newCall(
                                Request.Builder()
                                        .headers(headers)
                                        .post(RequestBody.create(MediaType.parse("UTF-8"), json))
                                        .url(httpUrl)
                                        .build()
                        ).enqueue(
                                PlanServiceRouteHttpCallback(
                                        core.network,
                                        req,
                                        obs
                                )
                        )


                    } catch (ex: Exception) {
                        Logger.log(
                                "${core.network.TAG}:encode",
                                ex,
                                true
                        )
                        val err = ResponseModel<PlanServiceRoute.Response>(req.method, req.id, req.version, error = EndpointError.requestEncodeError)

                        // On an encode failure the caller gets an empty array rather than an
                        // exception.
                        err.result?.let {
                            obs.resume(it.routes)
                        }
                        err.error?.let {

                            Logger.log("requestPlanServiceRoutes", it)
                            obs.resume(arrayOf<Route>())
                        }
                    }
                }
                NetworkController.RequestType.SOCKET -> {
                    try {
                        val requestModel = RequestModel<NetworkObject>(
                            req.id,
                            req.version,
                            req.method,
                            req.params
                        )
                        var adapter = core.network.core.json.adapter<RequestModel<NetworkObject>>(PlanServiceRouteSocketRequestType().type)
                        val json = adapter.toJson(requestModel)

                        // The timeout is in seconds: 30 * 1000L = 30000 ms, and the Long keeps the
                        // multiplication out of Int.
                        val timeOut = 30
                        // The same timer goes to both the timeout task and the stored request.
                        val timer = Timer()
                        timer.schedule(
                                PlanServiceRouteTimeoutTask(req, timer, core.network, obs),
                                timeOut * 1000L
                        )

                        val request = NetworkController.WebSocketRequest(
                                method = req.id,
                                byteString = ByteString.of(*json.toByteArray()),
                                sent = false,
                                timer = timer,
                                callback = PlanServiceRouteSocketListener(
                                    req,
                                    core.network,
                                    obs,
                                )
                        )


                        // The request is registered under req.id before any send, so a reply that
                        // arrives quickly can find its entry.
                        core.network.requests[req.id] = request

                        // It is sent only while SYNCED or CONNECTED. In any other state the entry
                        // stays in the map with sent = false.
                        if (core.network.currentState == NetworkController.ConnectionState.SYNCED || core.network.currentState == NetworkController.ConnectionState.CONNECTED) {
                            core.network.socket.sendRequest(request.byteString)
                            // The sent flag is set only after sendRequest returns without
                            // throwing.
                            request.sent = true
                            core.network.requests[req.id] = request
                            Logger.log(core.network.TAG, "sendRequest: $json", false, Logger.LogType.Debug)
                        } else {
                            core.network.requests[req.id] = request
                        }


                    } catch (ex: Exception) {
                        Logger.log(
                                core.network.TAG,
                                ex.message ?: ex.toString(),
                                req.method,
                                true
                        )
                        // Result is null here, so only the error branch resumes the coroutine.
                        val err = ResponseModel<PlanServiceRoute.Response>(req.method, req.id, req.version, null, EndpointError.requestEncodeError)


                        err.result?.let {
                            obs.resume(it.routes)
                        }
                        err.error?.let {

                            Logger.log("requestPlanServiceRoutes", it)
                            obs.resume(arrayOf<Route>())
                        }

                    }
                }
                else -> {}
            }

        }

    }

}
