/*
 * Decodes a SourceGetAll response body, passed in as a nullable string, and settles an RxJava
 * emitter of source strings. A null body or a null parse is replaced by a ResponseModel carrying
 * requestDecodeError, so the same result-then-error dispatch runs on every path. Any exception is
 * logged and also ends in requestDecodeError.
 */
package nexus.wallet

import io.reactivex.rxjava3.core.ObservableEmitter

import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger
import nexus.wallet.common.Source
import nexus.wallet.methods.source.SourceGetAll

class SourceGetAllDecodeHandler(
    private val request: EndpointRequestType<*, *>,
    private val controller: NetworkController,
    private val emitter: ObservableEmitter<Array<String>>
) : (String?) -> Unit {
    override fun invoke(body: String?) {
        try {
            // Built up front so that the null-body case and the null-parse case share one
            // fallback. Its result is null, so only tryOnError fires.
            val errorResponse: ResponseModel<SourceGetAll.Response> =
                ResponseModel(
                    method = request.method,
                    id = request.id,
                    version = request.version,
                    result = null,
                    error = EndpointError.requestDecodeError
                )
            val response =
                if (body != null) {
                    val type = SourceGetAllDecodeResponseType().type
                    val adapter = controller.core.json.adapter<ResponseModel<SourceGetAll.Response>>(type)
                    adapter.fromJson(body) ?: errorResponse
                } else errorResponse
            // A result emits its sources array and completes the emitter, so any error on the same
            // model is then ignored by tryOnError.
            response.result?.let {
                emitter.onNext(it.sources)
                emitter.onComplete()
            }
            response.error?.let { error ->
                Logger.log(error)
                emitter.tryOnError(error)
            }
        } catch (ex: Exception) {
            // The last argument is false only when this request is the PostEndpointErrors method
            // itself.
            Logger.log(
                controller.TAG,
                ex.message ?: ex.toString(),
                request.method,
                request.method != PostEndpointErrors.method
            )
            val errorResponse: ResponseModel<SourceGetAll.Response> =
                ResponseModel(
                    method = request.method,
                    id = request.id,
                    version = request.version,
                    result = null,
                    error = EndpointError.requestDecodeError
                )
            val response = errorResponse
            response.result?.let {
                emitter.onNext(it.sources)
                emitter.onComplete()
            }
            response.error?.let { error ->
                Logger.log(error)
                emitter.tryOnError(error)
            }
        }
    }
}
