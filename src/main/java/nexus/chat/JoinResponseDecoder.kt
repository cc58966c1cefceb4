/*
 * Decodes a raw join-channel response string, taken as a function of String?, and settles the
 * emitter. A null string, a null decode and any thrown exception all become a requestDecodeError
 * model built from the request's method, id and version. Decoding uses JoinChannelResponseTypeAlt.
 * Every model then goes through the same dispatch: a result runs JoinChannelTransaction on the
 * database, and an error is logged and sent with tryOnError.
 */
package nexus.chat

import io.reactivex.rxjava3.core.ObservableEmitter
import nexus.chat.methods.chat.JoinRecipientToChannel
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

internal class JoinResponseDecoder(
    private val request: EndpointRequestType<*, *>,
    private val networkController: NetworkController,
    private val controller: ChannelController,
    private val channelId: String,
    private val emitter: ObservableEmitter<JoinRecipientToChannel.Response>
) : (String?) -> Unit {

    override fun invoke(responseData: String?) {
        try {
            val decodeError = ResponseModel<JoinRecipientToChannel.Response>(
                request.method,
                request.id,
                request.version,
                null,
                EndpointError.requestDecodeError
            )
            // The elvis covers both a null input and a null decode; for example, null responseData
            // skips parsing and uses decodeError.
            val response = responseData?.let {
                networkController.core.json.adapter<ResponseModel<JoinRecipientToChannel.Response>>(
                    JoinChannelResponseTypeAlt().type
                ).fromJson(it)
            } ?: decodeError

            response.result?.let {
                controller.core.database.run(
                    JoinChannelTransaction(channelId, emitter, it, controller)
                )
            }

            response.error?.let {
                Logger.log(it)
                emitter.tryOnError(it)
            }
        } catch (e: Exception) {
            // The last argument is false only when the failing request is PostEndpointErrors
            // itself.
            Logger.log(
                networkController.TAG,
                e.message ?: e.toString(),
                request.method,
                request.method != PostEndpointErrors.method
            )

            // The catch reports requestDecodeError too, so a parse exception and a null payload
            // carry the same error.
            val networkError = ResponseModel<JoinRecipientToChannel.Response>(
                request.method,
                request.id,
                request.version,
                null,
                EndpointError.requestDecodeError
            )

            networkError.result?.let {
                controller.core.database.run(
                    JoinChannelTransaction(channelId, emitter, it, controller)
                )
            }

            networkError.error?.let {
                Logger.log(it)
                emitter.tryOnError(it)
            }
        }
    }
}
