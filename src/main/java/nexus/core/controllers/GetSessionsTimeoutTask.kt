/*
 * Fails a get-sessions request that is left unanswered. It pushes a requestTimeOutError model,
 * tagged with the request's method, id and version, into the emitter, then stops the timer and
 * removes the id from controller.requests, in that order.
 */
package nexus.core.controllers

import android.util.Log

import io.reactivex.rxjava3.core.ObservableEmitter

import java.util.Timer
import java.util.TimerTask

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.session.GetSessions

class GetSessionsTimeoutTask(private val request: EndpointRequestType<*, *>,
                             private val timer: Timer,
                             private val controller: NetworkController,
                             private val emitter: ObservableEmitter<GetSessions.Response>
)
    : TimerTask() {

    override fun run() {
        val responseRes = ResponseModel<GetSessions.Response>(
            method = request.method,
            id = request.id,
            error = EndpointError.requestTimeOutError,
            version = request.version
        )

        responseRes.result?.let {
            emitter.onNext(it)
            emitter.onComplete()
        }

        responseRes.error?.let {
            // tryOnError returns false instead of raising an error when the emitter has already
            // finished, such as when the response beat the timer.
            emitter.tryOnError(it)
        }

        timer.cancel()

        controller.requests.remove(request.id)

        Log.e(controller.TAG, "TimeOut: ${request.method}")
    }

}
