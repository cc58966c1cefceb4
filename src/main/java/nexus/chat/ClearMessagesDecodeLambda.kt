/*
 * Decodes a raw clear-messages response string and settles the caller's continuation from it. A
 * model carrying requestDecodeError is built first and serves as the fallback when the string is
 * null and when decoding yields null. The model that results goes through the usual check: a
 * result starts ClearMessagesTransaction with obs, and an error is logged and resumes obs with
 * false.
 */
package nexus.chat

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

import nexus.chat.methods.message.ClearMessages
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

class ClearMessagesDecodeLambda(private val request: EndpointRequestType<*, *>, private val networkController: NetworkController, private val controller: MessageController, private val channelId: String, private val obs: CancellableContinuation<Boolean>) : (String?) -> Unit {
    override fun invoke(responseData: String?) {
        try {
            (ResponseModel<ClearMessages.Response>(request.method, request.id, request.version, error = EndpointError.requestDecodeError)).apply {
                with(if (responseData != null) {
                    networkController.core.json.adapter<ResponseModel<ClearMessages.Response>>(ClearMessagesResponseTypeTokenAlt().type).fromJson(responseData)
                            ?: this
                } else {
                    this
                }) {
                    if (result != null)
                        controller.core.database.run(ClearMessagesTransaction(channelId, controller, obs))
                    error?.let {
                        Logger.log(it)
                        obs.resume(false)
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception from decoding or from handling the model is logged here. The last
            // argument is false only when the failing request is PostEndpointErrors itself. A
            // fresh decode-error model then goes through the same check.
            Logger.log(networkController.TAG, e.message
                    ?: e.toString(), request.method, request.method != PostEndpointErrors.method)
            ResponseModel<ClearMessages.Response>(request.method, request.id, request.version, error = EndpointError.requestDecodeError).apply {
                if (result != null)
                    controller.core.database.run(ClearMessagesTransaction(channelId, controller, obs))
                error?.let {
                    Logger.log(it)
                    obs.resume(false)
                }
            }
        }
    }
}
