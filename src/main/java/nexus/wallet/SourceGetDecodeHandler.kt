/*
 * Decodes a SourceGet response body and settles an RxJava emitter with the whole
 * SourceGet.Response rather than one of its fields. A null body or a null parse falls back to a
 * model carrying requestDecodeError, so one result-then-error dispatch handles every path.
 * Exceptions are logged and end in the same error.
 */
package nexus.wallet

import io.reactivex.rxjava3.core.ObservableEmitter

import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger
import nexus.wallet.methods.source.SourceGet

class SourceGetDecodeHandler(
    private val request: EndpointRequestType<*, *>,
    private val controller: NetworkController,
    private val emitter: ObservableEmitter<SourceGet.Response>
) : (String?) -> Unit {
    override fun invoke(body: String?) {
        try {
            // The shared fallback for a null body and a null parse. Its result is null, so only
            // tryOnError fires.
            val errorResponse: ResponseModel<SourceGet.Response> =
                ResponseModel(
                    method = request.method,
                    id = request.id,
                    version = request.version,
                    result = null,
                    error = EndpointError.requestDecodeError
                )
            val response =
                if (body != null) {
                    val type = SourceGetDecodeResponseType().type
                    val adapter = controller.core.json.adapter<ResponseModel<SourceGet.Response>>(type)
                    adapter.fromJson(body) ?: errorResponse
                } else errorResponse
            // If a parsed model holds both fields, the result wins: onComplete ends the emitter
            // and the following tryOnError is ignored. A model with neither field emits nothing.
            response.result?.let {
                emitter.onNext(it)
                emitter.onComplete()
            }
            response.error?.let { error ->
                Logger.log(error)
                emitter.tryOnError(error)
            }
        } catch (ex: Exception) {
            // The last argument is false only when the failing request is PostEndpointErrors
            // itself.
            Logger.log(
                controller.TAG,
                ex.message ?: ex.toString(),
                request.method,
                request.method != PostEndpointErrors.method
            )
            val errorResponse: ResponseModel<SourceGet.Response> =
                ResponseModel(
                    method = request.method,
                    id = request.id,
                    version = request.version,
                    result = null,
                    error = EndpointError.requestDecodeError
                )
            val response = errorResponse
            response.result?.let {
                emitter.onNext(it)
                emitter.onComplete()
            }
            response.error?.let { error ->
                Logger.log(error)
                emitter.tryOnError(error)
            }
        }
    }
}
