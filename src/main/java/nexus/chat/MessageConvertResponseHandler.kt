/*
 * Turns a raw reply string into a ResponseModel for the SMS conversion request and routes it by
 * field. A non-null result is queued on the core database as an SmsConversionAction built from the
 * constructor fields. A non-null error is logged and passed to the emitter's onError. A fallback
 * model carrying requestDecodeError is built first, so a missing or undecodable reply still ends
 * in onError and is not dropped silently. Decoding uses an adapter taken from network.core.json
 * with the type from MessageConvertResponseToken.
 */
package nexus.chat

import com.squareup.moshi.JsonAdapter

import io.reactivex.rxjava3.core.ObservableEmitter

import nexus.chat.methods.message.MessageToSms
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

/**
 * Handles the raw reply for a message-to-SMS conversion. A decoded result is saved through
 * SmsConversionAction, and an error fails the emitter.
 */
class MessageConvertResponseHandler(
	private val request: EndpointRequestType<*, *>,
	private val network: NetworkController,
	private val messageController: MessageController,
	private val channelId: String,
	private val messageId: Long,
	private val emitter: ObservableEmitter<MessageToSms.Response>,
	private val smsId: String,
	private val fromPhoneNumber: String,
	private val toPhoneNumber: String,
	private val parts: Int?,
): Function1<String?, Unit> {
	override fun invoke(responseData: String?) {
		try {
			// This is the fallback and stays in place unless the reply decodes to a non-null
			// model.
			var response = ResponseModel<MessageToSms.Response>(
				method = request.method,
				id = request.id,
				version = request.version,
				result = null,
				error = EndpointError.requestDecodeError
			)
			when (responseData != null) {
				true -> {
					// response result
					val type = MessageConvertResponseToken().type
					val jsonAdapter: JsonAdapter<ResponseModel<MessageToSms.Response>> = network.core.json.adapter(type)
					// A reply of the JSON literal null decodes to null and keeps the fallback,
					// while malformed JSON throws into the catch block.
					response = jsonAdapter.fromJson(responseData) ?: response
				}
				false -> {
				}
			}
			// The two checks are independent: a decoded model holding both a result and an error
			// both queues the action and fails the emitter.
			response.result?.let { result ->
				messageController.core.database.run(SmsConversionAction(
					channelId, messageId, emitter, result, smsId, fromPhoneNumber, toPhoneNumber, parts, messageController
				))
			}
			response.error?.let { error ->
				Logger.log(error)
				emitter.onError(error)
			}
		} catch (ex: Exception) {
			// The last argument is false only when the failing request is PostEndpointErrors
			// itself.
			Logger.log(network.TAG, ex.message ?: ex.toString(), request.method, request.method != PostEndpointErrors.method)
			val response = ResponseModel<MessageToSms.Response>(
				method = request.method,
				id = request.id,
				version = request.version,
				result = null,
				error = EndpointError.requestDecodeError
			)
			response.result?.let { result ->
				messageController.core.database.run(SmsConversionAction(
					channelId, messageId, emitter, result, smsId, fromPhoneNumber, toPhoneNumber, parts, messageController
				))
			}
			// An exception thrown above, while decoding or while queuing the action, is reported
			// to the emitter as requestDecodeError.
			response.error?.let { error ->
				Logger.log(error)
				emitter.onError(error)
			}
		}
	}
}
