/*
 * Decodes the raw response text of a message-delete request and completes the waiting coroutine
 * from it. The instance is used as a plain (String?) -> Unit function, so whoever holds the body
 * just calls it. A decoded result first hands a DeleteMessagesTransaction for the given ids and
 * channel to the database and then resumes the continuation, while a decoded error is logged and
 * thrown into it. A null body, a null decode and any thrown exception all end with
 * EndpointError.requestDecodeError.
 */
package nexus.chat

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import nexus.chat.methods.message.MessageDelete
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger
import kotlinx.coroutines.CancellableContinuation

class DeleteMessageDecodeHandler(
    private val request: EndpointRequestType<*, *>,
    private val network: NetworkController,
    private val messageController: MessageController,
    private val cancellable: CancellableContinuation<MessageDelete.Response>,
    private val messageIds: Array<String>,
    private val channelId: String
) : (String?) -> Unit {

    override fun invoke(responseData: String?) {
        try {
            // Built up front so the elvis below can reuse it as the fallback model.
            val decodeError = ResponseModel<MessageDelete.Response>(
                request.method,
                request.id,
                request.version,
                error = EndpointError.requestDecodeError
            )
            // a missing or undecodable body falls back to the decode error
            (responseData?.let {
                val type = DeleteMessageResponseType().type
                // fromJson can return null, for example for a body that is the JSON literal null,
                // and that also selects decodeError.
                network.core.json.adapter<ResponseModel<*>>(type)
                    .fromJson(it) as ResponseModel<MessageDelete.Response>?
            } ?: decodeError).run {
                result?.also {
                    messageController.core.database.run(
                        DeleteMessagesTransaction(
                            messageIds,
                            channelId,
                            messageController
                        )
                    )
                    cancellable.resume(it)
                }
                error?.also {
                    Logger.log(it)
                    cancellable.resumeWithException(it)
                }
            }
        } catch (e: Exception) {
            // The final argument is false only when the request itself is the PostEndpointErrors
            // method, so that one method is logged differently from all others.
            Logger.log(
                network.TAG,
                e.message ?: e.toString(),
                request.method,
                request.method != PostEndpointErrors.method
            )
            ResponseModel<MessageDelete.Response>(
                request.method,
                request.id,
                request.version,
                error = EndpointError.requestDecodeError
            ).run {
                result?.also {
                    messageController.core.database.run(
                        DeleteMessagesTransaction(
                            messageIds,
                            channelId,
                            messageController
                        )
                    )
                    cancellable.resume(it)
                }
                error?.also {
                    Logger.log(it)
                    cancellable.resumeWithException((it))
                }
            }
        }
    }
}
