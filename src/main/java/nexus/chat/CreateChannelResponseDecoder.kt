/*
 * Decodes a raw response string for channel creation and routes it to the emitter. A null string
 * or a null parse falls back to a prebuilt model holding RequestDecodeError. A decoded result is
 * saved through CreateChannelSaver, and any error goes to onError. Exceptions are logged and also
 * reported as RequestDecodeError.
 */
package nexus.chat

import com.squareup.moshi.JsonAdapter

import io.reactivex.rxjava3.core.ObservableEmitter

import nexus.chat.methods.chat.CreateChannel
import nexus.chat.models.ChannelObject
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

/** Endpoint Response Callback */
class CreateChannelResponseDecoder(
	private val request: EndpointRequestType<*, *>,
	private val networkController: NetworkController,
	private val controller: ChannelController,
	private val emitter: ObservableEmitter<ChannelObject>
) : (String?) -> Unit {
	override fun invoke(responseData: String?) {
		try {
			// Built first as the fallback, so a null input and a null parse both yield this error
			// model.
			ResponseModel<CreateChannel.Response>(
				request.method,
				request.id,
				request.version,
				null,
				EndpointError.RequestDecodeError
			).let { model ->
				responseData?.let {
					val type = CreateChannelResponseToken2().type
					val adapter: JsonAdapter<ResponseModel<CreateChannel.Response>> =
						networkController.core.json.adapter(type)
					adapter.fromJson(responseData) ?: model
				} ?: model
			}.let {
				it.result?.let { response ->
					controller.core.database.run(CreateChannelSaver(controller, response, emitter))
				}
				it.error?.let { error ->
					Logger.log(error)
					emitter.onError(error)
				}
			}
		} catch (error: Exception) {
			// The last argument is false only when the request is PostEndpointErrors' own method.
			Logger.log(
				networkController.TAG,
				error.message ?: error.toString(),
				request.method,
				request.method != PostEndpointErrors.method
			)
			// Its result is null, so only the error branch runs.
			ResponseModel<CreateChannel.Response>(
				request.method,
				request.id,
				request.version,
				null,
				EndpointError.RequestDecodeError
			).let {
				it.result?.let { response ->
					controller.core.database.run(CreateChannelSaver(controller, response, emitter))
				}
				it.error?.let { error ->
					Logger.log(error)
					emitter.onError(error)
				}
			}
		}
	}
}
