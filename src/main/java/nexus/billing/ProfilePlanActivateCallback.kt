/*
 * Bridges an OkHttp asynchronous call for profile-plan activation to a suspended coroutine, and
 * every path resumes it with a ResponseModel. Transport failures in onFailure are reported as a
 * model carrying requestNetworkError with the request's method, id and version. In onResponse, a
 * non-success status, an empty body, a null adapter result or a parsing exception is reported the
 * same way. Only a successful status with a body that the JSON adapter decodes to a non-null model
 * passes that decoded model through.
 */
package nexus.billing

import java.io.IOException

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

import nexus.billing.methods.requests.profileplan.ProfilePlanActivate
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import okhttp3.ResponseBody

internal class ProfilePlanActivateCallback(

    private val controller: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val continuation: CancellableContinuation<ResponseModel<ProfilePlanActivate.Response>?>

) : Callback {

    override fun onFailure(call: Call, e: IOException) {

        Logger.log("${controller.TAG}:onFailure", e, true)

        val response: ResponseModel<ProfilePlanActivate.Response> =
            ResponseModel<ProfilePlanActivate.Response>(
                request.method, request.id, request.version,
                error = EndpointError.requestNetworkError
            )

        continuation.resume(response)

    }

    override fun onResponse(call: Call, response: Response) {

        val responseBody: ResponseBody? = response.body
        // The body is read here, outside the try, so only failures in the parsing step reach the
        // catch below.
        val responseData: String? = responseBody?.string()

        // The full raw body is logged, including for error statuses.
        Logger.log(controller.TAG, "responseBody: $responseData")

        try {

            var responseModel: ResponseModel<ProfilePlanActivate.Response>? = null

            // Parsing is attempted only for a 2xx status with a body, so a 500 reply with a JSON
            // body leaves responseModel null.
            if (response.isSuccessful && responseData != null)
                responseModel =
                    controller.core.json.adapter<ResponseModel<ProfilePlanActivate.Response>>(
                        ProfilePlanActivateResponseType().type
                    ).fromJson(responseData)

            // A null model is reported as a network error, not a decode error, whatever its cause.
            if (responseModel != null) continuation.resume(responseModel)
            else continuation.resume(
                ResponseModel<ProfilePlanActivate.Response>(
                    request.method, request.id, request.version,
                    error = EndpointError.requestNetworkError
                )
            )

        } catch (exception: Exception) {

            // A decoding exception is logged under a ":decode" tag and still resumes the
            // coroutine, so the caller is not left suspended.
            Logger.log("${controller.TAG}:decode", exception, true)

            continuation.resume(
                ResponseModel<ProfilePlanActivate.Response>(
                    request.method, request.id, request.version,
                    error = EndpointError.requestNetworkError
                )
            )

        }
    }
}
