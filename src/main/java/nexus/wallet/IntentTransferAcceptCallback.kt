/*
 * Bridges an OkHttp callback to an RxJava emitter of IntentTransferAccept.Response, ending the
 * stream exactly once per call outcome. A successful body is decoded through
 * IntentTransferAcceptResponseType. Every other path builds a ResponseModel with
 * EndpointError.requestNetworkError: transport failure, non-2xx status, null body, a value that is
 * not a ResponseModel, or a decoding exception. Decoded and built models share the same delivery
 * step: result means onNext then onComplete, and error means tryOnError.
 */
package nexus.wallet

import io.reactivex.rxjava3.core.ObservableEmitter

import java.io.IOException

import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import nexus.wallet.methods.intent.transfer.IntentTransferAccept

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class IntentTransferAcceptCallback(private val controller: NetworkController,
                                    private val request: EndpointRequestType<*, *>,
                                    private val emitter: ObservableEmitter<IntentTransferAccept.Response>) : Callback {
    /**
     * IOExceptions such as refused connections or cancelled calls arrive here with no body, so the
     * error model is built from the request's own method, id and version.
     */
    override fun onFailure(call: Call, e: IOException) {
        Logger.log("${controller.tag}:onFailure", e, true)
        ResponseModel<IntentTransferAccept.Response>(
                request.method,
                request.id,
                request.version,
                null,
                EndpointError.requestNetworkError).let {
            // The result is delivered before the error is checked. If a model has both, onComplete
            // disposes the emitter first and the error is silently dropped.
            it.result?.let { promise ->
                emitter.onNext(promise)
                emitter.onComplete()
            }
            it.error?.let { error ->
                Logger.log(error)
                emitter.tryOnError(error)
            }
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // The body can be read only once; string() consumes and closes it, so this value serves
        // both the log line and the decoder.
        val responseBody = response.body?.string()
        Logger.log(controller.tag, "responseBody: $responseBody")
        if (response.isSuccessful && responseBody != null) {
            try {
                // The token's captured generic type tells the adapter to build
                // IntentTransferAccept.Response inside the model. The as? cast checks only the
                // outer ResponseModel class.
                val resType = IntentTransferAcceptResponseType().type
                (controller.core.json.adapter<Any>(resType).fromJson(responseBody) as? ResponseModel<IntentTransferAccept.Response>)?.let {
                    it.result?.let { promise ->
                        emitter.onNext(promise)
                        emitter.onComplete()
                    }
                    it.error?.let { error ->
                        Logger.log(error)
                        emitter.tryOnError(error)
                    }
                }  ?: apply {
                    ResponseModel<IntentTransferAccept.Response>(
                            request.method,
                            request.id,
                            request.version,
                            null,
                            EndpointError.requestNetworkError).let {
                        it.result?.let { promise ->
                            emitter.onNext(promise)
                            emitter.onComplete()
                        }
                        it.error?.let { error ->
                            Logger.log(error)
                            emitter.tryOnError(error)
                        }
                    }
                }
            } catch (ex: Exception) {
                // Decoding exceptions are reported to the subscriber as the same network error as
                // a transport failure.
                Logger.log("${controller.tag}:decode", ex, true)
                ResponseModel<IntentTransferAccept.Response>(
                        request.method,
                        request.id,
                        request.version,
                        null,
                        EndpointError.requestNetworkError).let {
                    it.result?.let { promise ->
                        emitter.onNext(promise)
                        emitter.onComplete()
                    }
                    it.error?.let { error ->
                        Logger.log(error)
                        emitter.tryOnError(error)
                    }
                }
            }
        } else {
            // Any non-2xx status ends here without decoding, so a server error payload is replaced
            // by the network error.
            ResponseModel<IntentTransferAccept.Response>(
                    request.method,
                    request.id,
                    request.version,
                    null,
                    EndpointError.requestNetworkError).let {
                it.result?.let { promise ->
                    emitter.onNext(promise)
                    emitter.onComplete()
                }
                it.error?.let { error ->
                    Logger.log(error)
                    emitter.tryOnError(error)
                }
            }
        }
    }
}
