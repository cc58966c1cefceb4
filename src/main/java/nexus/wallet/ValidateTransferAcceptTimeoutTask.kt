/*
 * Runs when a Timer fires for a pending ValidateTransferAccept request, and settles its emitter
 * with EndpointError.requestTimeOutError, carrying the request's method, id and version. After
 * signalling, it cancels the whole Timer, removes the request id from controller.requests and logs
 * the timed-out method at error level.
 */
package nexus.wallet

import android.util.Log
import io.reactivex.rxjava3.core.ObservableEmitter
import java.util.Timer
import java.util.TimerTask
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import nexus.wallet.methods.validate.ValidateTransferAccept

class ValidateTransferAcceptTimeoutTask(private val request: EndpointRequestType<*, *>, private val timer: Timer,
                                        private val controller: NetworkController,
                                        private val emitter: ObservableEmitter<ValidateTransferAccept.Response>) : TimerTask()
{
    override fun run()
    {
        val response = ResponseModel<ValidateTransferAccept.Response>(request.method, request.id, request.version, error = EndpointError.requestTimeOutError)

        response.result?.also { response ->
            emitter.onNext(response)
            emitter.onComplete()
        }
        response.error?.also { error ->

            Logger.log(error)
            emitter.tryOnError(error)

        }
        // Calling cancel from inside run lets this execution finish, but no further task on this
        // Timer will ever run.
        timer.cancel()
        controller.requests.remove(request.id)

        Log.e(controller.tag, "TimeOut: ${request.method}")

    }
}
