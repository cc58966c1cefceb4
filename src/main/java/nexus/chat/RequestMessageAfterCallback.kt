/*
 * Turns the outcome of a message-fetch HTTP call into the resumption of a waiting coroutine's
 * continuation. The OkHttp client calls either onFailure or onResponse, and every path ends in the
 * same steps. It takes a ResponseModel, and if that model carries messages, it may drop the ones
 * the filter matches, sorts them by numeric id, and hands the list to MessageAfterRunAction
 * through the controller's database runner. An empty message list resumes with an empty list, and
 * an error resumes with its throwable. Only a body that decodes successfully supplies a parsed
 * model; every other path builds one locally with requestNetworkError.
 */
package nexus.chat

import nexus.core.methods.publicmethods.PublicMessage
import nexus.chat.models.MessageObject
import java.io.IOException

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation

import nexus.chat.methods.message.GetMessage
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Holds what is needed to finish one request: the continuation to resume, the filter and sort
 * choices, and the message and channel ids that are passed on to MessageAfterRunAction.
 */
internal class RequestMessageAfterCallback(
    private val networkController: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val includeMessage: Boolean,
    private val sortByDesc: Boolean,
    private val controller: MessageController,
    private val cancellableContinuation: CancellableContinuation<List<MessageObject>>,
    private val messageId: Long,
    private val channelId: String
) : Callback {
    /**
     * OkHttp calls this when the request could not be executed, for example on a connectivity
     * problem, a cancellation or a timeout. No body exists, so the model is built locally from the
     * request's method, id and version.
     */
    override fun onFailure(call: Call, e: IOException) {
        Logger.log("${networkController.TAG}:onFailure", e, true)
        val response = ResponseModel<GetMessage.Response>(request.method, request.id, request.version, error = EndpointError.requestNetworkError)
        response.result?.let { r ->
            if (r.messages.isNotEmpty()) {
                // When includeMessage is false, entries matched by RequestMessageBeforeIdFilter(messageId) are
                // removed from a mutable copy. The response's own list is left as it was.
                val res = if (includeMessage) {
                    r.messages.toMutableList()
                } else {
                    val list = r.messages.toMutableList()
                    list.removeAll(RequestMessageBeforeIdFilter(messageId))
                    list
                }
                // Ids are compared as Long values, so ids 3, 12 and 5 come out as 12, 5, 3 when
                // sorted descending and as 3, 5, 12 when sorted ascending.
                val resp = if (sortByDesc) res.sortedByDescending { m -> m.id.toLong() } else res.sortedBy { m -> m.id.toLong() }
                try {
                    // MessageAfterRunAction is handed the continuation and is expected to
                    // resume it. If run throws here, the continuation is resumed with that
                    // exception instead.
                    controller.core.database.run(MessageAfterRunAction(channelId, sortByDesc, resp, messageId, controller, cancellableContinuation))
                } catch (e: Exception) {
                    Logger.log("MessageController", e, true)
                    cancellableContinuation.resumeWithException(e)
                }
            } else {
                // A result with no messages skips the database step and resumes at once with an
                // empty list.
                cancellableContinuation.resume(listOf())
            }
        }
        // A model that carries an error is logged, and the continuation is resumed with the
        // error's throwable, so the awaiting coroutine receives an exception.
        response.error?.let {
            Logger.log(it)
            cancellableContinuation.resumeWithException(it.throwable)
        }
    }

    /**
     * Called whenever the server answered, including answers with an error status, so success is
     * decided below from the status code and the body.
     */
    override fun onResponse(call: Call, response: Response) {
        // A response body can be read only once, so the string is kept here for both logging and
        // decoding. A missing body gives null.
        val responseBody = response.body?.string()
        Logger.log(networkController.TAG, "responseBody: $responseBody")
        // Only a 2xx status with a body is decoded; anything else goes to the else branch at the
        // end.
        if (response.isSuccessful && responseBody != null) {
            try {
                // the token must be a direct TypeToken subclass for its type argument to resolve
                val type = RequestMessageAfterResponseToken().type
                // The adapter comes from the core's shared json instance and is built for the full
                // generic response type that the token supplies.
                val adapter = networkController.core.json.adapter<ResponseModel<GetMessage.Response>?>(type)
                // A null result from decoding is handled below like a network error, while
                // malformed input throws and reaches the outer catch.
                val responseModel = adapter.fromJson(responseBody)
                if (responseModel == null) {
                    val r = ResponseModel<GetMessage.Response>(request.method, request.id, request.version, error = EndpointError.requestNetworkError)
                    r.result?.let {
                        if (it.messages.isNotEmpty()) {
                            val res = if (includeMessage) {
                                it.messages.toMutableList()
                            } else {
                                val list = it.messages.toMutableList()
                                list.removeAll(RequestMessageBeforeIdFilter(messageId))
                                list
                            }
                            val resp = if (sortByDesc) res.sortedByDescending { m -> m.id.toLong() } else res.sortedBy { m -> m.id.toLong() }
                            try {
                                controller.core.database.run(MessageAfterRunAction(channelId, sortByDesc, resp, messageId, controller, cancellableContinuation))
                            } catch (e: Exception) {
                                Logger.log("MessageController", e, true)
                                cancellableContinuation.resumeWithException(e)
                            }
                        } else {
                            cancellableContinuation.resume(listOf())
                        }
                    }
                    r.error?.let {
                        Logger.log(it)
                        cancellableContinuation.resumeWithException(it.throwable)
                    }
                    // Returning here is what lets responseModel be used as non-null below; without
                    // it the null case would fall through into the parsed-model handling.
                    return
                }
                // The decoded result goes through the same filter, sort and database steps as the
                // locally built models on the other paths.
                responseModel.result?.let {
                    if (it.messages.isNotEmpty()) {
                        val res = if (includeMessage) {
                            it.messages.toMutableList()
                        } else {
                            val list = it.messages.toMutableList()
                            list.removeAll(RequestMessageBeforeIdFilter(messageId))
                            list
                        }
                        val resp = if (sortByDesc) res.sortedByDescending { m -> m.id.toLong() } else res.sortedBy { m -> m.id.toLong() }
                        try {
                            controller.core.database.run(MessageAfterRunAction(channelId, sortByDesc, resp, messageId, controller, cancellableContinuation))
                        } catch (e: Exception) {
                            Logger.log("MessageController", e, true)
                            cancellableContinuation.resumeWithException(e)
                        }
                    } else {
                        cancellableContinuation.resume(listOf())
                    }
                }
                // An error decoded from the body is surfaced to the awaiting coroutine as an
                // exception.
                responseModel.error?.let {
                    Logger.log(it)
                    cancellableContinuation.resumeWithException(it.throwable)
                }
            } catch (e: Exception) {
                // Any exception in the outer try ends up here and is treated as a network error.
                // This covers decoding failures and any failure in the handling above that the
                // inner try does not catch.
                Logger.log("${networkController.TAG}:decode", e, true)
                val r = ResponseModel<GetMessage.Response>(request.method, request.id, request.version, error = EndpointError.requestNetworkError)
                r.result?.let {
                    if (it.messages.isNotEmpty()) {
                        val res = if (includeMessage) {
                            it.messages.toMutableList()
                        } else {
                            val list = it.messages.toMutableList()
                            list.removeAll(RequestMessageBeforeIdFilter(messageId))
                            list
                        }
                        val resp = if (sortByDesc) res.sortedByDescending { m -> m.id.toLong() } else res.sortedBy { m -> m.id.toLong() }
                        try {
                            controller.core.database.run(MessageAfterRunAction(channelId, sortByDesc, resp, messageId, controller, cancellableContinuation))
                        } catch (e: Exception) {
                            Logger.log("MessageController", e, true)
                            cancellableContinuation.resumeWithException(e)
                        }
                    } else {
                        cancellableContinuation.resume(listOf())
                    }
                }
                r.error?.let {
                    Logger.log(it)
                    cancellableContinuation.resumeWithException(it.throwable)
                }
            }
        } else {
            // A non-2xx status or a missing body is reported the same way as a transport failure,
            // and the status code itself is never inspected.
            val r = ResponseModel<GetMessage.Response>(request.method, request.id, request.version, error = EndpointError.requestNetworkError)
            r.result?.let {
                if (it.messages.isNotEmpty()) {
                    val res = if (includeMessage) {
                        it.messages.toMutableList()
                    } else {
                        val list = it.messages.toMutableList()
                        list.removeAll(RequestMessageBeforeIdFilter(messageId))
                        list
                    }
                    val resp = if (sortByDesc) res.sortedByDescending { m -> m.id.toLong() } else res.sortedBy { m -> m.id.toLong() }
                    try {
                        controller.core.database.run(MessageAfterRunAction(channelId, sortByDesc, resp, messageId, controller, cancellableContinuation))
                    } catch (e: Exception) {
                        Logger.log("MessageController", e, true)
                        cancellableContinuation.resumeWithException(e)
                    }
                } else {
                    cancellableContinuation.resume(listOf())
                }
            }
            r.error?.let {
                Logger.log(it)
                cancellableContinuation.resumeWithException(it.throwable)
            }
        }
    }
}
