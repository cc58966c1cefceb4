/*
 * Handles the OkHttp result of a participant-change request and resumes the suspended caller with
 * a ResponseModel<PublicCall>. Only a 2xx response with a body that decodes to a non-null model is
 * passed on unchanged. A failed call, a bad status, an absent body, a null decode and a decode
 * exception all resume with one requestNetworkError model built from the request's method, id and
 * version.
 */
package nexus.call

import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CancellableContinuation
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.publicmethods.PublicCall
import nexus.core.util.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import kotlin.coroutines.resume

internal class ModifyParticipantsNetworkCallback(
    private val networkController: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val continuation: CancellableContinuation<ResponseModel<*>>
): Callback {

    override fun onFailure(call: Call, e: IOException) {
        Logger.log("${networkController.TAG}:onFailure", e, true)
        val netError = ResponseModel(request.method, request.id, request.version, null, EndpointError.requestNetworkError)
        continuation.resume(netError)
    }

    override fun onResponse(call: Call, response: Response) {

        // The body string can be read only once, so it is captured here and then logged whole
        // before the status check.
        val responseBody = response.body?.string()

        Logger.log(networkController.TAG, "responseBody: $responseBody")

        if (response.isSuccessful && responseBody != null) {

            try {

                val responseToken = object : TypeToken<ResponseModel<PublicCall>>() {}
                val jsonAdapter = networkController.core.json.adapter<ResponseModel<PublicCall>>(responseToken.type)
                val decodeData = jsonAdapter.fromJson(responseBody)

                // If fromJson returns null, the else branch sends an error model, so the caller
                // never receives null as a result.
                if (decodeData != null) continuation.resume(decodeData)
                else {
                    val decodeError = ResponseModel(request.method, request.id, request.version, null, EndpointError.requestNetworkError)
                    continuation.resume(decodeError)
                }

            } catch (e: Exception) {
                Logger.log("${networkController.TAG}:decode", e, true)
                val decodeError = ResponseModel(request.method, request.id, request.version, null, EndpointError.requestNetworkError)
                continuation.resume(decodeError)
            }

        } else {
            val netError = ResponseModel(request.method, request.id, request.version, null, EndpointError.requestNetworkError)
            continuation.resume(netError)
        }

    }

}
