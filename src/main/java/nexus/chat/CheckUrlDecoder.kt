package nexus.chat

import com.squareup.moshi.JsonAdapter
import io.reactivex.rxjava3.core.ObservableEmitter
import kotlin.Unit
import nexus.chat.methods.chat.CheckUrlForFree
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

/**
 * Method implementation that handles the decoding of a response string from the socket
 *
 * This handles the decoding of the response string from the socket, if the response is missing or
 * fails to decode a decode error response is sent to the observer, decode failures are logged
 * through the Logger util class
 *
 * @property request is instance of a checkUrlForFree endpoint request model
 * @property networkController is the instance of NetworkController that this request was created under
 * @property emitter is the RxJava 3 emitter that receives the result or the error
 */
class CheckUrlDecoder (
    private val request: EndpointRequestType<*, *>,
    private val networkController: NetworkController,
    private val emitter: ObservableEmitter<CheckUrlForFree.Response>
) : ((String?) -> Unit) {

    /**
     * Method called when a response is returned from the socket
     */
    override fun invoke(responseData: String?) {
        try {
            // The fallback is built up front so that a missing string and a body decoding to null
            // share one requestDecodeError path.
            val errorResponse = ResponseModel<CheckUrlForFree.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestDecodeError
            )
            if (responseData != null) {
                val type = CheckUrlResponseToken().type
                val jsonAdapter : JsonAdapter<ResponseModel<CheckUrlForFree.Response>>
                        = networkController.core.json.adapter(type)
                val jsonResponse : ResponseModel<CheckUrlForFree.Response>? = jsonAdapter
                    .fromJson(responseData)
                // A body that decodes to JSON null is treated like a missing body.
                val response = jsonResponse ?: errorResponse
                // Result goes before error. If both are present, the stream completes and the
                // following tryOnError is ignored.
                response.result?.let { result ->
                    emitter.onNext( result )
                    emitter.onComplete()
                }
                response.error?.let { error ->
                    Logger.log(error)
                    emitter.tryOnError(error)
                }
            } else {
                errorResponse.result?.let { result ->
                    emitter.onNext( result )
                    emitter.onComplete()
                }
                errorResponse.error?.let { error ->
                    Logger.log(error)
                    emitter.tryOnError(error)
                }
            }
        } catch (exc: Exception) {
            // Exceptions thrown by fromJson or by the emitter's handlers land here. The last
            // argument is false only when this request's method equals PostEndpointErrors.method.
            Logger.log(networkController.tag, exc.message ?: exc.toString(),
                request.method, request.method != PostEndpointErrors.method)

            // If the emitter completed before the exception was thrown, tryOnError discards this
            // error.
            val errorResponse = ResponseModel<CheckUrlForFree.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestDecodeError
            )
            errorResponse.result?.let { result ->
                emitter.onNext( result )
                emitter.onComplete()
            }
            errorResponse.error?.let { error ->
                Logger.log(error)
                emitter.tryOnError(error)
            }
        }
    }

}
