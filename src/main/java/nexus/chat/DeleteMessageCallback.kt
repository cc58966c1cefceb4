/*
 * Bridges an OkHttp call for a message-delete request to a suspended coroutine. Every path
 * (transport failure, unsuccessful status, decoded body or decode exception) ends by taking a
 * ResponseModel and running the same two branches. A result hands a DeleteMessagesTransaction for
 * the ids and channel to the database and then resumes the CancellableContinuation; an error is
 * logged and thrown into it. Failures that produce no decoded model are replaced by one carrying
 * EndpointError.requestNetworkError.
 */
package nexus.chat

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import nexus.chat.methods.message.MessageDelete
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * The request supplies method, id and version for the synthetic error models, and messageIds with
 * channelId pick the stored messages the delete transaction removes.
 */
class DeleteMessageCallback(
    private val network: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val messageController: MessageController,
    private val cancellable: CancellableContinuation<MessageDelete.Response>,
    private val messageIds: Array<String>,
    private val channelId: String
) : Callback {

    /**
     * The IOException is only logged, and the caller receives the generic network error instead of
     * the exception itself.
     */
    override fun onFailure(call: Call, e: IOException) {
        Logger.log(network.TAG + ":onFailure", e, true)
        ResponseModel<MessageDelete.Response>(
            request.method,
            request.id,
            request.version,
            error = EndpointError.requestNetworkError
        ).run {
            // The delete transaction is handed to the database before the continuation resumes, so
            // the local delete is issued before the caller continues.
            result?.let {
                messageController.core.database.run(
                    DeleteMessagesTransaction(
                        messageIds,
                        channelId,
                        messageController
                    )
                )
                cancellable.resume(it)
            }
            error?.let {
                Logger.log(it)
                // EndpointError is thrown into the coroutine, so the caller sees it as an
                // exception at its suspension point.
                cancellable.resumeWithException(it)
            }
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // A response body can be read only once, so the text is kept for both the log line and
        // decoding.
        val bodyResponse = response.body?.string()
        Logger.log(network.TAG, "responseBody: $bodyResponse")
        // Example: a 500 status with a body, or a 200 with no body, skips decoding and reports the
        // network error.
        if (response.isSuccessful && bodyResponse != null) {
            try {
                // The token carries the full generic type, so the adapter can decode result and
                // error as their declared types.
                val type = DeleteMessageResponseType().type
                (network.core.json.adapter<ResponseModel<*>>(type)
                    .fromJson(bodyResponse) as ResponseModel<MessageDelete.Response>?)
                    ?.takeIf { it.result != null || it.error != null }
                    ?.apply {
                        result?.let {
                            messageController.core.database.run(
                                DeleteMessagesTransaction(
                                    messageIds,
                                    channelId,
                                    messageController
                                )
                            )
                            cancellable.resume(it)
                        }
                        error?.let {
                            Logger.log(it)
                            cancellable.resumeWithException(it)
                        }
                    } ?: ResponseModel<MessageDelete.Response>(
                    request.method,
                    request.id,
                    request.version,
                    error = EndpointError.requestNetworkError
                ).run {
                    // Reached when decoding returned null or a model with neither a result nor an
                    // error.
                    result?.let {
                        messageController.core.database.run(
                            DeleteMessagesTransaction(
                                messageIds,
                                channelId,
                                messageController
                            )
                        )
                        cancellable.resume(it)
                    }
                    error?.let {
                        Logger.log(it)
                        cancellable.resumeWithException(it)
                    }
                }
            } catch (e: Exception) {
                // Malformed JSON or any other decode exception is logged under the decode tag but
                // reported to the caller as a network error, not a decode error.
                Logger.log(network.TAG + ":decode", e, true)
                ResponseModel<MessageDelete.Response>(
                    request.method,
                    request.id,
                    request.version,
                    error = EndpointError.requestNetworkError
                ).run {
                    result?.let {
                        messageController.core.database.run(
                            DeleteMessagesTransaction(
                                messageIds,
                                channelId,
                                messageController
                            )
                        )
                        cancellable.resume(it)
                    }
                    error?.let {
                        Logger.log(it)
                        cancellable.resumeWithException(it)
                    }
                }
            }
        } else {
            ResponseModel<MessageDelete.Response>(
                request.method,
                request.id,
                request.version,
                error = EndpointError.requestNetworkError
            ).run {
                result?.let {
                    messageController.core.database.run(
                        DeleteMessagesTransaction(
                            messageIds,
                            channelId,
                            messageController
                        )
                    )
                    cancellable.resume(it)
                }
                error?.let {
                    Logger.log(it)
                    cancellable.resumeWithException(it)
                }
            }
        }
    }
}
