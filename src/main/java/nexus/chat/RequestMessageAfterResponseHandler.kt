/*
 * Decodes a GetMessage reply string into a response model and turns it into the result of a
 * suspended message request after a given message. Messages that arrive are optionally filtered to
 * drop the anchor message, sorted by numeric id and handed, with the continuation, to a
 * MessageAfterRunAction run through the core database. An empty list, a decode failure or an error
 * in the model instead resumes the continuation here. The outer catch reuses the same result and
 * error dispatch on a freshly built decode error model.
 */
package nexus.chat

import com.squareup.moshi.JsonAdapter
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
 * This is the Callback for the [MessageController.requestMessageAfter] method.
 *
 * @property request      A [EndpointRequestType]
 * @property networkController A [NetworkController]
 * @property includeMessage A [Boolean]
 * @property sortByDesc       A [Boolean]
 * @property controller   A [MessageController]
 * @property cancellableContinuation        A [CancellableContinuation<List<MessageObject>>]
 * @property messageId           A [Long]
 * @property channelId      A [String]
 */
internal class RequestMessageAfterResponseHandler(
    private val request: EndpointRequestType<*, *>,
    private val networkController: NetworkController,
    private val includeMessage: Boolean,
    private val sortByDesc: Boolean,
    private val controller: MessageController,
    private val cancellableContinuation: CancellableContinuation<List<MessageObject>>,
    private val messageId: Long,
    private val channelId: String
) : (String?) -> Unit {
    override fun invoke(responseData: String?) {
        // Any exception thrown below, outside the inner database try, lands in the outer catch,
        // including a NumberFormatException from toLong on a non-numeric message id.
        try {
            val decodeError = ResponseModel<GetMessage.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestDecodeError
            )
            // A null responseData or a null result from fromJson both fall back to decodeError, so
            // the dispatch below always has a model to read.
            val response = responseData?.let { data ->
                val responseAdapter: JsonAdapter<ResponseModel<GetMessage.Response>> =
                    networkController.core.json.adapter(RequestMessageAfterResponseToken().type)
                responseAdapter.fromJson(data)
            }?: decodeError
            // Result and error are checked separately, so whichever of them the model holds
            // decides how the continuation resumes.
            response.result?.also { r ->
                if (r.messages.isNotEmpty()) {
                    // With includeMessage false, every message that MessageIdMatcher(messageId)
                    // matches is removed from a mutable copy before sorting.
                    val res = if (includeMessage) r.messages.toMutableList() else {
                        r.messages.toMutableList().apply {
                            removeAll(MessageIdMatcher(messageId))
                        }
                    }
                    // Ids are compared as Long, not as strings: ids "9" and "10" sort ascending as
                    // 9 then 10, where a string sort would put "10" first.
                    val sortMessages = if(sortByDesc) {
                        res.sortedByDescending { it.id.toLong() }
                    } else {
                        res.sortedBy { it.id.toLong() }
                    }
                    // Only the database run is guarded here, so a failure in it resumes the
                    // continuation with that exception rather than with a decode error.
                    try {
                        // MessageAfterRunAction is handed the continuation, so this branch does
                        // not resume it directly.
                        controller.core.database.run(
                            MessageAfterRunAction(
                                channelId = channelId,
                                sortByDesc = sortByDesc,
                                sortedMessages = sortMessages,
                                messageId = messageId,
                                controller = controller,
                                cancellableContinuation = cancellableContinuation
                            )
                        )
                    } catch (e: Exception) {
                        Logger.log("MessageController", e,true)
                        cancellableContinuation.resumeWithException(e)
                    }
                } else {
                    // A reply with no messages ends the request with an empty list and skips the
                    // database step.
                    cancellableContinuation.resume(emptyList())
                }
            }
            // The error's throwable is what the suspended caller receives as its exception.
            response.error?.also { e ->
                Logger.log(e)
                cancellableContinuation.resumeWithException(e.throwable)
            }
        } catch (e: Exception) {
            // The last argument is false only when the request that failed is PostEndpointErrors.
            Logger.log(networkController.TAG, e.message?: e.toString(), request.method, request.method != PostEndpointErrors.method)
            val decodeError = ResponseModel<GetMessage.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestDecodeError
            )
            // The catch path runs the same dispatch as the try, but always on the decode error
            // model built just above.
            val response = decodeError
            response.result?.also { r ->
                if (r.messages.isNotEmpty()) {
                    val res = if (includeMessage) r.messages.toMutableList() else {
                        r.messages.toMutableList().apply {
                            removeAll(MessageIdMatcher(messageId))
                        }
                    }
                    val sortMessages = if(sortByDesc) {
                        res.sortedByDescending { it.id.toLong() }
                    } else {
                        res.sortedBy { it.id.toLong() }
                    }
                    try {
                        controller.core.database.run(
                            MessageAfterRunAction(
                                channelId = channelId,
                                sortByDesc = sortByDesc,
                                sortedMessages = sortMessages,
                                messageId = messageId,
                                controller = controller,
                                cancellableContinuation = cancellableContinuation
                            )
                        )
                    } catch (e: Exception) {
                        Logger.log("MessageController", e,true)
                        cancellableContinuation.resumeWithException(e)
                    }
                } else {
                    cancellableContinuation.resume(emptyList())
                }
            }
            response.error?.also { e ->
                Logger.log(e)
                cancellableContinuation.resumeWithException(e.throwable)
            }
        }
    }
}
