/*
 * Serves as a function that takes the raw response string of an intent transfer send and reports
 * its outcome on an RxJava emitter. The string is decoded through
 * IntentTransferSendHandlerResponseType. A result is emitted with onNext and the stream is
 * completed, while an error is logged and passed to tryOnError. A null string, a null decode or an
 * exception all fall back to a model carrying EndpointError.requestDecodeError.
 */
package nexus.wallet

import io.reactivex.rxjava3.core.ObservableEmitter
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger
import nexus.wallet.methods.intent.transfer.IntentTransferSend

class IntentTransferSendResponseHandler(
    private val request: EndpointRequestType<*, *>,
    private val controller: NetworkController,
    private val emitter: ObservableEmitter<IntentTransferSend.Response>
) : (String?) -> Unit {
    override fun invoke(responseData: String?) {
        try {
            val generateError = ResponseModel<IntentTransferSend.Response>(
                request.method,
                request.id,
                request.version,
                null,
                EndpointError.requestDecodeError
            )

            // Missing or undecodable data falls back to the decode error model
            val responseModel: ResponseModel<IntentTransferSend.Response> = if (responseData != null) {
                // The TypeToken subclass supplies the parameterized type, which keeps the Response
                // type argument that a plain class literal would lose to erasure.
                controller.core.json.adapter<ResponseModel<IntentTransferSend.Response>>(
                    IntentTransferSendHandlerResponseType().type
                ).fromJson(
                    responseData
                ) ?: generateError
            } else {
                generateError
            }

            responseModel.result?.let {
                emitter.onNext(it)
                emitter.onComplete()
            }

            // If the stream has already terminated, tryOnError returns false instead of raising,
            // so a late error is dropped silently.
            responseModel.error?.let {
                Logger.log(it)
                emitter.tryOnError(it)
            }
        } catch (ex: Exception) {
            // The last argument is true for every method except PostEndpointErrors.
            Logger.log(
                controller.TAG,
                ex.message ?: ex.toString(),
                request.method,
                request.method != PostEndpointErrors.method
            )

            val generatedError =
                ResponseModel<IntentTransferSend.Response>(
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
