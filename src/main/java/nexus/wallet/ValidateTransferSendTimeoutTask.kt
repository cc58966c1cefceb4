/*
 * Timer task that fails a pending ValidateTransferSend call with the request timeout error. It
 * then cancels its timer and removes the request's id entry from controller.requests.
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
import nexus.wallet.methods.validate.ValidateTransferSend

internal class ValidateTransferSendTimeoutTask(
        private val request: EndpointRequestType<*, *>,
        private val timer: Timer,
        private val controller: NetworkController,
        private val emitter: ObservableEmitter<ValidateTransferSend.Response>

) : TimerTask() {

    override fun run() {

        ResponseModel<ValidateTransferSend.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestTimeOutError

        ).apply {

            result?.let {

                emitter.onNext(it)
                emitter.onComplete()
            }

            error?.let {

                Logger.log(it)

                // If a reply already terminated the emitter, tryOnError returns false and the
                // timeout passes silently.
                emitter.tryOnError(it)
            }
        }

        // Cancelling the Timer discards any other tasks scheduled on it and stops its thread.
        timer.cancel()

        controller.requests.remove(request.id)

        Log.e(controller.TAG, "TimeOut: ${request.method}")
    }
}
