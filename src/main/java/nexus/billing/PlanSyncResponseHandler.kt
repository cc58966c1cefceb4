/*
 * Decodes a raw plan sync response string, delivered as a nullable String, and resumes the waiting
 * coroutine with the decoded result or null. A decode-error model is prepared up front and stands
 * in when the input is null or decodes to nothing. Any exception during decoding is logged and
 * also ends in null, so decoding problems reach the caller as a null value.
 */
package nexus.billing

import kotlinx.coroutines.CancellableContinuation
import nexus.billing.methods.requests.profileplan.ProfilePlanSync
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

class PlanSyncResponseHandler(
    private val controller: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val continuation: CancellableContinuation<Any?>
) : (String?) -> Unit {

    override fun invoke(responseData: String?) {
        try {
            // Built before branching so that the null-input case and a null decode result share
            // the same fallback.
            val decodeError =
                ResponseModel<ProfilePlanSync.Response?>(request.method, request.id, request.version, error = EndpointError.requestDecodeError)
            if (responseData != null) {
                val type = PlanSyncResponseType().type
                val jsonAdapter = controller.core.json.adapter<ResponseModel<ProfilePlanSync.Response?>>(type)
                val json = jsonAdapter.fromJson(responseData)
                val response = json ?: decodeError
                // Only a present result is passed on; a decoded error reply yields null.
                if (response.result != null) {
                    continuation.resumeWith(Result.success(response.result))
                } else {
                    continuation.resumeWith(Result.success(null))
                }
            } else {
                val response = decodeError
                if (response.result != null) {
                    continuation.resumeWith(Result.success(response.result))
                }
                if (response.error != null) {
                    continuation.resumeWith(Result.success(null))
                }
            }
        } catch (ex: Exception) {
            // The last argument is false only when the failing request is itself the
            // PostEndpointErrors method; the message falls back to toString when the exception has
            // none.
            Logger.log(controller.TAG, ex.message ?: ex.toString(), request.method, request.method != PostEndpointErrors.method)
            ResponseModel<ProfilePlanSync.Response?>(request.method, request.id, request.version, error = EndpointError.requestDecodeError).let {
                if (it.result != null) {
                    continuation.resumeWith(Result.success(it.result))
                }
                if (it.error != null) {
                    continuation.resumeWith(Result.success(null))
                }
            }
        }
    }
}
