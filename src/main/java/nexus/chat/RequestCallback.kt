/*
 * Handles the network result of a link preview request. A successful body is decoded as a link
 * preview response, and any result is saved to the message through a database action. Transport
 * failures, failed statuses, empty bodies, bodies that decode to null and decode exceptions all
 * become a network-error response, which is logged. Every path builds the preview the same way and
 * logs any error the response carries.
 */
package nexus.chat

import java.io.IOException

import nexus.chat.methods.LinkPreview
import nexus.chat.models.MessageObject
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class RequestCallback(
	private val networkController: NetworkController,
	private val request: EndpointRequestType<*, *>,
	private val link: String,
	private val controller: MessageController,
	private val message: MessageObject
) : Callback {
	/**
	 * Called when the request never got a response, for example on a connection failure.
	 */
	override fun onFailure(call: Call, e: IOException) {
		Logger.log("${networkController.TAG}:onFailure", e, true)
		// The synthetic response has no result, so only its network error reaches the log below.
		val response = ResponseModel<LinkPreview.Response>(
			request.method,
			request.id,
			request.version,
			null,
			EndpointError.requestNetworkError
		)
		val result = response.result
		if (result != null) {
			// Missing fields get defaults: the title falls back to siteName and then to the link,
			// the description falls back to "", and images and favicons keep only their first
			// entries or null.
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
	}

	override fun onResponse(call: Call, response: Response) {
		// The body can be read only once, so its text is kept here and used both for logging and
		// for decoding.
		val responseBody = response.body?.string()
		Logger.log(networkController.TAG, "responseBody: $responseBody")
		// A failed HTTP status or a missing body skips decoding and goes to the network-error
		// branch at the end.
		if (response.isSuccessful && responseBody != null) {
			try {
				// The adapter is built from ResponseTypeToken's type so that the generic
				// LinkPreview.Response result is kept when decoding.
				val adapter =
					networkController.core.json.adapter<ResponseModel<LinkPreview.Response>>(
						ResponseTypeToken().type
					)
				val responseModel = adapter.fromJson(responseBody)
				if (responseModel != null) {
					// This shadows the HTTP Response parameter, so from here on `response` means
					// the decoded model.
					val response = responseModel
					val result = response.result
					if (result != null) {
						// The server may send a result and an error together; both are handled,
						// the result first.
						val linkPreview = MessageObject.LinkPreview(
							link,
							result.title
								?: result.siteName
								?: link,
							result.description ?: "",
							result.images?.firstOrNull(),
							result.favicons?.firstOrNull()
						)
						controller.core.database.run(UpdateLinkPreviewSetAction(message,
							linkPreview,
							controller))
					}
					val err = response.error
					if (err != null) {
						Logger.log("updateLinkPreview", err)
					}
				} else {
					// A body that decodes to null is reported as a network error, not a decode
					// error.
					val response = ResponseModel<LinkPreview.Response>(
						request.method,
						request.id,
						request.version,
						null,
						EndpointError.requestNetworkError
					)
					val result = response.result
					if (result != null) {
						val linkPreview = MessageObject.LinkPreview(
							link,
							result.title
								?: result.siteName
								?: link,
							result.description ?: "",
							result.images?.firstOrNull(),
							result.favicons?.firstOrNull()
						)
						controller.core.database.run(UpdateLinkPreviewSetAction(message,
							linkPreview,
							controller))
					}
					val err = response.error
					if (err != null) {
						Logger.log("updateLinkPreview", err)
					}
				}
			} catch (ex: Exception) {
				// A malformed body ends up here, is logged with the decode tag, and is then
				// reported as a network error.
				Logger.log("${networkController.TAG}:decode", ex, true)
				val response = ResponseModel<LinkPreview.Response>(
					request.method,
					request.id,
					request.version,
					null,
					EndpointError.requestNetworkError
				)
				val result = response.result
				if (result != null) {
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
			}
		} else {
			val response = ResponseModel<LinkPreview.Response>(
				request.method,
				request.id,
				request.version,
				null,
				EndpointError.requestNetworkError
			)
			val result = response.result
			if (result != null) {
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
		}
	}
}
