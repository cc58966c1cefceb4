/*
 * Parses a ValidateTransferSend reply string and settles an Rx emitter from the resulting response
 * model. When a result is present, it is emitted and the stream completes. When an error is
 * present, it is logged and handed to tryOnError. Missing input, a null decode or a thrown
 * exception all fall back to a model holding the request decode error, with the request's method,
 * id and version.
 */
package nexus.wallet

import io.reactivex.rxjava3.core.ObservableEmitter

import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger
import nexus.wallet.methods.validate.ValidateTransferSend

internal class ValidateTransferSendResponseHandler(
        private val request: EndpointRequestType<*, *>,
        private val controller: NetworkController,
        private val emitter: ObservableEmitter<ValidateTransferSend.Response>

) : (String?) -> Unit {

    override fun invoke(responseData: String?) {

        try {

            // Shared fallback for both the null-string case and the null-decode case.
            val decodeError = ResponseModel<ValidateTransferSend.Response>(
                    method = request.method,
                    id = request.id,
                    version = request.version,
                    error = EndpointError.requestDecodeError
            )

            responseData?.let {

                // Asking the token for its type gives the parameterized ResponseModel type that
                // the adapter needs.
                val type = ValidateTransferSendHandlerResponseType().type

                controller.core.json.adapter<ResponseModel<ValidateTransferSend.Response>>(type).fromJson(it).let { response ->

                    (response ?: decodeError).apply {

                        result?.let { response ->

                            emitter.onNext(response)
                            emitter.onComplete()
                        }

                        // Unlike onError, tryOnError returns false instead of raising when the
                        // emitter is already terminated or disposed.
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

            // The last argument is false only when the request being handled is PostEndpointErrors
            // itself.
            Logger.log(controller.TAG, ex.message ?: ex.toString(), request.method, (request.method != PostEndpointErrors.method))

            ResponseModel<ValidateTransferSend.Response>(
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
