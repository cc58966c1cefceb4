/*
 * Decodes a channel-action reply with Moshi and logs its error, if it has one; a reply without an
 * error is not used further. A missing reply, or one that decodes to null, becomes a
 * requestDecodeError response built from the request's method, id and version. A parse exception
 * is logged, and then that same decode error is logged.
 */
package nexus.chat

import com.squareup.moshi.adapter
import nexus.chat.methods.chat.ChannelAction
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

internal class ChannelActionResponseHandler(private val request: EndpointRequestType<*, *>, private val controller: NetworkController) : (String?) -> Unit {

    override fun invoke(responseData: String?) {
        try {
            // The fallback is built first, so a null input and a JSON body that decodes to null
            // both end up logging requestDecodeError.
            ResponseModel<ChannelAction.Response?>(request.method, request.id, request.version, error = EndpointError.requestDecodeError).let { resultResponse ->
                (
                    when {
                        (responseData != null) -> controller.core.json.adapter<ResponseModel<ChannelAction.Response?>>(ChannelActionResponseType().type).fromJson(responseData)

                        else -> null
                    } ?: resultResponse
                ).let {
                    it.error?.let { error -> Logger.log(error) }
                }
            }
        } catch (ex: Exception) {
            // The last argument is false only when the failing request is itself
            // PostEndpointErrors.
            Logger.log(controller.TAG, ex.message ?: ex.toString(), request.method, (request.method != PostEndpointErrors.method))
            with(ResponseModel<ChannelAction.Response?>(request.method, request.id, request.version, error = EndpointError.requestDecodeError)) {
                error?.let { error -> Logger.log(error) }
            }
        }
    }
}
