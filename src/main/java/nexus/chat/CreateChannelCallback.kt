/*
 * Handles the HTTP outcome of a channel-creation request and turns it into one signal on the Rx
 * emitter. Transport failures, non-success statuses, missing bodies and decode failures all become
 * a ResponseModel carrying RequestNetworkError, which is logged and sent to onError. A successful
 * body is decoded with a Moshi adapter, and its result goes to CreateChannelSaver. That saver runs
 * on the core database, emits the saved channel and completes.
 */
package nexus.chat

import com.squareup.moshi.JsonAdapter

import io.reactivex.rxjava3.core.ObservableEmitter

import java.io.IOException

import nexus.chat.methods.chat.CreateChannel
import nexus.chat.models.ChannelObject
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/** Endpoint Response Callback */
class CreateChannelCallback(
	private val networkController: NetworkController,
	private val request: EndpointRequestType<*, *>,
	private val controller: ChannelController,
	private val emitter: ObservableEmitter<ChannelObject>
) : Callback {
	override fun onFailure(
		call: Call,
		e: IOException
	) {
		Logger.log("${networkController.TAG}:onFailure", e, true)
		// The result is null, so only the error branch below runs.
		ResponseModel<CreateChannel.Response>(
			request.method,
			request.id,
			request.version,
			null,
			EndpointError.RequestNetworkError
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

	override fun onResponse(
		call: Call,
		response: Response
	) {
		// The body can be read only once, so it is kept in this string for both logging and
		// decoding.
		val responseBody = response.body?.string()
		Logger.log(networkController.TAG, "responseBody: $responseBody")
		if (response.isSuccessful && responseBody != null) {
			try {
				// The token subclass supplies the full generic
				// ResponseModel<CreateChannel.Response> type for the adapter lookup.
				val type = CreateChannelResponseToken().type
				val adapter: JsonAdapter<ResponseModel<CreateChannel.Response>> =
					networkController.core.json.adapter(type)
				adapter.fromJson(responseBody)?.also {
					it.result?.let { response ->
						controller.core.database.run(CreateChannelSaver(controller, response, emitter))
					}
					// Checked after result, so a model holding both saves first and then still
					// signals onError.
					it.error?.let { error ->
						Logger.log(error)
						emitter.onError(error)
					}
				}
					?: ResponseModel<CreateChannel.Response>(
						request.method,
						request.id,
						request.version,
						null,
						EndpointError.RequestNetworkError
					).let {
						// Reached when fromJson yields null, such as for a JSON null body.
						it.result?.let { response ->
							controller.core.database.run(CreateChannelSaver(controller, response, emitter))
						}
						it.error?.let { error ->
							Logger.log(error)
							emitter.onError(error)
						}
					}
			} catch (error: Exception) {
				// Parse errors and any other exception in the try block end up here, reported as a
				// network error rather than a decode error.
				Logger.log("${networkController.TAG}:decode", error, true)
				ResponseModel<CreateChannel.Response>(
					request.method,
					request.id,
					request.version,
					null,
					EndpointError.RequestNetworkError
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
		} else {
			ResponseModel<CreateChannel.Response>(
				request.method,
				request.id,
				request.version,
				null,
				EndpointError.RequestNetworkError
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
