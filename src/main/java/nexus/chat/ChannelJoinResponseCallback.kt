/*
 * Turns the outcome of an OkHttp join-channel call into a signal on an RxJava emitter. Every path
 * ends in the same dispatch. A ResponseModel with a result runs JoinChannelTransaction on the
 * database, which emits to the emitter, and one with an error is logged and passed to tryOnError.
 * Transport failure, a non-2xx status, a null body, a null decode and any exception in the decode
 * block each yield a requestNetworkError model stamped with the request's method, id and version.
 */
package nexus.chat

import io.reactivex.rxjava3.core.ObservableEmitter
import java.io.IOException
import nexus.chat.methods.chat.JoinRecipientToChannel
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class ChannelJoinResponseCallback(
    private val networkController: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val controller: ChannelController,
    private val channelId: String,
    private val emitter: ObservableEmitter<JoinRecipientToChannel.Response>
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        Logger.log(networkController.TAG + ":" + "onFailure", e, true)

        val response = ResponseModel<JoinRecipientToChannel.Response>(
            request.method,
            request.id,
            request.version,
            null,
            EndpointError.requestNetworkError
        )

        response.result?.let {
            controller.core.database.run(
                JoinChannelTransaction(channelId, emitter, it, controller)
            )
        }
        response.error?.let {
            Logger.log(it)
            // tryOnError drops the error if the subscriber has already disposed, rather than
            // sending it to the global RxJava error handler.
            emitter.tryOnError(it)
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // string() consumes the body, so this is its only read, and the whole body is logged
        // before the status is checked.
        val responseBody = response.body?.string()
        Logger.log(networkController.TAG, "responseBody: $responseBody")

        // A 500 status, for example, goes straight to the network-error branch even if its body
        // holds a JSON error model.
        if (response.isSuccessful && responseBody != null) {
            try {
                // If the decoder returns null, a requestNetworkError model stands in so the
                // emitter still gets an error.
                val req = networkController.core.json.adapter<ResponseModel<JoinRecipientToChannel.Response>>(
                    JoinChannelResponseType().type
                ).fromJson(responseBody) ?: ResponseModel(
                    request.method,
                    request.id,
                    request.version,
                    null,
                    EndpointError.requestNetworkError
                )

                req.result?.let {
                    controller.core.database.run(
                        JoinChannelTransaction(channelId, emitter, it, controller)
                    )
                }
                req.error?.let {
                    Logger.log(it)
                    emitter.tryOnError(it)
                }
            } catch (e: Exception) {
                Logger.log(networkController.TAG + ":" + "decode", e, true)

                val decodeResponse = ResponseModel<JoinRecipientToChannel.Response>(
                    request.method,
                    request.id,
                    request.version,
                    null,
                    EndpointError.requestNetworkError
                )
                decodeResponse.result?.let {
                    controller.core.database.run(
                        JoinChannelTransaction(channelId, emitter, it, controller)
                    )
                }
                decodeResponse.error?.let {
                    Logger.log(it)
                    emitter.tryOnError(it)
                }
            }
        } else {
            val networkErrorResponse = ResponseModel<JoinRecipientToChannel.Response>(
                request.method,
                request.id,
                request.version,
                null,
                EndpointError.requestNetworkError
            )
            networkErrorResponse.result?.let {
                controller.core.database.run(
                    JoinChannelTransaction(channelId, emitter, it, controller)
                )
            }
            networkErrorResponse.error?.let {
                Logger.log(it)
                emitter.tryOnError(it)
            }
        }
    }
}
