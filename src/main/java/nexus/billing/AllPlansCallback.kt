/*
 * Acts as the OkHttp callback for a get-all-plans call and resumes a suspended coroutine with a
 * ResponseModel<GetAllPlans.Response>. Unlike the voice-mail callback, it hands the whole model
 * back, so callers inspect result and error themselves. Each branch resumes exactly once. A
 * decoded model passes through unchanged, even one that carries an error. A network failure, a
 * non-2xx status, a missing body, a decode exception or a non-ResponseModel value yields a model
 * built here with EndpointError.requestNetworkError.
 */
package nexus.billing

import com.squareup.moshi.JsonAdapter
import java.io.IOException
import kotlinx.coroutines.CancellableContinuation
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.billing.methods.requests.plan.GetAllPlans
import nexus.core.util.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class AllPlansCallback(
    private val controller: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val continuation: CancellableContinuation<ResponseModel<GetAllPlans.Response>>
): Callback {
    override fun onFailure(call: Call, e: IOException) {
        Logger.log("${controller.TAG}:onFailure", e, true)
        val response = ResponseModel<GetAllPlans.Response>(
            request.method,
            request.id,
            request.version,
            null,
            EndpointError.requestNetworkError
        )
        // The caller gets the error model itself, not null, so it can read
        // EndpointError.requestNetworkError directly.
        this.continuation.resumeWith(Result.success(response))
    }

    override fun onResponse(call: Call, response: Response) {
        // string() reads and closes the body, so it is taken once and the same text is logged and
        // decoded.
        val responseBody: String? = response.body?.string()

        Logger.log(controller.TAG, "responseBody: $responseBody")

        // For example, a 500 response with a JSON error body is not decoded at all, and the caller
        // gets the locally built requestNetworkError model.
        if (response.isSuccessful && responseBody != null) {
            try {
                val resType = AllPlansResponseToken().type
                val responseAdapter: JsonAdapter<Any> = controller.core.json.adapter(resType)

                // The cast only confirms a ResponseModel instance. The GetAllPlans.Response type
                // argument is erased and not checked at runtime.
                val decodedResponse = responseAdapter.fromJson(responseBody) as? ResponseModel<GetAllPlans.Response>

                decodedResponse?.let { responseModel ->
                    this.continuation.resumeWith(Result.success(responseModel))

                } ?:run {
                    val response = ResponseModel<GetAllPlans.Response>(
                        request.method,
                        request.id,
                        request.version,
                        null,
                        EndpointError.requestNetworkError
                    )
                    this.continuation.resumeWith(Result.success(response))
                }
            } catch (ex: Exception) {
                // Exceptions from the adapter lookup or the parse are only logged and reach the
                // caller as a network error.
                Logger.log("${controller.TAG}:decode", ex, true)
                val response = ResponseModel<GetAllPlans.Response>(
                    request.method,
                    request.id,
                    request.version,
                    null,
                    EndpointError.requestNetworkError
                )
                this.continuation.resumeWith(Result.success(response))
            }
        } else {
            val res = ResponseModel<GetAllPlans.Response>(
                request.method,
                request.id,
                request.version,
                null,
                EndpointError.requestNetworkError
            )
            this.continuation.resumeWith(Result.success(res))
        }
    }
}
