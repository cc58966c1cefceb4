/*
 * Turns raw response text for a descriptions request into a stream event. The JSON is decoded with
 * the DescriptionsResponseType token. A result pushes its descriptions list and completes the
 * emitter, while an error is logged and sent through tryOnError. Null input, a null decode and a
 * thrown decode failure all end in the request decode error, built from the request's own method,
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
import nexus.wallet.methods.descriptions.DescriptionsGet

internal class DescriptionsResponseHandler(private val request: EndpointRequestType<*, *>, private val controller: NetworkController,
                                   private val emitter: ObservableEmitter<Any>): (String?)-> Unit{

    override fun invoke(responseData: String?) {
        try {
            val decodeError = ResponseModel<DescriptionsGet.Response>(request.method, request.id, request.version, null,
                EndpointError.requestDecodeError)

            // Missing or undecodable data falls back to the decode error
            val response = responseData?.let {
                controller.core.json.adapter<ResponseModel<DescriptionsGet.Response>>(DescriptionsResponseType().type)
                    .fromJson(it)
            } ?: decodeError

            // Only the descriptions field reaches subscribers, followed by completion, so at most
            // one item is emitted.
            response.result?.let { emitter.onNext(it.descriptions); emitter.onComplete() }
            response.error?.let {
                Logger.log(it)
                emitter.tryOnError(it)
            }

        }
        catch (ex: Exception){
            // The last flag is false only when the failing request is itself PostEndpointErrors.
            Logger.log(controller.TAG, ex.message ?: ex.toString(), request.method, request.method!= PostEndpointErrors.method)
            val response = ResponseModel<DescriptionsGet.Response>(request.method, request.id, request.version, null,
                EndpointError.requestDecodeError)

            response.result?.let { emitter.onNext(it.descriptions); emitter.onComplete() }
            response.error?.let {
                Logger.log(it)
                emitter.tryOnError(it)
            }

        }
    }
}
