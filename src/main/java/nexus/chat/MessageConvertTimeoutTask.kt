/*
 * Timer job for the SMS conversion request. When it fires, it builds a model carrying
 * requestTimeOutError, logs it and fails the emitter. It then stops its Timer and removes the
 * request id from network.requests. It takes the same fields as the response handler so that it
 * can build the same SmsConversionAction.
 */
package nexus.chat

import android.util.Log

import io.reactivex.rxjava3.core.ObservableEmitter

import java.util.Timer
import java.util.TimerTask

import nexus.chat.methods.message.MessageToSms
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger

class MessageConvertTimeoutTask(
	private val request: EndpointRequestType<*, *>,
	private val timer: Timer,
	private val network: NetworkController,
	private val messageController: MessageController,
	private val channelId: String,
	private val messageId: Long,
	private val emitter: ObservableEmitter<MessageToSms.Response>,
	private val smsId: String,
	private val fromPhoneNumber: String,
	private val toPhoneNumber: String,
	private val parts: Int?,
): TimerTask() {
	override fun run() {
		var response = ResponseModel<MessageToSms.Response>(
			method = request.method,
			id = request.id,
			version = request.version,
			result = null,
			error = EndpointError.requestTimeOutError
		)
		response.result?.let {
			messageController.core.database.run(SmsConversionAction(
				channelId, messageId, emitter, it, smsId, fromPhoneNumber, toPhoneNumber, parts, messageController
			))
		}
		// The emitter is failed before the cleanup below runs.
		response.error?.let {
			Logger.log(it)
			emitter.onError(it)
		}
		// Timer.cancel stops the whole Timer, so any other task scheduled on it is discarded too.
		timer.cancel()
		network.requests.remove(request.id)
		// Writes to Android's log in addition to the Logger call above.
		Log.e(network.TAG, "TimeOut: ${request.method}")
	}
}
