/*
 * Receives the OkHttp result for a profile-plan request and resumes a suspended coroutine with a
 * ResponseModel. A network failure, a non-2xx status, a missing body, a body that decodes to null
 * and a body that throws while decoding all produce a model carrying requestNetworkError. Decode
 * problems are therefore not told apart from transport problems for the caller. Only a
 * successfully decoded body reaches the caller unchanged, with whatever result or error the server
 * put in it.
 */
package nexus.billing

import java.io.IOException

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

import nexus.billing.methods.requests.profileplan.GetProfilePlan
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class GetProfilePlanCallback(
    private val controller: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val continuation: CancellableContinuation<ResponseModel<GetProfilePlan.Response>>
)

    : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Logger.log(controller.TAG + ":onFailure", e, true)
        val response = ResponseModel<GetProfilePlan.Response>(
                request.method,
                request.id,
                request.version,
                error = EndpointError.requestNetworkError
        )
        continuation.resume(response)
    }

    override fun onResponse(call: Call, response: Response) {
        // An OkHttp body can be read only once, so it is kept as a string and reused for both
        // logging and decoding.
        val body = response.body?.string()
        Logger.log(controller.TAG, "responseBody: $body")
        // isSuccessful covers HTTP codes 200 through 299; for example, a 404 with a JSON error
        // body goes to the else branch and its body is dropped.
        if (response.isSuccessful && body != null) {
            try {
                val resp = controller.core.json.adapter<ResponseModel<GetProfilePlan.Response>>(
                        GetProfilePlanResponseType().type
                ).fromJson(body)

                if (resp != null) {
                    continuation.resume(resp)
                } else {
                    val error = ResponseModel<GetProfilePlan.Response>(
                            request.method,
                            request.id,
                            request.version,
                            error = EndpointError.requestNetworkError
                    )
                    continuation.resume(error)
                }
            } catch (e: Exception) {
                // The separate ':decode' tag separates decode failures from transport failures in
                // the log, even though the caller gets the same error code for both.
                Logger.log(controller.TAG + ":decode", e, true)
                val error = ResponseModel<GetProfilePlan.Response>(
                        request.method,
                        request.id,
                        request.version,
                        error = EndpointError.requestNetworkError
                )
                continuation.resume(error)
            }
        } else {
            val error = ResponseModel<GetProfilePlan.Response>(
                    request.method,
                    request.id,
                    request.version,
                    error = EndpointError.requestNetworkError
            )
            continuation.resume(error)
        }
    }
}
