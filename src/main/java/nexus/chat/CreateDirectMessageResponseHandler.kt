/*
 * Decodes a raw response string for a direct-message channel creation and reports the outcome on
 * an RxJava emitter, acting as a function from String? to Unit. A null string and a null decode
 * both fall back to a locally built model carrying requestDecodeError. A result is stored through
 * ChannelController.saveChannels, and the first saved channel is emitted and then completed, or
 * ChannelCreateError is raised if nothing is returned. An error in the model is logged and sent to
 * onError.
 */
package nexus.chat

import com.bloomberg.selekt.android.SQLiteDatabase

import io.reactivex.rxjava3.core.ObservableEmitter

import nexus.chat.methods.chat.CreateChannel
import nexus.chat.models.ChannelObject
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.publicmethods.PublicChannel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

internal class CreateDirectMessageResponseHandler(
    private val request: EndpointRequestType<*, *>,
    private val networkController: NetworkController,
    private val controller: ChannelController,
    private val database: SQLiteDatabase,
    private val emitter: ObservableEmitter<ChannelObject>,
) : (String?) -> Unit {
    override fun invoke(responseData: String?) {
        try {
            // This is built up front so that the null-input and null-decode paths share one
            // fallback carrying the request's method, id and version.
            val decodeErrorResponse =
                ResponseModel<CreateChannel.Response>(
                    method = request.method,
                    id = request.id,
                    version = request.version,
                    error = EndpointError.requestDecodeError,
                )

            // For example, a null responseData skips decoding entirely, while a responseData of
            // "null" decodes to null; both end with the fallback model.
            val response = responseData?.let {
                networkController.core.json.adapter<ResponseModel<CreateChannel.Response>>(
                        CreateDirectMessageResponseType().type
                    )
                    .fromJson(it) ?: decodeErrorResponse
            } ?: decodeErrorResponse

            response.result?.let { result ->
                controller.saveChannels(
                    db = database,
                    channels = arrayOf<PublicChannel>(result),
                    sync = true,
                    notify = true,
                ).firstOrNull()?.let { channelObject: ChannelObject ->
                    emitter.onNext(channelObject)
                    emitter.onComplete()
                } ?: emitter.onError(ChannelController.ChannelControllerError.ChannelCreateError.error)
            }

            response.error?.let { error ->
                Logger.log(error)
                emitter.onError(error)
            }
        } catch (e: Exception) {
            // Any exception from decoding, saving or emitting arrives here. The last argument is
            // false only when the failed request's method equals PostEndpointErrors.method.
            Logger.log(
                networkController.TAG,
                e.message ?: e.toString(),
                request.method,
                request.method != PostEndpointErrors.method,
            )
            // This fallback is built again because the earlier one is scoped to the try block and
            // is not visible in the catch.
            val response =
                ResponseModel<CreateChannel.Response>(
                    method = request.method,
                    id = request.id,
                    version = request.version,
                    error = EndpointError.requestDecodeError,
                )

            response.result?.let { result ->
                controller.saveChannels(
                    db = database,
                    channels = arrayOf<PublicChannel>(result),
                    sync = true,
                    notify = true,
                ).firstOrNull()?.let { channelObject: ChannelObject ->
                    emitter.onNext(channelObject)
                    emitter.onComplete()
                } ?: emitter.onError(ChannelController.ChannelControllerError.ChannelCreateError.error)
            }

            response.error?.let { error ->
                Logger.log(error)
                emitter.onError(error)
            }

        }
    }
}
