/*
 * Decodes a raw response string for a remove-sessions request and pushes the outcome to an RxJava
 * emitter, acting as a function from a nullable String. A null input or a null decode falls back
 * to a model carrying EndpointError.requestDecodeError. A decoded result is emitted and then
 * completed, while a decoded error goes through tryOnError. Any exception thrown while decoding or
 * emitting is logged and also reported as requestDecodeError.
 */
package nexus.core.controllers

import com.squareup.moshi.JsonAdapter
import io.reactivex.rxjava3.core.ObservableEmitter
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.session.RemoveSessions
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

class RemoveSessionResponseHandler constructor(
    private val request: EndpointRequestType<*, *>,
    private val controller: NetworkController,
    private val emitter: ObservableEmitter<RemoveSessions.Response>
) : (String?) -> Unit {
    override operator fun invoke(responseData: String?) {
        try {
            val defaultModel =
                ResponseModel<RemoveSessions.Response>(
                    method = request.method,
                    id = request.id,
                    version = request.version,
                    error = EndpointError.requestDecodeError
                )
            // The elvis catches both a null responseData and a null from fromJson, such as for the
            // JSON literal null, so both become defaultModel.
            val response = responseData?.let {
                val type = RemoveSessionResponseType().type
                val jsonAdapter: JsonAdapter<ResponseModel<RemoveSessions.Response>> =
                    controller.core.json.adapter(type)
                jsonAdapter.fromJson(it)
            } ?: defaultModel
            response.result?.let { r ->
                emitter.onNext(r)
                emitter.onComplete()
            }
            response.error?.let { error ->
                emitter.tryOnError(error)
            }
        } catch (ex: Exception) {
            // The last argument is false only when the failing request is itself
            // PostEndpointErrors.method.
            Logger.log(
                controller.TAG,
                ex.message ?: ex.toString(),
                request.method,
                request.method != PostEndpointErrors.method
            )
            val response =
                ResponseModel<RemoveSessions.Response>(
                    method = request.method,
                    id = request.id,
                    version = request.version,
                    error = EndpointError.requestDecodeError
                )
            response.result?.let { r ->
                emitter.onNext(r)
                emitter.onComplete()
            }
            response.error?.let { error ->
                emitter.tryOnError(error)
            }
        }
    }
}
