/*
 * Turns the outcome of one OkHttp call into a single terminal signal on an RxJava emitter of
 * IntentSourceRegister.Response. Transport failures, non-2xx statuses, missing bodies, bodies that
 * do not decode to a ResponseModel, and decode exceptions all become a locally built model
 * carrying EndpointError.requestNetworkError. Each model, decoded or built, goes through the same
 * step: a result is emitted and the stream completed, and an error is passed to tryOnError.
 */
package nexus.wallet

import io.reactivex.rxjava3.core.ObservableEmitter

import java.io.IOException

import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import nexus.wallet.methods.intent.source.IntentSourceRegister

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class IntentSourceRegisterCallback(private val controller: NetworkController,
                                    private val request: EndpointRequestType<*, *>,
                                    private val emitter: ObservableEmitter<IntentSourceRegister.Response>)
: Callback {

    /**
     * A transport failure never reaches the server's JSON, so the error model is built locally,
     * with the request's method, id and version kept for correlation.
     */
    override fun onFailure(call: Call, e: IOException) {
        Logger.log("${controller.tag}:onFailure", e, true)
        ResponseModel<IntentSourceRegister.Response>(
                request.method,
                request.id,
                request.version,
                null,
                EndpointError.requestNetworkError).let {
            // The result is checked before the error, so a model holding both completes the stream
            // first; the later tryOnError then finds the emitter disposed and delivers nothing.
            it.result?.let { success ->
                emitter.onNext(success)
                emitter.onComplete()
            }
            it.error?.let { error ->
                Logger.log(error)
                emitter.tryOnError(error)
            }
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // OkHttp's string() reads the whole body once and closes it, so the text is kept in one
        // value for both logging and decoding.
        val responseBody = response.body?.string()
        Logger.log(controller.tag, "responseBody: $responseBody")
        if (response.isSuccessful && responseBody != null) {
            try {
                // The TypeToken subclass keeps the full generic type, so the adapter builds the
                // nested Response instead of raw maps. The as? cast checks only the ResponseModel
                // class, not its type argument.
                val resType = IntentSourceRegisterResponseType().type
                (controller.core.json.adapter<Any>(resType).fromJson(responseBody) as? ResponseModel<IntentSourceRegister.Response>)?.let {
                    it.result?.let { success ->
                        emitter.onNext(success)
                        emitter.onComplete()
                    }
                    it.error?.let { error ->
                        Logger.log(error)
                        emitter.tryOnError(error)
                    }
                }  ?: apply {
                    ResponseModel<IntentSourceRegister.Response>(
                            request.method,
                            request.id,
                            request.version,
                            null,
                            EndpointError.requestNetworkError).let {
                        it.result?.let { success ->
                            emitter.onNext(success)
                            emitter.onComplete()
                        }
                        it.error?.let { error ->
                            Logger.log(error)
                            emitter.tryOnError(error)
                        }
                    }
                }
            } catch (ex: Exception) {
                Logger.log("${controller.tag}:decode", ex, true)
                ResponseModel<IntentSourceRegister.Response>(
                        request.method,
                        request.id,
                        request.version,
                        null,
                        EndpointError.requestNetworkError).let {
                    it.result?.let { success ->
                        emitter.onNext(success)
                        emitter.onComplete()
                    }
                    it.error?.let { error ->
                        Logger.log(error)
                        emitter.tryOnError(error)
                    }
                }
            }
        } else {
            // Non-2xx statuses are never decoded, even when they carry a body, so any server error
            // payload is replaced by the network error.
            ResponseModel<IntentSourceRegister.Response>(
                    request.method,
                    request.id,
                    request.version,
                    null,
                    EndpointError.requestNetworkError).let {
                it.result?.let { success ->
                    emitter.onNext(success)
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
