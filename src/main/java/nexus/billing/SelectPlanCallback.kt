/*
 * Receives the OkHttp outcome of a plan-selection call and resumes the waiting coroutine with a
 * ResponseModel. A decoded 2xx body is passed through as is. A transport failure, a non-2xx
 * status, a missing body, a null decode or a decode exception each resume with a model built from
 * the request's method, id and version plus requestNetworkError.
 */
package nexus.billing

import com.squareup.moshi.JsonAdapter

import java.io.IOException

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

import nexus.billing.methods.requests.plan.PlanSelect
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class SelectPlanCallback(
    private val networkController: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val cancellableContinuation: CancellableContinuation<ResponseModel<PlanSelect.Response>>
) : Callback {

    override
    fun onFailure(call: Call, e: IOException) {
        // The IOException is logged with the :onFailure suffix before the caller is resumed.
        Logger.log("${networkController.tag}:onFailure", e, true)
        ResponseModel<PlanSelect.Response>(
            request.method,
            request.id,
            request.version,
            error = EndpointError.requestNetworkError
        ).let {
            cancellableContinuation.resume(it)
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // The body is read fully into a String once, because an OkHttp body can be consumed only
        // once, and that one string is both logged and decoded.
        val responseBody = response.body?.string()

        Logger.log(networkController.tag, "responseBody: ${responseBody}")
        // isSuccessful covers status codes 200 to 299; any other status, or a null body, skips
        // decoding entirely.
        if (response.isSuccessful && responseBody != null) {
            try {
                // SelectPlanResponseType keeps the full generic type, so the adapter also decodes
                // the nested PlanSelect.Response.
                val type = SelectPlanResponseType().type
                val adapter: JsonAdapter<ResponseModel<PlanSelect.Response>> =
                    networkController.core.json.adapter(type)
                val endpointResponse = adapter.fromJson(responseBody)
                // fromJson yields null for a JSON null body, and that case is reported as
                // requestNetworkError.
                if (endpointResponse != null) {
                    cancellableContinuation.resume(endpointResponse)
                } else {
                    ResponseModel<PlanSelect.Response>(
                        request.method,
                        request.id,
                        request.version,
                        error = EndpointError.requestNetworkError
                    ).let {
                        cancellableContinuation.resume(it)
                    }
                }
            } catch (e: Exception) {
                Logger.log("${networkController.tag}:decode", e, true)
                ResponseModel<PlanSelect.Response>(
                    request.method,
                    request.id,
                    request.version,
                    error = EndpointError.requestNetworkError
                ).let {
                    cancellableContinuation.resume(it)
                }
            }
        } else {
            ResponseModel<PlanSelect.Response>(
                request.method,
                request.id,
                request.version,
                error = EndpointError.requestNetworkError
            ).let {
                cancellableContinuation.resume(it)
            }
        }
    }

}
