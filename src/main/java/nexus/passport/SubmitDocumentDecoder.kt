/*
 * Decodes a raw SubmitDocument response payload, passed in as an optional string, and forwards its
 * result or error to an RxJava emitter. A fallback model carrying requestDecodeError stands in
 * whenever no decoded model is available. An exception raised inside the try block is logged and
 * answered with that same error.
 */
package nexus.passport

import io.reactivex.rxjava3.core.ObservableEmitter

import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger
import nexus.passport.methods.SubmitDocument

/**
 * Used as a plain (String?) -> Unit callback; it holds nothing beyond its request, controller and
 * emitter.
 */
internal class SubmitDocumentDecoder(
    private val request: EndpointRequestType<*, *>,
    private val controller: NetworkController,
    private val emitter: ObservableEmitter<SubmitDocument.Response>
): (String?) -> Unit {
    override fun invoke(responseData: String?) {
        try {

            // The decode error is emitted when there is no payload or it decodes to null
            ResponseModel<SubmitDocument.Response>(
                request.method,
                request.id,
                request.version,
                null,
                EndpointError.requestDecodeError
            ).apply {
                (responseData?.let {
                    controller.core.json.adapter<ResponseModel<SubmitDocument.Response>>(SubmitDocumentDecoderResponseToken().type).fromJson(responseData)
                }?:this).apply {
                    result?.let {
                        emitter.onNext(it)
                        emitter.onComplete()
                    }
                    error?.let { emitter.tryOnError(it) }
                }
            }

        } catch (ex: Exception) {
            // The last argument is false only when the failing request is PostEndpointErrors
            // itself.
            Logger.log(controller.TAG, ex.message ?: ex.toString(), request.method, request.method != PostEndpointErrors.method)
            ResponseModel<SubmitDocument.Response>(
                request.method,
                request.id,
                request.version,
                null,
                EndpointError.requestDecodeError
            ).apply {
                result?.let {
                    emitter.onNext(it)
                    emitter.onComplete()
                }
                error?.let { emitter.tryOnError(it) }
            }
        }
    }
}
