/*
 * Turns the outcome of one OkHttp call into the resumption of a caller suspended on a list of
 * MessageObject. A transport failure, an unsuccessful or bodiless response, and a body that fails
 * to decode each become a ResponseModel carrying EndpointError.requestNetworkError. A decodable
 * body is parsed with the core JSON adapter instead. Every model then meets the same two checks in
 * order: a present result is filtered, sorted by numeric id and passed on with the continuation,
 * and a present error resumes the continuation with its throwable. The constructor fields are
 * fixed per request and only read by both callbacks.
 */
package nexus.chat

import nexus.core.methods.publicmethods.PublicMessage
import nexus.chat.models.MessageObject
import com.google.gson.reflect.TypeToken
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
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * OkHttp callback for a GetMessage request. Every outcome ends in the same handling: a result with
 * messages is filtered, sorted and handed with the continuation to RequestMessageBeforeDatabaseAction, an empty
 * result resumes with an empty list, and an error resumes the continuation with its throwable.
 */
class MessageRequestCallback(
    private val networkController: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val includeMessage: Boolean,
    private val sortByDesc: Boolean,
    private val controller: MessageController,
    private val continuation: CancellableContinuation<List<MessageObject>>,
    private val messageId: Long,
    private val channelId: String
) : Callback {
    /**
     * OkHttp calls this when the call could not complete, so there is no body to read. The error
     * model is built from the request alone.
     */
    override fun onFailure(call: Call, e: IOException) {
        Logger.log(networkController.TAG+":onFailure",e,true)
        // Method, id and version are copied from the request so the error answers that request;
        // error is the only other field given.
        val response =
            ResponseModel<GetMessage.Response>(
                request.method,
                request.id,
                request.version,
                error = EndpointError.requestNetworkError
            )
        // The result check comes first and the error check below runs after it, each on its own
        // and not as an else.
        response.result?.let {result ->
            when(result.messages.isEmpty()){
                // An empty message list resumes the caller at once with emptyList() and skips the
                // database step entirely.
                true ->{
                    continuation.resume(emptyList())
                }
                false ->{
                    // Both branches copy into a new mutable list, so removeAll never changes the
                    // list held by the result.
                    val messages = when(includeMessage){
                        true ->{
                            result.messages.toMutableList()
                        }
                        false ->{
                            // When includeMessage is false, the entries matched by
                            // RequestMessageBeforeIdFilter(messageId) are dropped before sorting.
                            result.messages.toMutableList().apply {
                                // removeAll uses the filter as a predicate and drops every entry
                                // it matches. If that removes everything, the empty list still
                                // goes on to the database step, because the empty check above ran
                                // before filtering.
                                this.removeAll(RequestMessageBeforeIdFilter(messageId))
                            }
                        }
                    }.let{
                        // Ordering compares ids converted with toLong(), so it is numeric: ids 9,
                        // 10 and 100 stay in that order ascending, while text order would put 10
                        // and 100 before 9.
                        when(sortByDesc){
                            true ->{
                                // Ids 3, 7, 5 become 7, 5, 3.
                                it.sortedByDescending { m -> m.id.toLong() }
                            }
                            false ->{
                                // Ids 3, 7, 5 become 3, 5, 7.
                                it.sortedBy { m -> m.id.toLong() }
                            }
                        }
                    }
                    // The continuation now goes to RequestMessageBeforeDatabaseAction. If scheduling that task
                    // throws, the exception is passed to the continuation so the caller does not
                    // stay suspended.
                    try{
                        // The action receives the sorted list, not the raw result, together with
                        // channelId, sortByDesc and messageId, so it sees the same order the
                        // caller asked for.
                        controller.core.database.run(RequestMessageBeforeDatabaseAction(channelId, sortByDesc, messages, messageId, controller, continuation))
                    }catch (e: Exception){
                        // Logged under the fixed tag MessageController, not the network
                        // controller's tag.
                        Logger.log("MessageController",e,true)
                        continuation.resumeWithException(e)
                    }
                }
            }
        }
        // Resuming with the throwable makes the suspended call throw it at the caller's resume
        // point.
        response.error?.let {
            Logger.log(it)
            continuation.resumeWithException(it.throwable)
        }
    }
    /**
     * OkHttp calls this once a response arrives, whatever its status. The body is read a single
     * time into a string, because an OkHttp body can be consumed only once. That string serves
     * both the log line and the decoding.
     */
    override fun onResponse(call: Call, response: Response) {
        // body is nullable, so responseBody is null when the response carries no body.
        val responseBody = response.body?.string()
        // The whole body text is logged before any status check, so failed responses are logged
        // too.
        Logger.log(networkController.TAG,"responseBody: $responseBody")
        // isSuccessful means a status code from 200 to 299. A 404, or a 200 without a body, is
        // handled like a transport failure with requestNetworkError.
        if (!response.isSuccessful || responseBody == null) {
            val responseModel =
                ResponseModel<GetMessage.Response>(
                    request.method,
                    request.id,
                    request.version,
                    error = EndpointError.requestNetworkError
                )
            responseModel.result?.let {result ->
                when(result.messages.isEmpty()){
                    true ->{
                        continuation.resume(emptyList())
                    }
                    false ->{
                        val messages = when(includeMessage){
                            true ->{
                                result.messages.toMutableList()
                            }
                            false ->{
                                result.messages.toMutableList().apply {
                                    this.removeAll(RequestMessageBeforeIdFilter(messageId))
                                }
                            }
                        }.let{
                            when(sortByDesc){
                                true ->{
                                    it.sortedByDescending { m -> m.id.toLong() }
                                }
                                false ->{
                                    it.sortedBy { m -> m.id.toLong() }
                                }
                            }
                        }
                        try{
                            controller.core.database.run(RequestMessageBeforeDatabaseAction(channelId, sortByDesc, messages, messageId, controller, continuation))
                        }catch (e: Exception){
                            Logger.log("MessageController",e,true)
                            continuation.resumeWithException(e)
                        }
                    }
                }
            }
            responseModel.error?.let {
                Logger.log(it)
                continuation.resumeWithException(it.throwable)
            }
            // Returning here keeps a failed response from reaching the decode step below.
            return
        }
        // An exception thrown while building the adapter, decoding, or handling outside the inner
        // try falls to the catch below.
        try {
            // The anonymous TypeToken subclass keeps the generic argument GetMessage.Response at
            // run time, which a plain class literal would lose to erasure.
            val typeToken = object : TypeToken<ResponseModel<GetMessage.Response>>() {}
            // The adapter is made for the full ResponseModel<GetMessage.Response> type, so one
            // parse yields the envelope and the messages together.
            val modelTypeAdapter =
                networkController.core.json.adapter<ResponseModel<GetMessage.Response>>(typeToken.type)
            // A body that decodes to null is handled like a network error
            val responseModel = modelTypeAdapter.fromJson(responseBody)
                ?: ResponseModel<GetMessage.Response>(
                    request.method,
                    request.id,
                    request.version,
                    error = EndpointError.requestNetworkError
                )
            // From here a decoded model follows the same path as in onFailure: result first, then
            // error.
            responseModel.result?.let {result ->
                when(result.messages.isEmpty()){
                    true ->{
                        continuation.resume(emptyList())
                    }
                    false ->{
                        val messages = when(includeMessage){
                            true ->{
                                result.messages.toMutableList()
                            }
                            false ->{
                                result.messages.toMutableList().apply {
                                    this.removeAll(RequestMessageBeforeIdFilter(messageId))
                                }
                            }
                        }.let{
                            when(sortByDesc){
                                true ->{
                                    it.sortedByDescending { m -> m.id.toLong() }
                                }
                                false ->{
                                    it.sortedBy { m -> m.id.toLong() }
                                }
                            }
                        }
                        try{
                            controller.core.database.run(RequestMessageBeforeDatabaseAction(channelId, sortByDesc, messages, messageId, controller, continuation))
                        }catch (e: Exception){
                            Logger.log("MessageController",e,true)
                            continuation.resumeWithException(e)
                        }
                    }
                }
            }
            responseModel.error?.let {
                Logger.log(it)
                continuation.resumeWithException(it.throwable)
                return
            }
        } catch (e: Exception) {
            // A decode failure is logged with the suffix ":decode", but the caller receives
            // requestNetworkError rather than the parse exception.
            Logger.log(networkController.TAG+":decode",e,true)
            val responseModel =
                ResponseModel<GetMessage.Response>(
                    request.method,
                    request.id,
                    request.version,
                    error = EndpointError.requestNetworkError
                )
            // Handled exactly like the onFailure model, so to the caller a bad body looks the same
            // as a dropped connection.
            responseModel.result?.let {result ->
                when(result.messages.isEmpty()){
                    true ->{
                        continuation.resume(emptyList())
                    }
                    false ->{
                        val messages = when(includeMessage){
                            true ->{
                                result.messages.toMutableList()
                            }
                            false ->{
                                result.messages.toMutableList().apply {
                                    this.removeAll(RequestMessageBeforeIdFilter(messageId))
                                }
                            }
                        }.let{
                            when(sortByDesc){
                                true ->{
                                    it.sortedByDescending { m -> m.id.toLong() }
                                }
                                false ->{
                                    it.sortedBy { m -> m.id.toLong() }
                                }
                            }
                        }
                        try{
                            controller.core.database.run(RequestMessageBeforeDatabaseAction(channelId, sortByDesc, messages, messageId, controller, continuation))
                        }catch (e: Exception){
                            Logger.log("MessageController",e,true)
                            continuation.resumeWithException(e)
                        }
                    }
                }
            }
            // The continuation gets the network error's throwable, not e, so the original
            // exception appears only in the log above.
            responseModel.error?.let {
                Logger.log(it)
                continuation.resumeWithException(it.throwable)
            }
        }
    }
}
