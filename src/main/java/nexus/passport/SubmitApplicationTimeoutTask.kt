/*
 * Ends a SubmitApplication request that has waited too long. It builds a requestTimeOutError model
 * and passes its error to tryOnError, then cancels the Timer, removes the request's id from
 * networkController.requests, and logs the timeout.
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
import nexus.passport.methods.SubmitApplication

internal class SubmitApplicationTimeoutTask(
	private val request: EndpointRequestType<*, *>,
	private val timer: Timer,
	private val networkController: NetworkController,
	private val passportController: PassportController,
	private val emitter: ObservableEmitter<SubmitApplication.Response>
): TimerTask() {
	override fun run() {
		val response = ResponseModel<SubmitApplication.Response>(method = request.method, id = request.id, version = request.version, error = EndpointError.Companion.requestTimeOutError)
		response.result?.also {
			passportController.syncApplications(arrayOf<PassportManager.Application>(it))
			emitter.onNext(it)
			emitter.onComplete()
		}
		// If a reply already terminated the emitter, tryOnError leaves it untouched.
		response.error?.also { emitter.tryOnError(it) }
		// Calling cancel from inside run lets this run finish and stops every other task scheduled
		// on the same Timer.
		timer.cancel()
		networkController.requests.remove(request.id)
		Log.e(networkController.TAG, "TimeOut: ${request.method}")
	}
}
