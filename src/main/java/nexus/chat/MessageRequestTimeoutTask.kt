/*
 * Ends a pending GetMessage request when its Timer fires. It builds an error model with
 * EndpointError.requestTimeOutError, echoing the request's method, id and version, and runs it
 * through result-then-error handling, so the error resumes the suspended caller with its
 * throwable. Then the timer is cancelled, the request is removed from networkController.requests
 * by id, and the timed-out method is logged. An instance holds the same per-request fields as
 * MessageRequestCallback plus the Timer that runs it.
 */
package nexus.chat

import nexus.core.methods.publicmethods.PublicMessage
import nexus.chat.models.MessageObject
import android.util.Log
import kotlinx.coroutines.CancellableContinuation
import nexus.chat.methods.message.GetMessage
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import java.util.Timer
import java.util.TimerTask
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class MessageRequestTimeoutTask(
    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val networkController: NetworkController,
    private val includeMessage: Boolean,
    private val sortByDesc: Boolean,
    private val controller: MessageController,
    private val continuation: CancellableContinuation<List<MessageObject>>,
    private val messageId: Long,
    private val channelId: String
) : TimerTask() {

    /**
     * The task to run if the connection times out
     */
    override fun run() {
        // requestTimeOutError sets this outcome apart from the requestNetworkError models that
        // MessageRequestCallback builds.
        val responseModel =
            ResponseModel<GetMessage.Response>(
                request.method,
                request.id,
                request.version,
                error = EndpointError.requestTimeOutError
            )
        // Same result handling as MessageRequestCallback: filter by messageId unless
        // includeMessage, sort, then pass to RequestMessageBeforeDatabaseAction.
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
        // Resuming with the timeout throwable makes the suspended request fail rather than wait
        // with no end.
        responseModel.error?.let {
            Logger.log(it)
            continuation.resumeWithException(it.throwable)
        }

        // Timer.cancel stops the timer's thread and discards any other task scheduled on it. It
        // runs only after the continuation has been handled above.
        timer.cancel()
        // The key is request.id, the same id copied into the error model above.
        networkController.requests.remove(request.id)
        // Logged at error level through android.util.Log directly, not through Logger, naming the
        // method that timed out.
        Log.e(networkController.TAG, "TimeOut: ${request.method}")
    }

}
