/*
 * Handles the OkHttp reply to a clear-messages request and settles the suspended caller's
 * continuation. Every outcome is turned into a ResponseModel and put through the same check:
 * transport failure, bad status, missing body, undecodable JSON or a decoded reply. If the model
 * has a result, channelId, controller and obs go to ClearMessagesTransaction on the database. If
 * it has an error, the error is logged and obs resumes with false.
 */
package nexus.chat

import java.io.IOException

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

import nexus.chat.methods.message.ClearMessages
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class ClearMessagesCallback(
        private val networkController: NetworkController,
        private val request: EndpointRequestType<*, *>,
        private val controller: MessageController,
        private val channelId: String,
        private val obs: CancellableContinuation<Boolean>
) : Callback {
    /**
     * OkHttp calls this when no response arrived; the IOException is logged and then replaced by a
     * model carrying requestNetworkError.
     */
    override fun onFailure(call: Call, e: IOException) {
        Logger.log("${networkController.TAG}:onFailure", e, true)
        (ResponseModel<ClearMessages.Response>(request.method, request.id, request.version, error = EndpointError.requestNetworkError)).apply {
            if (result != null)
                controller.core.database.run(ClearMessagesTransaction(channelId, controller, obs))
            error?.let {
                Logger.log(it)
                obs.resume(false)
            }
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // string() consumes the body, which can be read only once, so it is kept in a local for
        // both the log and the decode. A null body leads to the else branch.
        val responseBody = response.body?.string()
        Logger.log(networkController.TAG, "responseBody: $responseBody")
        if (response.isSuccessful && responseBody != null) {
            try {
                // The TypeToken subclass keeps the full generic type that erasure would lose, so
                // the adapter can build ResponseModel with its ClearMessages.Response payload.
                val decoded = networkController.core.json.adapter<ResponseModel<ClearMessages.Response>>(ClearMessagesResponseTypeToken().type).fromJson(responseBody)
                // fromJson can return null, for example for a body that is the JSON literal null,
                // and that case is handled as a network error.
                with(decoded ?: (ResponseModel<ClearMessages.Response>(request.method, request.id, request.version, error = EndpointError.requestNetworkError))) {
                    if (result != null)
                        controller.core.database.run(ClearMessagesTransaction(channelId, controller, obs))
                    error?.let {
                        Logger.log(it)
                        obs.resume(false)
                    }
                }
            } catch (e: Exception) {
                Logger.log("${networkController.TAG}:decode", e, true)
                ResponseModel<ClearMessages.Response>(request.method, request.id, request.version, error = EndpointError.requestNetworkError).apply {
                    if (result != null)
                        controller.core.database.run(ClearMessagesTransaction(channelId, controller, obs))
                    error?.let {
                        Logger.log(it)
                        obs.resume(false)
                    }
                }
            }
        } else {
            ResponseModel<ClearMessages.Response>(request.method, request.id, request.version, error = EndpointError.requestNetworkError).apply {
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
