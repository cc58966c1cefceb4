/*
 * Decodes a raw UpdatePushToken reply string and logs any error through Logger; a decoded result
 * is ignored. A requestDecodeError model is the fallback when the input is null or decodes to
 * nothing. Decoding uses UpdatePushTokenResponseTypeAlt, which names the same generic type as
 * UpdatePushTokenResponseType.
 */
package nexus.core.controllers

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.session.UpdatePushToken
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

class UpdatePushTokenResponseHandler(
    private val request: EndpointRequestType<*, *>,
    private val controller: NetworkController
) : Function1<String?, Unit> {
    override fun invoke(responseData: String?) {
        try {
            val response = ResponseModel<UpdatePushToken.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestDecodeError
            )
            val model = if (null != responseData) {
                val responseModelType =
                    UpdatePushTokenResponseTypeAlt().type
                val responseAdapter =
                    controller.core.json.adapter<ResponseModel<UpdatePushToken.Response>>(responseModelType)
                responseAdapter.fromJson(responseData) ?: response
            } else {
                response
            }
            // An empty block, so a successful result causes no action at all.
            model.result?.also {
            }
            model.error?.also(Logger::log)
        } catch (ex: Exception) {
            // The trailing flag is false only for PostEndpointErrors requests; the fallback decode
            // error is then logged as well, so one failure produces two log entries.
            Logger.log(controller.TAG, ex.message ?: "$ex", request.method, request.method != PostEndpointErrors.method)
            val response = ResponseModel<UpdatePushToken.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestDecodeError
            )
            response.result?.also {
            }
            response.error?.also(Logger::log)
        }
    }
}
