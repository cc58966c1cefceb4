/*
 * Decodes a raw ValidateTransferRequest reply string into a response model and settles an Rx
 * emitter with it. A non-null result is emitted and completes the stream, and a non-null error is
 * logged and passed to tryOnError. A null string, a null decode or any exception is mapped to a
 * model carrying the request decode error, which echoes the request's method, id and version.
 */
package nexus.wallet

import io.reactivex.rxjava3.core.ObservableEmitter

import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger
import nexus.wallet.methods.validate.ValidateTransferRequest

internal class ValidateTransferRequestResponseHandler(
        private val request: EndpointRequestType<*, *>,
        private val controller: NetworkController,
        private val emitter: ObservableEmitter<ValidateTransferRequest.Response>
) : (String?) -> Unit {

    override fun invoke(responseData: String?) {

        try {

            // Built up front so the null-input path and the null-decode path share one fallback.
            val decodeError = ResponseModel<ValidateTransferRequest.Response>(
                    method = request.method,
                    id = request.id,
                    version = request.version,
                    error = EndpointError.requestDecodeError
            )

            responseData?.let {

                val type = ValidateTransferRequestHandlerToken().type

                // The token keeps the generic parameter, which a plain class reference would lose.
                controller.core.json.adapter<ResponseModel<ValidateTransferRequest.Response>>(type).fromJson(it).let { response ->

                    (response ?: decodeError).apply {

                        result?.let { response ->

                            emitter.onNext(response)
                            emitter.onComplete()
                        }

                        // Checked after result, so a model carrying both would complete first;
                        // tryOnError then returns false and nothing is raised.
                        error?.let {

                            Logger.log(it)

                            emitter.tryOnError(it)
                        }
                    }
                }

            } ?: run {

                decodeError.apply {

                    result?.let { response ->

                        emitter.onNext(response)
                        emitter.onComplete()
                    }

                    error?.let {

                        Logger.log(it)

                        emitter.tryOnError(it)
                    }
                }
            }

        } catch (ex: Exception) {

            // The final flag is false only when the failing request is the PostEndpointErrors call
            // itself.
            Logger.log(controller.TAG, ex.message ?: ex.toString(), request.method, (request.method != PostEndpointErrors.method))

            ResponseModel<ValidateTransferRequest.Response>(
                    method = request.method,
                    id = request.id,
                    version = request.version,
                    error = EndpointError.requestDecodeError

            ).apply {

                result?.let {

                    emitter.onNext(it)
                    emitter.onComplete()
                }

                error?.let {

                    Logger.log(it)

                    emitter.tryOnError(it)
                }
            }
        }
    }
}
