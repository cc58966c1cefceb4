/*
 * Handles the raw response body of a request for messages before a given message id, and completes
 * a suspended caller through the `CancellableContinuation` it holds. The body is decoded into a
 * `GetMessage.Response` model; a missing or undecodable body becomes a decode-error model carrying
 * the request's method, id and version. A result with messages is filtered, sorted by numeric id
 * and passed to `RequestMessageBeforeDatabaseAction` together with the continuation. An empty
 * result resumes the caller with an empty list, and an error resumes it with that error's
 * throwable.
 */
package nexus.chat

import kotlinx.coroutines.CancellableContinuation
import nexus.chat.methods.message.GetMessage
import nexus.chat.models.MessageObject
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Acts as a `(String?) -> Unit` callback; `includeMessage` and `messageId` control filtering,
 * while `sortByDesc` sets the order both here and in the database action.
 */
class MessageBeforeResponseHandler(private val request: EndpointRequestType<*, *>,
                                   private val networkController: NetworkController,
                                   private val includeMessage: Boolean,
                                   private val sortByDesc: Boolean,
                                   private val messageController: MessageController,
                                   private val continuation: CancellableContinuation<List<MessageObject>>,
                                   private val messageId: Long,
                                   private val channelId: String): (String?) -> Unit {

    override fun invoke(responseData: String?) {
        try {
            // Built up front so that a null body and a null decode share one error model that
            // echoes the request's method, id and version.
            val decodeError = ResponseModel<GetMessage.Response>(method = request.method,
                id = request.id, version = request.version, error = EndpointError.requestDecodeError)
            val response = if ((responseData != null)) {
                // A type token carries the full generic type to the JSON adapter, which a plain
                // class reference could not express.
                val type = GetMessageResponseTypeToken().type
                val adapter = networkController.core.json.adapter<ResponseModel<GetMessage.Response>>(type)
                adapter.fromJson(responseData) ?: decodeError
            } else decodeError
            response.result?.also {
                // With no messages the database action is skipped, and the caller gets an empty
                // list at once.
                if ((it.messages.isNotEmpty())) {
                    val res = it.messages.toMutableList()
                    if (!includeMessage) {
                        // When `includeMessage` is false, entries matched by
                        // `RequestMessageBeforeIdFilter` for `messageId` are removed before
                        // sorting.
                        res.removeAll(RequestMessageBeforeIdFilter(messageId))
                    }
                    // Ids are compared as `Long`, not as strings: ids "9", "10", "2" sort
                    // ascending to 2, 9, 10 (descending 10, 9, 2), whereas string order would give
                    // "10", "2", "9".
                    val sortedMessages = if (sortByDesc) res.sortedByDescending { it.id.toLong() } else res.sortedBy { it.id.toLong() }
                    try {
                        // The continuation is handed to the action, so resuming it on success is
                        // left to that action; this block only resumes the caller if `run` throws.
                        messageController.core.database.run(RequestMessageBeforeDatabaseAction(channelId =  channelId,
                            sortedMessages = sortedMessages, messageId =  messageId, controller = messageController,
                            sortByDesc =  sortByDesc, cancellableContinuation = continuation))
                    } catch (ex: Exception) {
                        Logger.log("MessageController", ex, true)
                        continuation.resumeWithException(ex)
                    }
                } else {
                    continuation.resume(emptyList())
                }
            }
            // Error and result are checked independently, so the error branch runs whenever the
            // model carries an error.
            response.error?.also {
                Logger.log(it)
                continuation.resumeWithException(it.throwable)
            }
        } catch (ex: Exception) {
            // Any exception during decoding or handling is logged under the network controller's
            // tag; the final flag is false when the failing request is itself
            // `PostEndpointErrors`.
            Logger.log(networkController.TAG, ex.message
                ?: ex.toString(), request.method, request.method != PostEndpointErrors.method)
            // The catch path rebuilds the decode-error model and runs it through the same result
            // and error handling as the normal path.
            val decodeError = ResponseModel<GetMessage.Response>(method = request.method,
                id = request.id, version = request.version, error = EndpointError.requestDecodeError)
            decodeError.result?.also {
                if ((it.messages.isNotEmpty())) {
                    val res = it.messages.toMutableList()
                    if (!includeMessage) {
                        res.removeAll(RequestMessageBeforeIdFilter(messageId))
                    }
                    val sortedMessages = if (sortByDesc) res.sortedByDescending { it.id.toLong() } else res.sortedBy { it.id.toLong() }
                    try {
                        messageController.core.database.run(RequestMessageBeforeDatabaseAction(channelId =  channelId,
                            sortedMessages = sortedMessages, messageId =  messageId, controller = messageController,
                            sortByDesc =  sortByDesc, cancellableContinuation = continuation))
                    } catch (ex: Exception) {
                        Logger.log("MessageController", ex, true)
                        continuation.resumeWithException(ex)
                    }
                } else {
                    continuation.resume(emptyList())
                }
            }
            decodeError.error?.also {
                Logger.log(it)
                continuation.resumeWithException(it.throwable)
            }
        }
    }
}
