/*
 * OkHttp callback for a channels request that turns the HTTP outcome into a ResponseModel and
 * pushes its channel array into an Rx emitter. Transport failures, non-2xx statuses, a null body,
 * a null decode and decode exceptions all become requestNetworkError responses with the request's
 * method, id and version. onResponse sends every case through deliver. onFailure repeats the same
 * result-then-error checks inline.
 */
package nexus.chat

import nexus.core.methods.publicmethods.PublicChannel
import io.reactivex.rxjava3.core.ObservableEmitter
import nexus.chat.methods.chat.GetChannel
import nexus.chat.models.ChannelObject
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class GetChannelsCallback(
    private val networkController: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val emitter: ObservableEmitter<Array<PublicChannel>>
) : Callback {

    /**
     * OkHttp calls this when the call fails at the transport level, so no status or body exists.
     */
    override fun onFailure(call: Call, e: IOException) {
        Logger.log(networkController.TAG + ":onFailure", e, true)
        val response = ResponseModel<GetChannel.Response>(
            method = request.method,
            id = request.id,
            version = request.version,
            error = EndpointError.requestNetworkError
        )
        response.result?.let {
            emitter.onNext(it.channels)
            emitter.onComplete()
        }
        response.error?.let { Logger.log(it) }
    }

    override fun onResponse(call: Call, response: Response) {
        // OkHttp allows a body to be read only once, and string() closes it, so the text is kept
        // here for both the log and the decode.
        val responseBody: String? = response.body?.string()
        Logger.log(networkController.TAG, "responseBody: $responseBody")
        // isSuccessful covers status codes 200 to 299. A 404, or a 200 with no body, takes the
        // else branch.
        if (response.isSuccessful && responseBody != null) {
            try {
                // A null from fromJson also maps to requestNetworkError, not to a decode error.
                val res = networkController.core.json.adapter<ResponseModel<GetChannel.Response>>(GetChannelResponseType().type).fromJson(responseBody)
                    ?: ResponseModel<GetChannel.Response>(
                        method = request.method,
                        id = request.id,
                        version = request.version,
                        error = EndpointError.requestNetworkError
                    )
                deliver(res)
            } catch (e: Exception) {
                // Covers malformed JSON and any other exception thrown during decoding.
                Logger.log(networkController.TAG + ":decode", e, true)
                deliver(
                    ResponseModel<GetChannel.Response>(
                        method = request.method,
                        id = request.id,
                        version = request.version,
                        error = EndpointError.requestNetworkError
                    )
                )
            }
        } else {
            deliver(
                ResponseModel<GetChannel.Response>(
                    method = request.method,
                    id = request.id,
                    version = request.version,
                    error = EndpointError.requestNetworkError
                )
            )
        }
    }

    // Emits the channels of a result, or logs the error it carries
    private fun deliver(res: ResponseModel<GetChannel.Response>) {
        // onNext comes before onComplete, so subscribers get exactly one channel array and then
        // the end of the stream.
        res.result?.let { result ->
            emitter.onNext(result.channels)
            emitter.onComplete()
        }
        res.error?.let { Logger.log(it) }
    }
}
