/*
 * Fires when a channel-creation request gets no reply in time. It signals RequestTimeOutError to
 * the emitter, then stops its timer, drops the pending request by id and logs the timeout.
 */
package nexus.chat

import android.util.Log

import io.reactivex.rxjava3.core.ObservableEmitter

import java.util.Timer
import java.util.TimerTask

import nexus.chat.methods.chat.CreateChannel
import nexus.chat.models.ChannelObject
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger

/** Timeout Handler */
class CreateChannelTimeoutTask(
	private val request: EndpointRequestType<*, *>,
	private val timer: Timer,
	private val networkController: NetworkController,
	private val controller: ChannelController,
	private val emitter: ObservableEmitter<ChannelObject>
) : TimerTask() {
	override fun run() {
		// The result is null, so only the error branch runs.
		ResponseModel<CreateChannel.Response>(
			request.method,
			request.id,
			request.version,
			null,
			EndpointError.RequestTimeOutError
		).let {
			it.result?.let { response ->
				controller.core.database.run(CreateChannelSaver(controller, response, emitter))
			}
			it.error?.let { error ->
				Logger.log(error)
				emitter.onError(error)
			}
		}
		// Cancelling from inside the task lets this run finish but stops any further tasks on the
		// timer.
		timer.cancel()
		networkController.requests.remove(request.id)
		Log.e(networkController.TAG, "TimeOut: ${request.method}")
	}
}
