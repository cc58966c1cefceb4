/*
 * Turns the HTTP outcome of a plan-asset-select request into a single resume of the waiting
 * coroutine. onFailure covers transport errors. onResponse reads and logs the body, then decodes
 * it into ResponseModel<ProfilePlanAssetSelect.Response> with the controller's JSON adapter and
 * the RequestPlanAssetsSelectCallbackResponseType token. Every failing path builds a ResponseModel
 * from the request's method, id and version, with no result and requestNetworkError.
 */
package nexus.billing

import kotlinx.coroutines.CancellableContinuation
import nexus.billing.methods.requests.profileplan.ProfilePlanAssetSelect
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import kotlin.coroutines.resume

internal class RequestPlanAssetsSelectCallback(
    private val controller: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val cancellableContinuation: CancellableContinuation<ResponseModel<ProfilePlanAssetSelect.Response>>
) : Callback {

    override fun onFailure(call: Call, e: IOException) {

        Logger.log(controller.TAG + ":onFailure", e, true)

        cancellableContinuation.resume(ResponseModel(request.method, request.id, request.version, null, nexus.core.methods.EndpointError.requestNetworkError))

    }

    override fun onResponse(call: Call, response: Response) {

        val bodyString = try {
            // The body string can be read only once, so it is kept and used both for the log line
            // and for decoding.
            response.body?.string()
        } catch (e: IOException) {
            Logger.log(controller.TAG + ":onResponse", e, true)
            cancellableContinuation.resume(ResponseModel(request.method, request.id, request.version, null, nexus.core.methods.EndpointError.requestNetworkError))
            // Returning here is what stops a second resume after the read error has already been
            // reported.
            return
        }

        Logger.log(controller.TAG, "responseBody: " + bodyString)

        // A non-2xx status or a missing body skips decoding entirely and falls through to the
        // network error.
        if (response.isSuccessful && bodyString != null) {

            try {

                val modelType = RequestPlanAssetsSelectCallbackResponseType().type
                val modelAdapter = controller.core.json.adapter<ResponseModel<ProfilePlanAssetSelect.Response>>(modelType)

                val modelObject = modelAdapter.fromJson(bodyString)

                if (modelObject != null) {

                    cancellableContinuation.resume(modelObject)

                } else {

                    // A null decode result is treated the same as a failed request.
                    cancellableContinuation.resume(ResponseModel(request.method, request.id, request.version, null, nexus.core.methods.EndpointError.requestNetworkError))

                }

            } catch (error: Exception) {

                Logger.log(controller.TAG + ":decode", error, true)

                // Decode exceptions are logged under a separate ":decode" tag but reach the caller
                // as a network error.
                cancellableContinuation.resume(ResponseModel(request.method, request.id, request.version, null, nexus.core.methods.EndpointError.requestNetworkError))

            }

        } else {

            cancellableContinuation.resume(ResponseModel(request.method, request.id, request.version, null, nexus.core.methods.EndpointError.requestNetworkError))

        }

    }

}
