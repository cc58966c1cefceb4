/*
 * Bridges one OkHttp call for the descriptions endpoint to an RxJava ObservableEmitter. The
 * constructor keeps the network controller, the originating request and the emitter, and OkHttp
 * later calls exactly one of onFailure or onResponse. A decoded reply with a result pushes its
 * descriptions and completes the stream. Any error, whether sent by the server or built locally
 * from the request's method, id and version, is logged and offered to the emitter through
 * tryOnError.
 */
package nexus.wallet

import io.reactivex.rxjava3.core.ObservableEmitter

import java.io.IOException

import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import nexus.wallet.methods.descriptions.DescriptionsGet

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class DescriptionsGetCallback: Callback {
    private val network : NetworkController
    private val request : EndpointRequestType<*,*>
    private val emitter : ObservableEmitter<Any>

    constructor(
            network : NetworkController,
            request : EndpointRequestType<*, *>,
            emitter : ObservableEmitter<Any>
            ) {
        this.network = network
        this.request = request
        this.emitter = emitter
    }

    /**
     * An IOException here means no reply arrived, so a requestNetworkError model is built to go
     * through the same result-then-error handling as a decoded reply.
     */
    override fun      onFailure(call    :Call, e  :IOException) {
        Logger.log(network.TAG + ":onFailure", e, true)
        ResponseModel<DescriptionsGet.Response>(
                method       = request.method,
                id           = request.id,
                version      = request.version,
                error        = EndpointError.requestNetworkError
                ).let{
            response->
            response.result?.let{
                emitter.onNext(it.descriptions)
                emitter.onComplete()
            }
            response.error?.let{
                Logger.log(it)
                emitter.tryOnError(it)
            }
        }
    }
    override fun      onResponse(call    :Call, response: Response){
        // A response body can be read only once, so it is buffered into a string here and used for
        // both logging and decoding; a null body falls to the else branch.
        val responseBody = response.body?.string()
        Logger.log(network.TAG, "responseBody: $responseBody")
        if (response.isSuccessful && responseBody != null) {
            try {
                // The TypeToken keeps the full generic type
                // ResponseModel<DescriptionsGet.Response> at runtime for the adapter lookup.
                network.core.json.adapter<ResponseModel<DescriptionsGet.Response>>(DescriptionsResponseToken().type).fromJson(responseBody)?.also{
                    response->
                    response.result?.let{
                        emitter.onNext(it.descriptions)
                        emitter.onComplete()
                    }
                    response.error?.let{
                        Logger.log(it)
                        emitter.tryOnError(it)
                    }
                }?: ResponseModel<DescriptionsGet.Response>(
                        method   = request.method,
                        id       = request.id,
                        version  = request.version,
                        error    = EndpointError.requestNetworkError
                        ).let{
                    // Reached when the decoder returns null; that case is reported as a network
                    // error.
                    response->
                    response.result?.let{
                        emitter.onNext(it.descriptions)
                        emitter.onComplete()
                    }
                    response.error?.let{
                        Logger.log(it)
                        emitter.tryOnError(it)
                    }
                }
                } catch (ex: Exception) {
                // Malformed JSON or a type mismatch throws here; it is logged under a :decode tag
                // but still reported as requestNetworkError.
                Logger.log(network.TAG + ":decode", ex, true)
                ResponseModel<DescriptionsGet.Response>(
                        method   = request.method,
                        id       = request.id,
                        version  = request.version,
                        error    = EndpointError.requestNetworkError
                        ).let{
                    response->
                    response.result?.let{
                        emitter.onNext(it.descriptions)
                        emitter.onComplete()
                    }
                    response.error?.let{
                        Logger.log(it)
                        emitter.tryOnError(it)
                    }
                }
            }
        }else{
            // Non-2xx statuses and missing bodies end here, and the status code is not passed on.
            ResponseModel<DescriptionsGet.Response>(
                    method   = request.method,
                    id       = request.id,
                    version  = request.version,
                    error    = EndpointError.requestNetworkError
                    ).let{
                response->
                response.result?.let{
                    emitter.onNext(it.descriptions)
                    emitter.onComplete()
                }
                response.error?.let{
                    Logger.log(it)
                    emitter.tryOnError(it)
                }
            }
        }
    }
}
