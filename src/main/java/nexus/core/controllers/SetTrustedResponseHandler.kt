/*
 * Decodes a raw SetTrusted reply string and reports it to an RxJava emitter; it is used as a plain
 * function from String? to Unit. A model carrying requestDecodeError is built first. That model is
 * the fallback when the input is null or decodes to nothing, so a missing reply still ends the
 * stream with an error. Any exception thrown while decoding is logged and signalled as the same
 * decode error.
 */
package nexus.core.controllers

import io.reactivex.rxjava3.core.ObservableEmitter
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.session.SetTrusted
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

class SetTrustedResponseHandler(
    private val request: EndpointRequestType<*, *>,
    private val controller: NetworkController,
    private val emitter: ObservableEmitter<SetTrusted.Response>
) : Function1<String?, Unit> {
    override fun invoke(responseData: String?) {
        try {
            // Built before decoding so the null-input case and the null-decode case share one
            // fallback.
            val response = ResponseModel<SetTrusted.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestDecodeError
            )
            val model = if (null != responseData) {
                val responseModelType =
                    SetTrustedResponseType().type
                val responseAdapter =
                    controller.core.json.adapter<ResponseModel<SetTrusted.Response>>(responseModelType)
                responseAdapter.fromJson(responseData) ?: response
            } else {
                response
            }
            model.result?.also {
                emitter.onNext(it)
                emitter.onComplete()
            }
            model.error?.also(emitter::tryOnError)
        } catch (ex: Exception) {
            // The last flag is false only when the failing request is PostEndpointErrors itself;
            // the subscriber still receives requestDecodeError below.
            Logger.log(controller.TAG, ex.message ?: "$ex", request.method, request.method != PostEndpointErrors.method)
            val response = ResponseModel<SetTrusted.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestDecodeError
            )
            response.result?.also {
                emitter.onNext(it)
                emitter.onComplete()
            }
            response.error?.also(emitter::tryOnError)
        }
    }
}
