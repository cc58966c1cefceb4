/*
 * Turns the OkHttp result of a kick-participant HTTP call into a ResponseModel<PublicCall> and
 * resumes the waiting coroutine with it. onFailure handles transport errors. onResponse logs the
 * body and decodes it with an adapter looked up by the type from KickParticipantResponseType. Each
 * handled outcome resumes with Result.success, and failures carry
 * EndpointError.requestNetworkError in place of a decoded result.
 */
package nexus.call

import com.squareup.moshi.JsonAdapter
import java.io.IOException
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

class KickParticipantCallback(
    private val controller: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val continuation: CancellableContinuation<ResponseModel<PublicCall>>
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Logger.log(
            "${controller.TAG}:onFailure",
            e,
            true
        )
        // Copies the request's method, id and version into the error model so it matches the
        // request that failed.
        val error = ResponseModel<PublicCall>(
            request.method,
            request.id,
            request.version,
            null,
            EndpointError.requestNetworkError
        )
        continuation.resumeWith(Result.success(error))
    }

    override fun onResponse(call: Call, response: Response) {
        // An IOException while reading the body is not caught here: it propagates out of
        // onResponse and is not turned into a ResponseModel.
        val body = response.body?.string()

        Logger.log(
            controller.TAG,
            "responseBody: $body"
        )

        // Only status codes 200 to 299 with a readable body are decoded; a 500 response, for
        // example, goes straight to the else branch.
        if (response.isSuccessful && body != null) {
            try {
                val requestAdapter: JsonAdapter<ResponseModel<PublicCall>> =
                    controller.core.json.adapter<ResponseModel<PublicCall>>(KickParticipantResponseType().type)
                // A JSON null body makes fromJson return null, and that case is reported as
                // requestNetworkError.
                val responseData = requestAdapter.fromJson(body)
                if (responseData != null) {
                    continuation.resumeWith(Result.success(responseData))
                } else {
                    val error = ResponseModel<PublicCall>(
                        request.method,
                        request.id,
                        request.version,
                        null,
                        EndpointError.requestNetworkError
                    )
                    continuation.resumeWith(Result.success(error))
                }
            } catch (exception: Exception) {
                Logger.log(
                    "${controller.TAG}:decode",
                    exception,
                    true
                )
                val error = ResponseModel<PublicCall>(
                    request.method,
                    request.id,
                    request.version,
                    null,
                    EndpointError.requestNetworkError
                )
                continuation.resumeWith(Result.success(error))
            }
        } else {
            val error = ResponseModel<PublicCall>(
                request.method,
                request.id,
                request.version,
                null,
                EndpointError.requestNetworkError
            )
            continuation.resumeWith(Result.success(error))
        }
    }
}
