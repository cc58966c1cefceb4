/*
 * Works as a callback that takes the raw response text of a link preview request. It decodes the
 * text into a link preview response. If the text is null or decodes to null, it uses a
 * request-decode-error response instead. Any result is turned into a preview with defaults and
 * saved to the message. Any error is logged, and an exception during decoding or saving falls back
 * to the same decode-error handling.
 */
package nexus.chat

import nexus.chat.methods.LinkPreview
import nexus.chat.models.MessageObject
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

class ResponseHandler(
	private val request: EndpointRequestType<*, *>,
	private val networkController: NetworkController,
	private val link: String,
	private val controller: MessageController,
	private val message: MessageObject
) : (String?) -> Unit {
	override fun invoke(responseData: String?) {
		try {
			val errorResponse = ResponseModel<LinkPreview.Response>(
				request.method,
				request.id,
				request.version,
				null,
				EndpointError.requestDecodeError
			)
			// Null input and null decoding both use errorResponse, so a missing body and an empty
			// decode are reported the same way.
			val response = if (responseData != null) networkController.core.json.adapter<ResponseModel<LinkPreview.Response>>(
				ResponseTypeToken().type
			)
				.fromJson(responseData) ?: errorResponse else errorResponse
			val result = response.result
			if (result != null) {
				// The title falls back to siteName and then to the link, and the description falls
				// back to "".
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
		} catch (ex: Exception) {
			// The final flag is false only when the request is the PostEndpointErrors method. The
			// message falls back to the exception's string when it has none.
			Logger.log(
				networkController.TAG, ex.message ?: ex.toString(),
				request.method, request.method != PostEndpointErrors.method
			)
			val response = ResponseModel<LinkPreview.Response>(
				request.method,
				request.id,
				request.version,
				null,
				EndpointError.requestDecodeError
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
