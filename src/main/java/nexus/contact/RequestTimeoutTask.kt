/*
 * Runs on the Timer thread when the contact update gets no reply in time. It sends
 * requestTimeOutError to the emitter through the same result-or-error branching as the other
 * handlers. It then stops the timer and removes the entry keyed by the request id from
 * controller.requests.
 */
package nexus.contact

import android.util.Log
import io.reactivex.rxjava3.core.ObservableEmitter
import java.util.Timer
import java.util.TimerTask
import nexus.contact.methods.ContactSynchronization
import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel

/**
 * Fires when the contact update request gets no answer in time: reports a timeout and drops the pending request.
 */
class RequestTimeoutTask(
	private val request: EndpointRequestType<*, *>,
	private val timer: Timer,
	private val controller: NetworkController,
	private val emitter: ObservableEmitter<Boolean>,
	private val params: ContactSynchronization.ContactParams
) : TimerTask() {
	override fun run() {
		val response = ResponseModel<ContactSynchronization.Response>(
			method = request.method,
			id = request.id,
			version = request.version,
			error = EndpointError.requestTimeOutError
		)
		response.result
			?.also { NCPCore.instance.database.run(UpdateContactLocalAction(params)) }
			?.also {
				emitter.onNext(true)
				emitter.onComplete()
			}
		// If the emitter has already finished, for example after a reply arrived, tryOnError drops
		// the timeout silently.
		response.error?.also { emitter.tryOnError(it) }
		// Cancelling from inside run is allowed: it discards any other tasks scheduled on this
		// timer and does not interrupt this one.
		timer.cancel()
		controller.requests.remove(request.id)
		Log.e(controller.TAG, "TimeOut: ${request.method}")
	}
}
