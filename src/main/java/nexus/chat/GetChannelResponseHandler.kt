/*
 * Decodes a channel response string and stores its channels in the database, or logs the error it
 * carries. A null string, a null decode or any thrown exception all become a response with
 * requestDecodeError, copying the request's method, id and version. That built response then goes
 * through the same result and error checks as a decoded one.
 */
package nexus.chat

import nexus.chat.methods.chat.GetChannel
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

class GetChannelResponseHandler(
    private val request: EndpointRequestType<*, *>,
    private val networkController: NetworkController,
    private val channelController: ChannelController
) : (String?) -> Unit {

    /**
     * Runs once per response string; both the try and catch paths check the result before the
     * error, so a response carrying both would be saved and then logged.
     */
    override fun invoke(responseData: String?) {
        try {
            val response = if (null !== responseData) {
                // The adapter is built from GetChannelResponseType. If fromJson returns null
                // instead of throwing, the elvis falls back to the same requestDecodeError
                // response used for a null string.
                networkController.core.json.adapter<ResponseModel<GetChannel.Response>>(GetChannelResponseType().type).fromJson(responseData)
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
            // The write runs through database.run with SaveChannelsTransaction, which calls
            // saveChannels with sync and notify both true.
            response.result?.let { channelController.core.database.run(SaveChannelsTransaction(channelController, it)) }
            response.error?.let { Logger.log(it) }
        } catch (e: Exception) {
            // send is false only when the failing request is PostEndpointErrors itself.
            Logger.log(
                tag = networkController.TAG,
                message = e.message ?: e.toString(),
                method = request.method,
                send = request.method != PostEndpointErrors.method
            )
            // After logging the exception, the request gets the same decode-error response as a
            // null string, so the error reaches Logger.
            val response = ResponseModel<GetChannel.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestDecodeError
            )
            response.result?.let { channelController.core.database.run(SaveChannelsTransaction(channelController, it)) }
            response.error?.let { Logger.log(it) }
        }
    }
}
