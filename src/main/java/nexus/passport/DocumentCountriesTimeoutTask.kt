/*
 * Runs on the Timer thread when a DocumentGetCountries request times out. It fails the emitter
 * with requestTimeOutError, stops the timer and removes the request id from the controller's
 * requests.
 */
package nexus.passport

import android.util.Log

import io.reactivex.rxjava3.core.ObservableEmitter

import java.util.Timer
import java.util.TimerTask

import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.passport.methods.DocumentGetCountries

class DocumentCountriesTimeoutTask(private val request: EndpointRequestType<*, *>, private val timer: Timer, private val controller: NetworkController, private val emitter: ObservableEmitter<DocumentGetCountries.Response>) : TimerTask() {

    override fun run() {

        val response = ResponseModel<DocumentGetCountries.Response>(request.method, request.id, request.version, error = EndpointError.requestTimeOutError)
        // If a reply already terminated the emitter, tryOnError returns false and only the log
        // line remains.
        response.result?.let {
            emitter.onNext(it)
            emitter.onComplete()
        }
        response.error?.let {
            emitter.tryOnError(it)
        }

        // Timer.cancel discards any other tasks still scheduled on this timer and lets its thread
        // end.
        timer.cancel()
        controller.requests.remove(request.id)

        Log.e(controller.TAG, "TimeOut: ${request.method}")

    }

}
