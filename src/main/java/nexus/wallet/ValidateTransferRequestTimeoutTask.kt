/*
 * Fires from a Timer when a ValidateTransferRequest call has not been answered in time, and
 * signals the emitter with EndpointError.requestTimeOutError alongside the request's method, id
 * and version. It then cancels the Timer, drops the request id from controller.requests and logs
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
import nexus.wallet.methods.validate.ValidateTransferRequest

class ValidateTransferRequestTimeoutTask(private val request: EndpointRequestType<*, *>, private val timer: Timer,
                                        private val controller: NetworkController,
                                        private val emitter: ObservableEmitter<ValidateTransferRequest.Response>) : TimerTask()
{
    override fun run()
    {
        val response = ResponseModel<ValidateTransferRequest.Response>(request.method, request.id, request.version, error = EndpointError.requestTimeOutError)

        response.result?.also { response ->
            emitter.onNext(response)
            emitter.onComplete()
        }
        response.error?.also { error ->

            Logger.log(error)
            emitter.tryOnError(error)

        }
        // Cancelling from within run lets this execution complete but prevents any later task on
        // the same Timer from running.
        timer.cancel()
        controller.requests.remove(request.id)

        Log.e(controller.tag, "TimeOut: ${request.method}")

    }
}
