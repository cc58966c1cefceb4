/*
 * Ends a start-application request that has waited too long. It reports requestTimeOutError on the
 * caller's emitter, then stops its Timer and removes the request's entry from
 * networkController.requests. It runs on the Timer's own background thread.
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
import nexus.passport.methods.PassportManager
import nexus.passport.methods.StartApplication

internal class StartApplicationTimeoutTask(private val request: EndpointRequestType<*, *>, private val timer: Timer, private val networkController: NetworkController, private val passportController: PassportController, private val emitter: ObservableEmitter<StartApplication.Response>): TimerTask() {
    override fun run() {
        // The model is built from the request's method, id and version with requestTimeOutError,
        // so it follows the same result and error dispatch as the HTTP callback.
        ResponseModel<StartApplication.Response>(request.method, request.id, request.version, null, EndpointError.requestTimeOutError).apply {
            result?.let { startApplicationResults ->
                passportController.syncApplications(arrayOf(PassportManager.Application().also { application ->
                    application.applicationID = startApplicationResults.applicationID
                    application.accountID = startApplicationResults.accountID
                    application.status = startApplicationResults.status
                    application.countryName = startApplicationResults.countryName
                    application.countryISOCode = startApplicationResults.countryISOCode
                    application.createdAt = startApplicationResults.createdAt
                    application.updatedAt = startApplicationResults.updatedAt
                    application.submittedAt = startApplicationResults.submittedAt
                    application.verificationLevel = startApplicationResults.verificationLevel
                }))
                emitter.onNext(startApplicationResults)
                emitter.onComplete()
            }
            error?.let {
                // If the emitter has already terminated or been disposed, tryOnError returns false
                // and the timeout is reported nowhere.
                emitter.tryOnError(it)
            }
        }
        // Cancelling from inside run makes this execution the timer's last, and any other task
        // still scheduled on the same Timer is discarded.
        timer.cancel()
        // Drops the entry keyed by this request's id from the controller's requests.
        networkController.requests.remove(request.id)
        Log.e(networkController.TAG, "TimeOut: " + request.method)
    }
}
