/*
 * Turns a raw response string for an intent transfer request into emissions on an RxJava emitter.
 * The instance is called as a function that takes a nullable string. A decoded result goes out as
 * onNext followed by onComplete, and a decoded error is logged and sent through tryOnError.
 * Missing input, a null decode or any exception produces a model carrying
 * EndpointError.requestDecodeError instead.
 */
package nexus.wallet

import io.reactivex.rxjava3.core.ObservableEmitter
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger
import nexus.wallet.methods.intent.transfer.IntentTransferRequest

class IntentTransferRequestResponseHandler(
    private val request: EndpointRequestType<*, *>,
    private val controller: NetworkController,
    private val emitter: ObservableEmitter<IntentTransferRequest.Response>
) : (String?) -> Unit {
    override fun invoke(responseData: String?) {
        try {
            val generateError = ResponseModel<IntentTransferRequest.Response>(
                request.method,
                request.id,
                request.version,
                null,
                EndpointError.requestDecodeError
            )

            // Missing or undecodable data falls back to the decode error model
            val responseModel: ResponseModel<IntentTransferRequest.Response> = if (responseData != null) {
                // Malformed JSON throws and lands in the catch block, while JSON that decodes to
                // null takes the generateError fallback.
                controller.core.json.adapter<ResponseModel<IntentTransferRequest.Response>>(IntentTransferRequestResponseType().type).fromJson(
                    responseData
                ) ?: generateError
            } else {
                generateError
            }

            responseModel.result?.let {
                emitter.onNext(it)
                emitter.onComplete()
            }

            // A model holding both a result and an error emits and completes first. tryOnError
            // then returns false instead of raising, because the stream has already terminated.
            responseModel.error?.let {
                Logger.log(it)
                emitter.tryOnError(it)
            }
        } catch (ex: Exception) {
            // The final flag is false only when the failing request is itself PostEndpointErrors.
            Logger.log(
                controller.TAG,
                ex.message ?: ex.toString(),
                request.method,
                request.method != PostEndpointErrors.method
            )

            val generatedError =
                ResponseModel<IntentTransferRequest.Response>(
                    request.method,
                    request.id,
                    request.version,
                    null,
                    EndpointError.requestDecodeError
                )

            generatedError.result?.let {
                emitter.onNext(it)
                emitter.onComplete()
            }

            generatedError.error?.let {
                Logger.log(it)
                emitter.tryOnError(it)
            }
        }
    }
}
