/*
 * Handles the HTTP outcome of an intent-cancel request: both onFailure and onResponse end in a
 * ResponseModel for IntentCancel.Response, and that model is logged as either a cancellation of
 * intentId or an error. Transport failures, non-success statuses, missing bodies, null decodes and
 * decode exceptions all produce the same requestNetworkError model, built from the request's
 * method, id and version.
 */
package nexus.wallet

import java.io.IOException
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import nexus.wallet.methods.intent.IntentCancel
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class IntentCancelCallback(
    private val controller: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val intentId: String
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Logger.log("${controller.TAG}:onFailure", e, true)
        ResponseModel<IntentCancel.Response>(
            method = request.method,
            id = request.id,
            version = request.version,
            error = EndpointError.requestNetworkError
        ).let { response ->
            response.result?.let {
                Logger.log("sendIntentCancel", "Intent canceled: $intentId")
            }
            response.error?.let { Logger.log(it) }
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // The body can be read only once, so it is captured here and reused for the log line, the
        // null check and decoding.
        val responseBody: String? = response.body?.string()
        Logger.log(controller.TAG, "responseBody: $responseBody")
        // A non-2xx status is treated like a missing body, so its content is not decoded even if
        // present and the outcome is reported as a network error.
        if (!response.isSuccessful || responseBody == null) {
            ResponseModel<IntentCancel.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestNetworkError
            ).let { parsedResponse ->
                parsedResponse.result?.let {
                    Logger.log("sendIntentCancel", "Intent canceled: $intentId")
                }
                parsedResponse.error?.let { Logger.log(it) }
            }
        } else try {
            @Suppress("UNCHECKED_CAST")
            controller.core.json
                .adapter<ResponseModel<IntentCancel.Response>>(IntentCancelResponseToken().type)
                .fromJson(responseBody)
                .let { parsedResponse ->
                    (parsedResponse ?: ResponseModel<IntentCancel.Response>(
                        method = request.method,
                        id = request.id,
                        version = request.version,
                        error = EndpointError.requestNetworkError
                    )).let { validatedResponse ->
                        validatedResponse.result?.let {
                            Logger.log("sendIntentCancel", "Intent canceled: $intentId")
                        }
                        validatedResponse.error?.let { Logger.log(it) }
                    }
                }
        } catch (ex: Exception) {
            // Malformed JSON or an adapter failure lands here and is still reported as
            // requestNetworkError, not as a decode error.
            Logger.log("${controller.TAG}:decode", ex, true)
            ResponseModel<IntentCancel.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestNetworkError
            ).let { parsedResponse ->
                parsedResponse.result?.let {
                    Logger.log("sendIntentCancel", "Intent canceled: $intentId")
                }
                parsedResponse.error?.let { Logger.log(it) }
            }
        }
    }
}
