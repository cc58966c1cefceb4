/*
 * Timer job for a message fetch. When it fires, it resumes the continuation with a model carrying
 * requestTimeOutError, cancels its Timer and removes the request id from network.requests.
 */
package nexus.chat

import android.util.Log

import java.util.Timer
import java.util.TimerTask

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

import nexus.chat.methods.message.GetMessage
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel

class MessageGetTimeoutTask(
	private val request: EndpointRequestType<*, *>,
	private val timer: Timer,
	private val network: NetworkController,
	private val continuation: CancellableContinuation<ResponseModel<GetMessage.Response>>,
): TimerTask() {
	override fun run() {
		val result = ResponseModel<GetMessage.Response>(
			method = request.method,
			id = request.id,
			version = request.version,
			result = null,
			error = EndpointError.requestTimeOutError
		)
		// Resuming comes first, so the suspended fetch gets the timeout before the cleanup runs.
		continuation.resume(result)
		// This cancels the whole Timer, so any other task scheduled on it is discarded as well.
		timer.cancel()
		network.requests.remove(request.id)
		Log.e(network.TAG, "TimeOut: ${request.method}")
	}
}
