package nexus.chat

import android.util.Log
import io.reactivex.rxjava3.core.ObservableEmitter
import java.util.Timer
import java.util.TimerTask
import nexus.chat.methods.chat.CheckUrlForFree
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger

/**
 * TimerTask used for requests that timeout
 *
 * @property request is instance of a checkUrlForFree endpoint request model
 * @property timer is the instance of Timer assigned to the request
 * @property networkController the instance of NetworkController that tracks this timer
 * @property emitter is the RxJava 3 emitter that receives the timeout error
 */
class CheckUrlTimeoutTask (
    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val networkController: NetworkController,
    private val emitter: ObservableEmitter<CheckUrlForFree.Response>
) : TimerTask() {

    /**
     * Action executed by the TimerTask when event is triggered,
     * reports a timeout error, cancels the timer and drops the pending request
     */
    override fun run() {
        // If the callback has already terminated the emitter, tryOnError makes this timeout a
        // no-op instead of an undeliverable error.
        val errorResponse = ResponseModel<CheckUrlForFree.Response>(
            method = request.method,
            id = request.id,
            version = request.version,
            error = EndpointError.requestTimeOutError
        )
        errorResponse.result?.let { result ->
            emitter.onNext( result )
            emitter.onComplete()
        }
        errorResponse.error?.let { error ->
            Logger.log(error)
            emitter.tryOnError(error)
        }
        // Cancelling from inside its own task makes this the last task the timer runs. Removing
        // the id stops the controller tracking this request.
        timer.cancel()
        networkController.requests.remove(request.id)
        Log.e(networkController.tag, "TimeOut: ${request.method}")
    }

}
