/*
 * Decodes raw transfer response text with the TransferResponseType2 token and delivers it to the
 * emitter. A decoded result is pushed whole and completes the stream, while a carried error is
 * logged and sent through tryOnError. Null input, a null decode and a thrown exception all end
 * with the request decode error for this request's method, id and version.
 */
package nexus.wallet

import io.reactivex.rxjava3.core.ObservableEmitter
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger
import nexus.wallet.methods.transfer.TransferGet

internal class TransferResponseHandler(private val request: EndpointRequestType<*, *>, private val controller: NetworkController,
                                   private val emitter: ObservableEmitter<Any>): (String?)-> Unit{

    override fun invoke(responseData: String?) {
        try {
            val decodeError = ResponseModel<TransferGet.Response>(request.method, request.id, request.version, null,
                EndpointError.requestDecodeError)

            // Missing or undecodable data falls back to the decode error
            val response = responseData?.let {
                // Any adapter exception here jumps to the catch block below.
                controller.core.json.adapter<ResponseModel<TransferGet.Response>>(TransferResponseType2().type)
                    .fromJson(it)
            } ?: decodeError

            response.result?.let { emitter.onNext(it); emitter.onComplete() }
            response.error?.let {
                Logger.log(it)
                emitter.tryOnError(it)
            }

        }
        catch (ex: Exception){
            // The last flag is false only when the failing request is itself PostEndpointErrors.
            Logger.log(controller.TAG, ex.message ?: ex.toString(), request.method, request.method!= PostEndpointErrors.method)
            val response = ResponseModel<TransferGet.Response>(request.method, request.id, request.version, null,
                EndpointError.requestDecodeError)

            response.result?.let { emitter.onNext(it); emitter.onComplete() }
            response.error?.let {
                Logger.log(it)
                emitter.tryOnError(it)
            }

        }
    }
}
