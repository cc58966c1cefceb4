/*
 * Decodes the socket reply string into the connect response model. The try, its catch and the
 * elvis fallback together always yield a model. A result resumes the continuation normally, and an
 * error is logged and thrown into the continuation.
 */
package nexus.billing

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

/**
 * Completes the connect from the socket reply: the answer, or the endpoint error as a failure.
 * A reply that does not decode is reported as requestDecodeError.
 */
class ProfilePlanConnectSocketCallback(
    private val request: EndpointRequestType<*, *>,
    private val controller: NetworkController,
    private val continuation: CancellableContinuation<ProfilePlanConnect.Response?>
) : (String?) -> Unit {

    override fun invoke(responseData: String?) {
        // A null responseData, a null from fromJson and a thrown exception all end in the
        // requestDecodeError model.
        val response = try {
            responseData?.let {
                controller.core.json.adapter<ResponseModel<ProfilePlanConnect.Response>>(
                    ProfilePlanConnectResponseType().type).fromJson(it)
            }
        } catch (ex: Exception) {
            // The last argument is false only when this request is the error-posting method
            // itself.
            Logger.log(controller.TAG, ex.message ?: ex.toString(), request.method,
                request.method != PostEndpointErrors.method)
            null
        } ?: ResponseModel(request.method, request.id, request.version,
            error = EndpointError.requestDecodeError)
        response.result?.let { continuation.resume(it) }
        response.error?.let {
            Logger.log("requestProfilePlanConnect", it)
            continuation.resumeWithException(it)
        }
    }
}
