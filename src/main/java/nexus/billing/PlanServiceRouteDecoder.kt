/*
 * Turns a raw response string into routes and resumes a suspended coroutine with them. Because the
 * class is a (String?) -> Unit function object, it can be passed wherever such a callback is
 * expected. A Moshi adapter from controller.core.json decodes the JSON, using the type captured by
 * PlanServiceRouteDecodeToken. A decoded result resumes the coroutine with its routes. A reported
 * error or an empty envelope resumes it with an empty array. A thrown exception is logged, then
 * routed through a synthesized decode-error envelope.
 */
package nexus.billing

import com.squareup.moshi.JsonAdapter
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import nexus.billing.methods.common.Route
import nexus.billing.methods.requests.plan.PlanServiceRoute
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import nexus.core.methods.system.PostEndpointErrors

/**
 * request supplies the method, id and version for any synthesized envelope, and continuation is
 * the caller's suspended route request.
 */
class PlanServiceRouteDecoder(
    private val request: EndpointRequestType<*, *>,
    private val controller: NetworkController,
    private val continuation: CancellableContinuation<Array<Route>>
) :
    (String?) -> Unit {
    override fun invoke(responseData: String?) {
        try {
            // The envelope is built up front so that missing data and a null decode share one
            // fallback tagged with the request's identity.
            val decodeError = ResponseModel<PlanServiceRoute.Response>(request.method, request.id, request.version, error = EndpointError.requestDecodeError)
            // Falls back to the decode error when there is no data or it decodes to null
            val responseModel = responseData?.let {
                val typeToken = PlanServiceRouteDecodeToken().type
                val jsonAdapter: JsonAdapter<ResponseModel<PlanServiceRoute.Response>> =
                    controller.core.json.adapter(typeToken)
                // Moshi returns null when the payload is the JSON literal null, and malformed JSON
                // throws, which lands in the catch block.
                jsonAdapter.fromJson(it)
            } ?: decodeError
            responseModel.result?.let {
                continuation.resume(it.routes)
            }
            // A server-reported error is logged under the request name, and the caller gets an
            // empty route list rather than an exception.
            responseModel.error?.let {
                Logger.log("requestPlanServiceRoutes", it)
                continuation.resume(arrayOf())
            }
            // An envelope with neither result nor error still resumes the coroutine, so it does
            // not stay suspended.
            if (responseModel.result == null && responseModel.error == null) {
                continuation.resume(arrayOf())
            }
        } catch (exception: Exception) {
            // The last argument is false only when the failing request is
            // PostEndpointErrors.method itself.
            Logger.log(
                controller.tag, exception.message ?: exception.toString(),
                request.method, request.method != PostEndpointErrors.method
            )
            // The exception path rebuilds the decode-error envelope and runs the same result and
            // error branches as a normal decode.
            ResponseModel<PlanServiceRoute.Response>(request.method, request.id, request.version, error = EndpointError.requestDecodeError).apply {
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
}
