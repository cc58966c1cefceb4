/*
 * Receives the OkHttp outcome of a profile plan service SMS request and resumes the awaiting
 * coroutine with the decoded Response, or with null. Each of these ends in a ResponseModel with
 * requestNetworkError and resume(null): a connection failure, a non-2xx status, a missing body, a
 * body that decodes to null, or a decode exception. OkHttp invokes one of onFailure or onResponse
 * for each call.
 */
package nexus.billing

import kotlinx.coroutines.CancellableContinuation
import nexus.billing.methods.requests.profileplan.service.ProfilePlanServiceSMS
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import kotlin.coroutines.resume

/** Listens for the server's response. */
internal class SmsResponseCallback (
    private val networkController: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val continuation: CancellableContinuation<ProfilePlanServiceSMS.Response?>
) : Callback {
    /** Triggered when a connection issue occurs. */
    override fun onFailure(call: Call, e: IOException) {
        // An IOException here means no HTTP response arrived, so there is no body to decode.
        Logger.log(networkController.TAG + ":onFailure", e, true)
        val responseModel = ResponseModel<ProfilePlanServiceSMS.Response>(
            method = request.method,
            version = request.version,
            id = request.id,
            error = EndpointError.requestNetworkError
        )
        responseModel.result?.let { continuation.resume(it)}
        responseModel.error ?.let {  continuation.resume(null)}
    }

    /** Triggered when the server responds. */
    override fun onResponse(call: Call, response: Response) {
        // The body can be read only once, so it is kept in responseBody for both the log line and
        // decoding; a missing body gives null.
        val responseBody = response.body?.string()
        Logger.log(networkController.TAG, "responseBody: $responseBody")
        // Check if the response was successful
        if (response.isSuccessful && responseBody != null) {
            // lateinit works here because the try branch and the catch branch each assign it
            // before reading it.
            lateinit var responseModel : ResponseModel<ProfilePlanServiceSMS.Response>
            try {
                // Decode the body into a ResponseModel
                val type = SmsResponseType().type
                // SmsResponseType carries the full generic
                // ResponseModel<ProfilePlanServiceSMS.Response> type, so the nested Response is
                // decoded into its own class rather than left generic.
                val jsonAdapter = networkController.core.json.adapter<ResponseModel<ProfilePlanServiceSMS.Response>>(type)
                // Handle the response based on whether decoding was successful or not
                responseModel = jsonAdapter.fromJson(responseBody) ?: ResponseModel(
                    method = request.method,
                    version = request.version,
                    id = request.id,
                    error = EndpointError.requestNetworkError
                )
                responseModel.result?.let { continuation.resume(it)}
                responseModel.error ?.let {  continuation.resume(null)}
            } catch (e : Exception){
                Logger.log(networkController.TAG + ":decode", e, true)
                // A decode failure is reported as requestNetworkError here, while
                // SmsResponseHandler uses requestDecodeError for the same case.
                responseModel = ResponseModel(
                    method = request.method,
                    version = request.version,
                    id = request.id,
                    error = EndpointError.requestNetworkError
                )
                responseModel.result?.let {  continuation.resume(it)}
                responseModel.error ?.let {  continuation.resume(null)}
            }
        } else {
            // Handle an unsuccessful response or a missing body
            val responseModel = ResponseModel<ProfilePlanServiceSMS.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestNetworkError
            )
            responseModel.result?.let { continuation.resume(it)}
            responseModel.error ?.let {  continuation.resume(null)}
        }

    }
}
