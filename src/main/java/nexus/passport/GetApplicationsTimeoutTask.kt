/*
 * Runs when a get-applications request has waited too long and ends the wait with a timeout-error
 * model. The model carries the request's method, id and version. A result would be synced through
 * passportController, while the error resumes the suspended caller with an empty list and is
 * logged. The task then cancels its own timer, removes the request id from
 * networkController.requests and writes an Android error log.
 */
package nexus.passport

import android.util.Log
import java.util.Timer
import java.util.TimerTask
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import nexus.passport.methods.GetApplication
import nexus.passport.models.ApplicationObject

internal class GetApplicationsTimeoutTask(
        private val request: EndpointRequestType<*, *>,
        private val timer: Timer,
        private val networkController: NetworkController,
        private val passportController: PassportController,
        private val obs: CancellableContinuation<List<ApplicationObject>>
) : TimerTask() {
    override fun run() {
        ResponseModel<GetApplication.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestTimeOutError
        ).let { model ->
            model.result?.let {
                val applicationObjects: List<ApplicationObject> =
                        passportController.syncApplications(applications = it.application)
                obs.resume(
                        value = applicationObjects
                )
            }
            model.error?.let {
                obs.resume(
                        value = listOf()
                )
                Logger.log(
                        "PassportController:requestGetApplications",
                        it
                )
            }
        }
        // Cancelling from inside run is allowed: this run finishes and the timer schedules nothing
        // more. Removing the id means networkController.requests no longer lists this request.
        timer.cancel()
        networkController.requests.remove(request.id)
        Log.e(networkController.TAG, "TimeOut: ${request.method}")
    }
}
