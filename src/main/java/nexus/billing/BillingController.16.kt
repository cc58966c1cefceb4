package nexus.billing

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Types
import java.io.IOException
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import nexus.billing.methods.profile.ProfilePlan
import nexus.billing.methods.requests.profileplan.ProfilePlanActivate
import nexus.billing.models.PlanObject
import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.controllers.NetworkController.RequestType
import nexus.core.kit.AnyController
import nexus.core.methods.EndpointError
import nexus.core.methods.NetworkObject
import nexus.core.methods.RequestModel
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okio.ByteString

class BillingController: AnyController() {

    // Activates the given profile plan and stores the returned plan; returns null when no plan came back.
    suspend fun requestPlanActivate(profilePlanId: String): PlanObject? {

        val requestParams = ProfilePlanActivate.Params(
            profilePlanId
        )
        val request = ProfilePlanActivate(requestParams)
        val networkController = this.core.network

        // The suspension ends only when one of the paths below resumes it. The result is always a
        // ResponseModel, and failures are carried in its error field rather than thrown.
        val response = suspendCancellableCoroutine<ResponseModel<ProfilePlanActivate.Response>> { continuation ->

                val socketTimeOut: Long = 30L
                val requestType: RequestType = RequestType.SOCKET

                // Check the request type and handle accordingly
                when (requestType) {
                    RequestType.HTTP, RequestType.HTTP_AUTH, RequestType.HTTP_DEFAULT -> {

                        try {

                            // Each HTTP call gets a fresh UUID as its id, and the same id is
                            // echoed in any fallback response built below.
                            request.id = UUID.randomUUID().toString()

                            val encodedRequest: String = networkController.core.json.adapter<RequestModel<NetworkObject>> (
                                Types.newParameterizedType(RequestModel::class.java, ProfilePlanActivate.Params::class.java)
                            ).toJson (
                                RequestModel (
                                    request.id,
                                    request.version,
                                    request.method,
                                    request.params as NetworkObject
                                )
                            )

                            Logger.log (tag = networkController.getTAG(), message = "request: $encodedRequest", error = false)

                            // HTTP_DEFAULT uses the default config's headers and URL. Every other
                            // HTTP type uses the account config, and authorisation is requested
                            // only for HTTP_AUTH. The default config's API key is passed in either
                            // case.
                            val headers = if (RequestType.HTTP_DEFAULT == requestType) {
                                networkController.defaultConfig.getHeaders(false, true)
                            } else {
                                networkController.accountConfig.getHeaders (
                                    true == (requestType == RequestType.HTTP_AUTH),
                                    true,
                                    networkController.defaultConfig.apiKey
                                )
                            }

                            val httpRequest = Request.Builder().let {

                                it.headers(headers)

                                it.post (
                                    RequestBody.create (
                                        MediaType.parse("UTF-8"),
                                        encodedRequest
                                    )
                                )

                                val urlRequest = if (RequestType.HTTP_DEFAULT == requestType) {
                                    networkController.defaultConfig.httpUrl
                                } else {
                                    networkController.accountConfig.httpUrl
                                }

                                it.url(urlRequest)
                                it.build()
                            }

                            networkController.apiClient.newCall(httpRequest).enqueue(object : Callback {

                                // Transport failures are reported as requestEncodeError, the same
                                // error used for encode and timeout failures, so callers can't
                                // tell these cases apart.
                                override fun onFailure(call: Call, e: IOException) {
                                    if (continuation.isActive) {
                                        continuation.resume(
                                            ResponseModel(
                                                request.method,
                                                request.id,
                                                request.version,
                                                null,
                                                EndpointError.requestEncodeError
                                            )
                                        )
                                    }
                                }

                                override fun onResponse(call: Call, response: Response) {
                                    val responseAdapter: JsonAdapter<ResponseModel<ProfilePlanActivate.Response>> = networkController.core.json.adapter(
                                        Types.newParameterizedType(ResponseModel::class.java, ProfilePlanActivate.Response::class.java)
                                    )
                                    // A missing body, an unreadable body or invalid JSON all give
                                    // null here. The call then falls back to the same
                                    // requestEncodeError response used for transport failures.
                                    val responseModel = runCatching {
                                        response.body()?.string()?.let { body -> responseAdapter.fromJson(body) }
                                    }.getOrNull()

                                    if (continuation.isActive) {
                                        continuation.resume(
                                            responseModel ?: ResponseModel(
                                                request.method,
                                                request.id,
                                                request.version,
                                                null,
                                                EndpointError.requestEncodeError
                                            )
                                        )
                                    }
                                }
                            })

                        } catch (exception: Exception) {
                            Logger.log("${networkController.getTAG()}:encode", exception, true)
                            continuation.resume(
                                ResponseModel(
                                    request.method,
                                    request.id,
                                    request.version,
                                    null,
                                    EndpointError.requestEncodeError
                                )
                            )
                        }
                    }

                    RequestType.SOCKET -> {

                        val network = networkController

                        try {

                            // Encode the EndpointRequestType to a JSON string
                            val requestJson: String = network.core.json.adapter<RequestModel<NetworkObject>> (
                                Types.newParameterizedType(RequestModel::class.java, ProfilePlanActivate.Params::class.java)
                            ).toJson (
                                RequestModel (
                                    request.id,
                                    request.version,
                                    request.method,
                                    request.params as NetworkObject
                                )
                            )


                            // Create a Timer task for socket timeout
                            val timerTask = Timer()
                            // The call fails with requestEncodeError when no reply has resumed it
                            // within socketTimeOut seconds. 30 s gives a delay of 30 * 1000 =
                            // 30000 ms.
                            val timeOutTask: TimerTask = object : TimerTask() {
                                override fun run() {
                                    // The timer, the socket reply and the send error can each try
                                    // to finish this call, and a continuation may be resumed only
                                    // once, so every path checks isActive before resuming.
                                    if (continuation.isActive) {
                                        continuation.resume(ResponseModel(request.method, request.id, request.version, null, EndpointError.requestEncodeError))
                                    }
                                }
                            }

                            // Schedule the timeout task
                            timerTask.schedule(timeOutTask, (socketTimeOut * 1000))

                            // The reply callback parses the JSON into
                            // ProfilePlanActivate.Response. Any parse failure, or a null parse
                            // result, becomes a requestEncodeError response, so the caller never
                            // sees an exception from here.
                            val webSocketRequest = NetworkController.WebSocketRequest(
                                request.id,
                                ByteString.of(*requestJson.toByteArray()),
                                false,
                                timerTask,
                                { responseJson ->
                                    val responseAdapter: JsonAdapter<ResponseModel<ProfilePlanActivate.Response>> = network.core.json.adapter(
                                        Types.newParameterizedType(ResponseModel::class.java, ProfilePlanActivate.Response::class.java)
                                    )
                                    val responseModel = runCatching { responseAdapter.fromJson(responseJson) }.getOrNull()

                                    if (continuation.isActive) {
                                        continuation.resume(responseModel ?: ResponseModel(request.method, request.id, request.version, null, EndpointError.requestEncodeError))
                                    }
                                }
                            )

                            // The entry is stored under request.id before anything is sent, so a
                            // reply that arrives straight after sendRequest can still be matched
                            // to this request.
                            network.requests[request.id] = webSocketRequest

                            // Sending happens only when the state is SYNCED or CONNECTED. In any
                            // other state the request stays in network.requests with sent = false.
                            if (
                                true == (network.currentState == NetworkController.ConnectionState.SYNCED) ||
                                true == (network.currentState == NetworkController.ConnectionState.CONNECTED)
                            ) {

                                network.socket.sendRequest(byteString = webSocketRequest.byteString)
                                // The flag is set after sendRequest returns. If sendRequest
                                // throws, the entry stays marked unsent and the catch below
                                // completes the call.
                                webSocketRequest.sent = true

                                network.requests[request.id] = webSocketRequest
                                Logger.log(network.getTAG(), "sendRequest: $requestJson", error = false, logType = Logger.LogType.Debug)

                            } else {

                                network.requests[request.id] = webSocketRequest

                            }

                        } catch (exception: Exception) {

                            // The log entry uses the exception message, or its string form when
                            // there is no message, and is tagged with the request method.
                            Logger.log(network.getTAG(), exception.message ?: exception.toString(), request.method, true)
                            continuation.resume(ResponseModel(request.method, request.id, request.version, null, EndpointError.requestEncodeError))

                        }
                    }
                    else -> {
                    }
                }
        }

        // The return value is whatever saveProfilePlan gives back for the current language. It is
        // null when the response carries no result, which is also the case for every error
        // response built above.
        val result = response.result?.let {
            val languageType = NCPCore.currentLanguage
            saveProfilePlan(
                languageType,
                it as ProfilePlan,
                true
            )
        }

        // The error is logged but not thrown, so the caller learns of a failure only through the
        // null return.
        val error = response.error
        if (null != error) {
            Logger.log("requestPlanActivate", error as Exception)
        }

        return result
    }

}
