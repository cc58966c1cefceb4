/*
 * Turns a raw response string into a channels response and feeds the emitter with its channel
 * array, or logs its error. A null string, a null decode or any exception yields a
 * requestDecodeError response built from the request's method, id and version. Exceptions are
 * logged first, with sending switched off when the failing request is PostEndpointErrors itself.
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
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

class GetChannelsResponseHandler(
    private val request: EndpointRequestType<*, *>,
    private val networkController: NetworkController,
    private val emitter: ObservableEmitter<Array<PublicChannel>>
) : (String?) -> Unit {

    override fun invoke(responseData: String?) {
        try {
            val response = if (null !== responseData) {
                // Decoding uses GetChannelsResponseType. A null from fromJson falls back to the
                // decode-error response, the same as a null input.
                networkController.core.json.adapter<ResponseModel<GetChannel.Response>>(GetChannelsResponseType().type).fromJson(responseData)
                    ?: ResponseModel<GetChannel.Response>(
                        method = request.method,
                        id = request.id,
                        version = request.version,
                        error = EndpointError.requestDecodeError
                    )
            } else {
                ResponseModel<GetChannel.Response>(
                    method = request.method,
                    id = request.id,
                    version = request.version,
                    error = EndpointError.requestDecodeError
                )
            }
            // Emitting then completing gives subscribers a single channel array.
            response.result?.let {
                emitter.onNext(it.channels)
                emitter.onComplete()
            }
            response.error?.let { Logger.log(it) }
        } catch (e: Exception) {
            // send is false only when the failing request is PostEndpointErrors itself.
            Logger.log(
                tag = networkController.TAG,
                message = e.message ?: e.toString(),
                method = request.method,
                send = request.method != PostEndpointErrors.method
            )
            // The replacement response goes through the same result and error checks, so the
            // decode error is logged through Logger.
            val response = ResponseModel<GetChannel.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestDecodeError
            )
            response.result?.let {
                emitter.onNext(it.channels)
                emitter.onComplete()
            }
            response.error?.let { Logger.log(it) }
        }
    }
}
