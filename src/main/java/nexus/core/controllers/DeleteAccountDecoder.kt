/*
 * Decodes a raw response string for an account deletion and reports it on an emitter of
 * DeleteAccount.Response, as a function value invoked with the text or null. A null input or a
 * null decode falls back to one shared requestDecodeError model, and an exception during decoding
 * is logged and reported with that code too. A decoded result is emitted whole and completes; a
 * decoded error goes to tryOnError.
 */
package nexus.core.controllers

import io.reactivex.rxjava3.core.ObservableEmitter

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.account.DeleteAccount
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

internal class DeleteAccountDecoder(
    private val request: EndpointRequestType<*, *>,
    private val networkController: NetworkController,
    private val emitter: ObservableEmitter<DeleteAccount.Response>,
) : (String?) -> Unit {

    override fun invoke(responseData: String?) {
        try {
            // Prepared before parsing so both null cases reuse the same model.
            val decodeError = ResponseModel<DeleteAccount.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestDecodeError
            )

            if (responseData != null) {

                networkController.core.json
                    .adapter<ResponseModel<DeleteAccount.Response>>(
                        DeleteAccountResponseType().type
                    )
                    .fromJson(responseData)
                    .let {
                        val res = it
                            ?: decodeError
                        // A server error decoded from JSON is passed on unchanged; only missing or
                        // unparsable data becomes requestDecodeError.
                        res.result?.let { result ->
                            emitter.onNext(result)
                            emitter.onComplete()
                        }
                        res.error?.let(emitter::tryOnError)
                    }

            } else {
                decodeError.also { response ->
                    response.result?.let { result ->
                        emitter.onNext(result)
                        emitter.onComplete()
                    }
                    response.error?.let(emitter::tryOnError)
                }
            }
        } catch (ex: Exception) {
            // Uses toString() when the exception has no message; the last flag is false only for a
            // PostEndpointErrors request.
            Logger.log(
                networkController.TAG,
                ex.message
                    ?: ex.toString(),
                request.method,
                request.method != PostEndpointErrors.method
            )
            ResponseModel<DeleteAccount.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestDecodeError
            ).also { response ->
                response.result?.let { result ->
                    emitter.onNext(result)
                    emitter.onComplete()
                }
                response.error?.let(emitter::tryOnError)
            }
        }
    }
}
