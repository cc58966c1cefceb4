/*
 * Bridges an OkHttp callback to a coroutine suspended on the all-channels request. Each path here
 * resumes the continuation once, either with the decoded ResponseModel or with one built from the
 * request's method, id and version that carries requestNetworkError. Transport failures,
 * unreadable bodies, non-success statuses, null decodes and decode exceptions all end in that same
 * error.
 */
package nexus.chat

import nexus.chat.methods.chat.GetAllChannels
import com.squareup.moshi.JsonAdapter
import java.io.IOException
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class AllChannelsRequestCallback(
    private val networkController: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val cancellableContinuation: CancellableContinuation<ResponseModel<GetAllChannels.Response>>
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Logger.log("${networkController.TAG}:onFailure", e, true)
        cancellableContinuation.resume(ResponseModel(request.method, request.id, request.version, error = EndpointError.requestNetworkError))
    }

    override fun onResponse(call: Call, response: Response) {
        // Reading the body can itself throw IOException. That becomes the same network error and
        // returns early, so no second resume follows.
        val responseBody = try {
            response.body?.string()
        } catch (e: IOException) {
            Logger.log("${networkController.TAG}:onResponse", e, true)
            cancellableContinuation.resume(ResponseModel(request.method, request.id, request.version, error = EndpointError.requestNetworkError))
            return
        }
        Logger.log(networkController.TAG, "responseBody: $responseBody")
        if (response.isSuccessful && responseBody != null) {
            try {
                // The TypeToken subclass keeps the full generic type, so the adapter can decode
                // the nested GetAllChannels.Response payload.
                val resType = AllChannelsResponseToken().type
                val jsonAdapter: JsonAdapter<ResponseModel<GetAllChannels.Response>> = networkController.core.json.adapter(resType)
                // If decoding yields null, the elvis branch still resumes, with the error model.
                jsonAdapter.fromJson(responseBody)?.also {
                    cancellableContinuation.resume(it)
                } ?: ResponseModel<GetAllChannels.Response>(request.method, request.id, request.version, error = EndpointError.requestNetworkError).also {
                    cancellableContinuation.resume(it)
                }
            } catch (ex: Exception) {
                Logger.log("${networkController.TAG}:decode", ex, true)
                cancellableContinuation.resume(ResponseModel(request.method, request.id, request.version, error = EndpointError.requestNetworkError))
            }
        } else {
            // Reached on a non-success status or a missing body.
            cancellableContinuation.resume(ResponseModel(request.method, request.id, request.version, error = EndpointError.requestNetworkError))
        }
    }
}
