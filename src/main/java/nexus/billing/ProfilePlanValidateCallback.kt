/*
 * Completes a suspended profile plan validate call from an OkHttp callback. Network failures,
 * unsuccessful HTTP statuses, missing bodies, null decodes and decoding exceptions are all turned
 * into a request network error model. That model is built from the request's method, id and
 * version. A decoded response either fails the continuation with its error message or succeeds
 * with its result. A continuation may be resumed only once, so an instance serves a single call.
 */
package nexus.billing

import kotlinx.coroutines.CancellableContinuation
import nexus.billing.methods.requests.profileplan.external.ProfilePlanValidate
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import kotlin.Result

class ProfilePlanValidateCallback(
    private val controller: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val continuation: CancellableContinuation<ProfilePlanValidate.Response?>
) : Callback {

    /**
     * OkHttp calls this when the request could not be executed. The error model built here is
     * unwrapped the same way as the error paths in onResponse: a result resumes with success, and
     * an error resumes with an exception carrying its message.
     */
    override fun onFailure(call: Call, e: IOException) {
        Logger.log("${controller.TAG}:onFailure", e, true)
        val response = ResponseModel<ProfilePlanValidate.Response>(
            request.method,
            request.id,
            request.version,
            error = EndpointError.requestNetworkError)
        response.result?.let { continuation.resumeWith(Result.success(it)) }
        response.error?.let {
            Logger.log("requestProfilePlanValidate", it)
            continuation.resumeWith(Result.failure(Exception(it.message)))
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // A response body can be consumed only once, so it is read into a string here and reused
        // for logging and decoding. A missing body gives null.
        val responseBody = response.body?.string()
        Logger.log(controller.TAG, "responseBody: $responseBody")
        // Only a successful status with a body is decoded. Any other status falls to the network
        // error branch at the end, even when the server sent a body.
        if (response.isSuccessful && null != responseBody) {
            try {
                // Decodes with the adapter for the response type token. A JSON literal null yields
                // a null model, which is handled in the else branch below.
                val model = controller.core.json.adapter<ResponseModel<ProfilePlanValidate.Response>?>(
                    ProfilePlanValidateResponseType().type)
                    .fromJson(responseBody)
                if (null != model) {
                    val entity = model.result
                    val modelError = model.error
                    // An error in the model takes precedence over any result, so the caller gets
                    // an exception with the error's message.
                    if (null != modelError) {
                        Logger.log("requestProfilePlanValidate", modelError)
                        continuation.resumeWith(Result.failure(Exception(modelError.message)))
                    } else {
                        // The result may itself be null, which the continuation's nullable type
                        // allows.
                        continuation.resumeWith(Result.success(entity))
                    }
                } else {
                    // A null decode is reported as a network error, not as a decode error.
                    val decodeError = ResponseModel<ProfilePlanValidate.Response>(
                        request.method,
                        request.id,
                        request.version,
                        error = EndpointError.requestNetworkError)
                    decodeError.result?.let { continuation.resumeWith(Result.success(it)) }
                    decodeError.error?.let {
                        Logger.log("requestProfilePlanValidate", it)
                        continuation.resumeWith(Result.failure(Exception(it.message)))
                    }
                }
            } catch (e: Exception) {
                // Malformed JSON and adapter exceptions end here and are also mapped to a network
                // error.
                Logger.log("${controller.TAG}:decode", e, true)
                val errorResponse = ResponseModel<ProfilePlanValidate.Response>(
                    request.method,
                    request.id,
                    request.version,
                    error = EndpointError.requestNetworkError)
                errorResponse.result?.let { continuation.resumeWith(Result.success(it)) }
                errorResponse.error?.let {
                    Logger.log("requestProfilePlanValidate", it)
                    continuation.resumeWith(Result.failure(Exception(it.message)))
                }
            }
        } else {
            val errorResponse = ResponseModel<ProfilePlanValidate.Response>(
                request.method,
                request.id,
                request.version,
                error = EndpointError.requestNetworkError)
            errorResponse.result?.let { continuation.resumeWith(Result.success(it)) }
            errorResponse.error?.let {
                Logger.log("requestProfilePlanValidate", it)
                continuation.resumeWith(Result.failure(Exception(it.message)))
            }
        }
    }
}
