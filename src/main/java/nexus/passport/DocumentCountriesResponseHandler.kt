/*
 * Turns the raw body string of a document-countries request into events on an RxJava emitter. The
 * handler decodes the body with the core JSON adapter into a response model, then sends a result
 * as onNext followed by onComplete, and sends an error through tryOnError. A null body, a null
 * decode result and any thrown exception each fall back to a model that carries the request's
 * method, id and version with a request-decode error.
 */
package nexus.passport

import io.reactivex.rxjava3.core.ObservableEmitter
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger
import nexus.passport.methods.DocumentGetCountries

internal class DocumentCountriesResponseHandler(private val request: EndpointRequestType<*, *>,
                                                private val networkController: NetworkController,
                                                private val emitter: ObservableEmitter<DocumentGetCountries.Response>
) : (String?) -> Unit {

    override fun invoke(responseData: String?) {
        try {
            // Built before decoding so that the null-body branch and a null decode result share
            // one fallback that carries the request's identity.
            val errorResponse = ResponseModel<DocumentGetCountries.Response>(
                    method = request.method,
                    id = request.id,
                    version = request.version,
                    error = EndpointError.requestDecodeError
            )
            //Decoding response Model
            if (responseData != null) {
                // The TypeToken subclass keeps the full nested generic type, so the adapter
                // decodes DocumentGetCountries.Response inside ResponseModel and does not lose it
                // to erasure.
                val resultType = DocumentCountriesResponseType().type
                val result: ResponseModel<DocumentGetCountries.Response>? = networkController.core.json.adapter<ResponseModel<DocumentGetCountries.Response>>(resultType).fromJson(responseData)
                (result ?: errorResponse).let { response ->
                    response.result?.run {
                        emitter.onNext(this)
                        emitter.onComplete()
                    }
                    // tryOnError returns false instead of throwing when the downstream is disposed
                    // or already terminated, so no undeliverable error reaches RxJava's global
                    // handler.
                    response.error?.let { emitter.tryOnError(it) }
                }
            } else {
                with(errorResponse) {
                    result?.run {
                        emitter.onNext(this)
                        emitter.onComplete()
                    }
                    error?.let { emitter.tryOnError(it) }
                }
            }

        } catch (err: Exception) {
            //Logging the exception
            Logger.log(
                    tag = networkController.TAG,
                    message = err.message ?: err.toString(),
                    method = request.method,
                    request.method != PostEndpointErrors.method
            )
            // After logging, the same decode-error model is rebuilt, so a thrown exception still
            // ends in an error signal on the emitter.
            ResponseModel<DocumentGetCountries.Response>(
                    method = request.method,
                    id = request.id,
                    version = request.version,
                    error = EndpointError.requestDecodeError
            ).let { response ->
                response.result?.run {
                    emitter.onNext(this)
                    emitter.onComplete()
                }
                response.error?.let { emitter.tryOnError(it) }
            }
        }
    }

}
