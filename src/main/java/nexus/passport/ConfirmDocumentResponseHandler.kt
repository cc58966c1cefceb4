/*
 * Decodes a raw ConfirmDocument response string into a ResponseModel and finishes the emitter with
 * that model's result or error. A null string, or a string that decodes to null, falls back to a
 * model carrying requestDecodeError. Any exception is logged and reported with the same error.
 */
package nexus.passport

import io.reactivex.rxjava3.core.ObservableEmitter

import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger
import nexus.passport.methods.ConfirmDocument

internal class ConfirmDocumentResponseHandler(private val request: EndpointRequestType<*, *>, private val controller: NetworkController, private val emitter: ObservableEmitter<ConfirmDocument.Response>) : (String?) -> Unit {

    override fun invoke(response: String?) {

        try {
            
            // Fallback for a null string or a null decode. It carries only requestDecodeError.
            val default = ResponseModel<ConfirmDocument.Response>(request.method, request.id, request.version, error = EndpointError.requestDecodeError)

            (response?.let {
                val responseModel = controller.core.json.adapter<ResponseModel<ConfirmDocument.Response>>(ConfirmDocumentResponseType().type).fromJson(it)
                responseModel?.let {
                    it
                } ?: run {
                    default
                }
            } ?: run {
                default
            }).let {

                // Result comes before error, so onComplete ends the stream before any tryOnError
                // runs.
                it.result?.let {
                    emitter.onNext(it)
                    emitter.onComplete()
                }

                it.error?.let {
                    emitter.tryOnError(it)
                }

            }




        } catch (error: Exception) {

            // The last argument is false only when the failing request is PostEndpointErrors
            // itself.
            Logger.log(controller.TAG, error.message ?: error.toString(), request.method, request.method != PostEndpointErrors.method)
            val response = ResponseModel<ConfirmDocument.Response>(request.method, request.id, request.version, error = EndpointError.requestDecodeError)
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
