/*
 * Decodes a raw voice mail set response string, stores a returned service in its plan and resumes
 * the waiting coroutine. It starts from a requestDecodeError model, so a null string or a JSON
 * null keeps that fallback and resumes with null. Any exception during decoding or the database
 * update is logged and turned into another decode-error model.
 */
package nexus.billing

import kotlinx.coroutines.CancellableContinuation
import nexus.billing.methods.requests.profileplan.service.ProfilePlanServiceVoiceMailSet
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

class SetVoiceMailDecoder(private val request: EndpointRequestType<*, *>,
                          private val networkController: NetworkController,
                          private val controller: BillingController,
                          private val obs: CancellableContinuation<ProfilePlanServiceVoiceMailSet.Response?>,
                          private val profilePlanId: String,
                          private val profilePlanServiceId: String)
    : Function1<String?, Unit> {
    override fun invoke(responseData: String?) {
        try {
            var result: ResponseModel<*> = ResponseModel<ProfilePlanServiceVoiceMailSet.Response>(request.method, request.id, request.version, error = EndpointError.requestDecodeError)
            // Skipped for a null string, and a null from fromJson also leaves the
            // requestDecodeError default in place.
            responseData?.let {
                result = networkController.core.json.adapter<ResponseModel<*>>(
                        SetVoiceMailResponseToken2().type
                ).fromJson(it) ?: result
            }
            (result.result as? ProfilePlanServiceVoiceMailSet.Response)?.run {
                // Runs only when the cast succeeds. When the cast fails, the elvis after this
                // block resumes with null. The elvis never fires after this block has run, because
                // resumeWith returns Unit and run passes it on.
                controller.core.database.run(SetVoiceMailPlanUpdate(this@SetVoiceMailDecoder.profilePlanId, this, this@SetVoiceMailDecoder.controller, this@SetVoiceMailDecoder.profilePlanServiceId))
                this@SetVoiceMailDecoder.obs.resumeWith(Result.success(this))
            } ?: obs.resumeWith(Result.success(null))
        } catch (ex: Exception) {
            // The last Logger argument is false only when the failing request is
            // PostEndpointErrors itself.
            Logger.log(networkController.TAG, ex.message
                    ?: ex.toString(), request.method, request.method != PostEndpointErrors.method)
            // Same outcome rules as the normal path, but the cast and the error check are written
            // as two separate tests instead of an elvis.
            var response: ResponseModel<*> = ResponseModel<ProfilePlanServiceVoiceMailSet.Response>(request.method, request.id, request.version, error = EndpointError.requestDecodeError)
            (response.result as? ProfilePlanServiceVoiceMailSet.Response)?.run {
                controller.core.database.run(SetVoiceMailPlanUpdate(this@SetVoiceMailDecoder.profilePlanId, this, this@SetVoiceMailDecoder.controller, this@SetVoiceMailDecoder.profilePlanServiceId))
                this@SetVoiceMailDecoder.obs.resumeWith(Result.success(this))
            }
            response.error?.run {
                this@SetVoiceMailDecoder.obs.resumeWith(Result.success(null))
            }
        }
    }
}
