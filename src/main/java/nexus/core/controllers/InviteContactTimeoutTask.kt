/*
 * Runs when an invite-contact request is still pending at its deadline. It ends the subscriber's
 * stream with a request-timeout error, stops the timer, removes the request from the controller's
 * pending requests by id and logs the method.
 */
package nexus.core.controllers

import android.util.Log

import io.reactivex.rxjava3.core.ObservableEmitter

import java.util.Timer
import java.util.TimerTask

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.account.InviteContact

class InviteContactTimeoutTask(
	private val request: EndpointRequestType<*, *>,
	private val timer: Timer,
	private val controller: NetworkController,
	private val emitter: ObservableEmitter<InviteContact.Response>
) : TimerTask() {

	@Override
	override fun run() {
		ResponseModel<InviteContact.Response>(request.method, request.id, request.version, null, EndpointError.requestTimeOutError).run {
			result?.let { emitter.onNext(it) }
			error?.let { emitter.tryOnError(it) }
			emitter.onComplete()
		}
		// Cancelling stops the timer's thread, so no task scheduled on this timer runs again.
		timer.cancel()
		controller.requests.remove(request.id)
		Log.e(controller.TAG, "TimeOut: " + request.method)
	}
}
