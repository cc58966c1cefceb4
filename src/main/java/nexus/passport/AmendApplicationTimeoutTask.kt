/*
 * Runs when an amend-application request is not answered in time. It sends requestTimeOutError to
 * the emitter through the same result-or-error dispatch the callbacks use, then cancels its timer.
 * It also removes the request id from the controller's requests and logs the method name.
 */
package nexus.passport

import io.reactivex.rxjava3.core.ObservableEmitter

import java.util.Timer
import java.util.TimerTask

import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.passport.methods.AmendApplication
import nexus.passport.models.ApplicationObject

import android.util.Log

class AmendApplicationTimeoutTask(
    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val controller: NetworkController,
    private val emitter: ObservableEmitter<AmendApplication.Response>
) : TimerTask() {

    override fun run() {
        ResponseModel<AmendApplication.Response>(
            method = request.method,
            id = request.id,
            version = request.version,
            error = EndpointError.requestTimeOutError
        ).run {
            // The model built here sets only the error field.
            result?.run {
                NCPCore.getInstance().database.run {
                    ApplicationObject.findBy(
                        db = this,
                        id = applicationID
                    )?.let {
                        it.status = status
                        it.update(this)
                    }
                }

                emitter.onNext(this)
                emitter.onComplete()
            }
            error?.run { emitter.tryOnError(this) }
        }
        // Cancelling the Timer discards any other tasks still scheduled on it, not just this one.
        timer.cancel()
        // Removing the id drops the controller's record of this pending request.
        controller.requests.remove(request.id)
        Log.e(controller.TAG, "TimeOut: ${request.method}")
    }
}
