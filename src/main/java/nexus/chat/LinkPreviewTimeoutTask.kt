/*
 * Runs on a timer when a link preview request takes too long. It builds a response that carries
 * the request-timeout error and no result, then logs that error. It then stops the timer and
 * removes the request from the network controller's pending requests.
 */
package nexus.chat

import android.util.Log

import java.util.Timer
import java.util.TimerTask

import nexus.chat.methods.LinkPreview
import nexus.chat.models.MessageObject
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger

class LinkPreviewTimeoutTask(
	private val request: EndpointRequestType<*, *>,
	private val timer: Timer,
	private val networkController: NetworkController,
	private val link: String,
	private val controller: MessageController,
	private val message: MessageObject
) : TimerTask() {
	override fun run() {
		val response = ResponseModel<LinkPreview.Response>(
			request.method,
			request.id,
			request.version,
			null,
			EndpointError.requestTimeOutError
		)
		val result = response.result
		if (result != null) {
			// The title uses the page title, then the site name, then the link itself; for example
			// a null title with siteName "News" gives "News".
			val linkPreview = MessageObject.LinkPreview(
				link,
				result.title
					?: result.siteName
					?: link,
				result.description ?: "",
				result.images?.firstOrNull(),
				result.favicons?.firstOrNull()
			)
			controller.core.database.run(UpdateLinkPreviewSetAction(message, linkPreview, controller))
		}
		val err = response.error
		if (err != null) {
			Logger.log("updateLinkPreview", err)
		}
		timer.cancel()
		// Pending requests are keyed by request id, so this entry is removed only after the timer
		// is cancelled.
		networkController.requests.remove(request.id)
		Log.e(networkController.TAG, "TimeOut: ${request.method}")
	}
}
