/*
 * Decodes a raw response string for an intent-cancel request into a ResponseModel, then logs
 * either the cancellation of intentId or the model's error. A null string, a null decode result
 * and any thrown exception all lead to a requestDecodeError model built from the request's method,
 * id and version.
 */
package nexus.wallet

import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger
import nexus.wallet.methods.intent.IntentCancel

class IntentCancelDecoder(
    private val request: EndpointRequestType<*, *>,
    private val controller: NetworkController,
    private val intentId: String
) : (String?) -> Unit {
    override fun invoke(responseData: String?) {
        try {
            ResponseModel<IntentCancel.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestDecodeError
            ).let { errorResponse ->
                @Suppress("UNCHECKED_CAST")
                (responseData?.let {
                    controller.core.json
                        .adapter<ResponseModel<IntentCancel.Response>>(IntentCancelResponseToken2().type)
                        .fromJson(responseData)
                } ?: errorResponse).let { response ->
                    response.result?.let {
                        Logger.log("sendIntentCancel", "Intent canceled: $intentId")
                    }
                    response.error?.let { Logger.log(it) }
                }
            }
        } catch (ex: Exception) {
            // The last argument is false only when the failing request is the PostEndpointErrors
            // method itself.
            Logger.log(
                controller.TAG,
                ex.message ?: ex.toString(),
                request.method,
                request.method != PostEndpointErrors.method
            )
            // The catch rebuilds the same decode-error model, so a thrown exception ends the same
            // way as null input.
            ResponseModel<IntentCancel.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestDecodeError
            ).let { parsedResponse ->
                parsedResponse.result?.let {
                    Logger.log("sendIntentCancel", "Intent canceled: $intentId")
                }
                parsedResponse.error?.let { Logger.log(it) }
            }
        }
    }
}
