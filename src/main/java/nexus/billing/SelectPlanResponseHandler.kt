/*
 * Decodes a raw response string for a plan-selection request and resumes the waiting continuation
 * with the result. It is used as a plain function from String? to Unit. Unlike the OkHttp
 * callback, every failure here is reported as requestDecodeError.
 */
package nexus.billing

import com.squareup.moshi.JsonAdapter

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

import nexus.billing.methods.requests.plan.PlanSelect
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

class SelectPlanResponseHandler(
    private val request: EndpointRequestType<*, *>,
    private val networkController: NetworkController,
    private val cancellableContinuation: CancellableContinuation<ResponseModel<PlanSelect.Response>>) : (String?) -> Unit {

    override fun invoke(responseData: String?) {
        try {
            // Built before decoding so that both the null-input path and the null-decode path
            // resume with this same error model.
            val responseError = ResponseModel<PlanSelect.Response>(
                request.method,
                request.id,
                request.version,
                error = EndpointError.requestDecodeError)
            responseData?.let {
                val type = SelectPlanResponseType().type
                val adapter: JsonAdapter<ResponseModel<PlanSelect.Response>> =
                    networkController.core.json.adapter(type)
                // fromJson returns null for a JSON null literal, and that falls through this elvis
                // to responseError; a null responseData falls through the outer elvis the same
                // way.
                adapter.fromJson(it)?.let { dataResponse ->
                    cancellableContinuation.resume(dataResponse)
                }?: cancellableContinuation.resume(
                    responseError
                )
            }?: cancellableContinuation.resume(
                responseError
            )
        } catch (e: Exception) {
            // The last argument is false only when this request is the PostEndpointErrors method,
            // and true otherwise.
            Logger.log(
                networkController.tag,
                e.message ?: e.toString(),
                request.method,
                request.method != PostEndpointErrors.method)
            ResponseModel<PlanSelect.Response>(
                request.method,
                request.id,
                request.version,
                error = EndpointError.requestDecodeError
            ).let {
                cancellableContinuation.resume(it)
            }
        }
    }
}
