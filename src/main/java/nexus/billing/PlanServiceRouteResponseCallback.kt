/*
 * Completes a suspended route request from an OkHttp call. Decoded envelopes go to handleDecoded.
 * Every other outcome goes to handleNetworkError: transport failure, an unsuccessful status, a
 * null body, a null decode or a thrown decode exception. handleNetworkError synthesizes a
 * network-error envelope. Both paths resume the continuation, either with the decoded routes or
 * with an empty array after logging the error. Parsing uses a Moshi adapter for the type captured
 * by PlanServiceRouteResponseToken.
 */
package nexus.billing

import com.squareup.moshi.JsonAdapter
import java.io.IOException
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import nexus.billing.methods.common.Route
import nexus.billing.methods.requests.plan.PlanServiceRoute
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class PlanServiceRouteResponseCallback(
    private val controller: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val continuation: CancellableContinuation<Array<Route>>
) :
    Callback {
    /**
     * OkHttp calls this when no response arrived, for example on a cancelled call, a timeout or a
     * connection failure.
     */
    override fun onFailure(call: Call, exception: IOException) {
        Logger.log(controller.tag + ":onFailure", exception, true)
        handleNetworkError()
    }

    override fun onResponse(call: Call, response: Response) {
        // body.string() reads the whole one-shot body, so it is read once here and logged even for
        // unsuccessful statuses.
        val responseData = response.body?.string()
        Logger.log(controller.tag, "responseBody: $responseData")
        // A 4xx or 5xx response is treated like a missing body, and its content is not parsed.
        if (response.isSuccessful && responseData != null) {
            try {
                val typeToken = PlanServiceRouteResponseToken().type
                val jsonAdapter: JsonAdapter<ResponseModel<PlanServiceRoute.Response>> =
                    controller.core.json.adapter(typeToken)
                // The result is null when the payload is the JSON literal null, and malformed JSON
                // throws into the catch below.
                val responseModel = jsonAdapter.fromJson(responseData)
                if (responseModel != null) {
                    handleDecoded(responseModel)
                } else {
                    handleNetworkError()
                }
            } catch (exception: Exception) {
                Logger.log(controller.tag + ":decode", exception, true)
                handleNetworkError()
            }
        } else {
            handleNetworkError()
        }
    }

    /**
     * The result is checked before the error, and an envelope carrying neither still resumes the
     * coroutine with an empty array.
     */
    private fun handleDecoded(response: ResponseModel<PlanServiceRoute.Response>) {
        response.result?.let {
            continuation.resume(it.routes)
        }
        response.error?.let {
            Logger.log("requestPlanServiceRoutes", it)
            continuation.resume(arrayOf())
        }
        if (response.result == null && response.error == null) continuation.resume(arrayOf())
    }

    private fun handleNetworkError() {
        // The error is always requestNetworkError here, so transport, status and decode failures
        // all reach callers as network errors, unlike PlanServiceRouteDecoder, which uses
        // requestDecodeError.
        ResponseModel<PlanServiceRoute.Response>(request.method, request.id, request.version, error = EndpointError.requestNetworkError).apply {
            result?.let {
                continuation.resume(it.routes)
            }
            error?.let {
                Logger.log("requestPlanServiceRoutes", it)
                continuation.resume(arrayOf())
            }
        }
    }
}
