/*
 * Decodes a raw system-info response string into a ResponseModel and finishes an RxJava emitter
 * with it. It is a function object that the caller invokes with the payload. Null data, a null
 * decode result and any thrown exception all end in requestDecodeError, not the network error used
 * by the HTTP callback. A decoded result is emitted once and then completed, and a decoded or
 * fallback error goes through tryOnError.
 */
package nexus.core.controllers

import com.squareup.moshi.JsonAdapter
import io.reactivex.rxjava3.core.ObservableEmitter
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.methods.system.SystemGetInfo
import nexus.core.util.Logger

class GetSystemInfoDecodeHandler(
        private val request: EndpointRequestType<*, *>,
        private val controller: NetworkController,
        private val emitter: ObservableEmitter<SystemGetInfo.Response>
) :  (String?) -> Unit {

    override fun invoke(data : String?) {
        try {
            // This model is built up front so the null-input case and a null decode result share
            // one fallback.
            val errorResponse = ResponseModel<SystemGetInfo.Response>(
                    method = request.method,
                    id = request.id,
                    version = request.version,
                    error = EndpointError.requestDecodeError)
            val response = if (data != null) {
                val resType = GetSystemInfoResponseType()
                val jsonAdapter: JsonAdapter<ResponseModel<SystemGetInfo.Response>> = controller.core.json.adapter(resType.type)
                jsonAdapter.fromJson(data) ?: errorResponse
            } else {
                errorResponse
            }
            // When the model has both result and error, the completed emitter ignores the later
            // tryOnError.
            response.result?.let {
                emitter.onNext(it)
                emitter.onComplete()
            }
            response.error?.let {
                emitter.tryOnError(it)
            }
        } catch (e: Exception) {
            // Failures of the error-reporting endpoint itself are not reported again
            Logger.log(controller.TAG, e.message ?: e.toString(), request.method, request.method != PostEndpointErrors.method)
            // errorResponse from the try block is out of scope in the catch, so an equal model is
            // rebuilt here.
            val response = ResponseModel<SystemGetInfo.Response>(
                    method = request.method,
                    id = request.id,
                    version = request.version,
                    error = EndpointError.requestDecodeError)
            response.result?.let {
                emitter.onNext(it)
                emitter.onComplete()
            }
            response.error?.let {
                emitter.tryOnError(it)
            }
        }
    }
}
