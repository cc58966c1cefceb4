/*
 * Fires once a global search has waited too long. It reports requestTimeOutError through the
 * emitter, cancels the whole Timer it was scheduled on, removes the request's entry from the
 * controller's requests by id, and logs the method that timed out.
 */
package nexus.core.controllers

import android.util.Log

import io.reactivex.rxjava3.core.ObservableEmitter

import java.util.Timer
import java.util.TimerTask

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.GlobalSearch

class GlobalSearchTimeoutTask(private val request: EndpointRequestType<*, *>,
									  private val timer: Timer,
									  private val networkController: NetworkController,
									  private val emitter: ObservableEmitter<GlobalSearch.Response>) : TimerTask() {

	override fun run() {
		val response: ResponseModel<GlobalSearch.Response> = ResponseModel(request.method,
																   request.id,
																   request.version,
																   error = EndpointError.requestTimeOutError)

		response.result?.let {
			emitter.onNext(it)
			emitter.onComplete()
		}

		response.error?.let {
			emitter.tryOnError(it)
		}

		// Cancelling the Timer discards every task still scheduled on it, not only this one.
		timer.cancel()
		networkController.requests.remove(request.id)
		Log.e(networkController.tag, "TimeOut: ${request.method}")
	}
}
