/*
 * Completes a suspended ProfilePlanServiceRemove call from an OkHttp response. OkHttp calls
 * onFailure or onResponse, and each path resumes the continuation once. It resumes with either the
 * decoded ResponseModel or a model that echoes the request's method, id and version and carries
 * EndpointError.requestNetworkError. Decoding uses the controller's JSON adapter, with the generic
 * type taken from PlanServiceRemoveCallbackTypeToken.
 */
package nexus.billing

import java.io.IOException

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

import nexus.billing.methods.requests.profileplan.service.ProfilePlanServiceRemove
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class PlanServiceRemoveCallback(
    private val controller: NetworkController,
    private val request: EndpointRequestType<*, *>,
    val continuation: CancellableContinuation<ResponseModel<ProfilePlanServiceRemove.Response>>
) : Callback {
    /**
     * Transport failures such as a refused connection never reach the decoder; the caller only
     * sees requestNetworkError.
     */
    override fun onFailure(call: Call, e: IOException) {
        Logger.log(controller.TAG + ":onFailure", e, true)
        continuation.resume(
            ResponseModel<ProfilePlanServiceRemove.Response>
                (
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestNetworkError
            )
        )

    }

    override fun onResponse(call: Call, response: Response) {
        // string() consumes the body, so the text is read once here and then both logged and
        // decoded.
        val responseBody = response.body?.string()
        Logger.log(controller.TAG, "responseBody: $responseBody")
        // isSuccessful covers HTTP codes 200 to 299. A 404 or 500 goes to the else branch
        // undecoded, even when it carries a JSON body.
        if (response.isSuccessful && responseBody != null) {

            try {
                val resType = PlanServiceRemoveCallbackTypeToken().type
                // If the adapter returns null, the caller still gets a model, carrying
                // requestNetworkError.
                val res = controller.core.json.adapter<ResponseModel<ProfilePlanServiceRemove.Response>>(
                    resType
                ).fromJson(responseBody) ?: ResponseModel(
                    method = request.method,
                    id = request.id,
                    version = request.version,
                    error = EndpointError.requestNetworkError
                )
                continuation.resume(res)

            } catch (ex: Exception) {
                // Malformed JSON ends here and reaches the caller as requestNetworkError, the same
                // error a dropped connection gives.
                Logger.log(controller.TAG + ":decode", ex, true)
                continuation.resume(
                    ResponseModel(
                        method = request.method,
                        id = request.id,
                        version = request.version,
                        error = EndpointError.requestNetworkError
                    )
                )
            }
        } else {
            continuation.resume(
                ResponseModel(
                    method = request.method,
                    id = request.id,
                    version = request.version,
                    error = EndpointError.requestNetworkError
                )
            )
        }

    }

}
