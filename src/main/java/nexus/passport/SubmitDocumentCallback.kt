/*
 * Turns an OkHttp call's outcome into emissions on an RxJava emitter for a SubmitDocument request.
 * Every path ends in a ResponseModel whose result, if present, is emitted and then completed, and
 * whose error, if present, goes to tryOnError. Transport failures, unsuccessful or bodiless
 * responses, null decodes and decode exceptions all become requestNetworkError.
 */
package nexus.passport

import io.reactivex.rxjava3.core.ObservableEmitter

import java.io.IOException

import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import nexus.passport.methods.SubmitDocument

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class SubmitDocumentCallback(
    private val controller: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val emitter: ObservableEmitter<SubmitDocument.Response>
):Callback {
    /**
     * Reached when OkHttp gets no response at all; the failure model carries the request's method,
     * id and version so the error can be matched back to it.
     */
    override fun onFailure(call: Call, e: IOException) {
        Logger.log(controller.TAG + ":onFailure", e, true)

        ResponseModel<SubmitDocument.Response>(
            request.method,
            request.id,
            request.version,
            null,
            EndpointError.requestNetworkError
        ).apply {
            result?.let {
                emitter.onNext(it)
                emitter.onComplete()
            }
            error?.let { emitter.tryOnError(it) }
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // string() reads the whole body once and closes it, so it cannot be read again below; the
        // raw text is logged before any decoding.
        val responseBody = response.body?.string()
        Logger.log(controller.TAG, "responseBody: $responseBody")
        if (response.isSuccessful && responseBody!= null){
            try {
                // The generic ResponseModel type comes from the token, since a plain class literal
                // would lose the type argument; a null decode falls through the elvis to the
                // network-error model.
                controller.core.json.adapter<ResponseModel<SubmitDocument.Response>>(SubmitDocumentCallbackResponseToken().type).fromJson(responseBody)?.apply {
                    // If a decoded model carries both result and error, onComplete runs first and
                    // the later tryOnError has no effect on the terminated emitter; if it carries
                    // neither, nothing is emitted and the stream stays open.
                    result?.let {
                        emitter.onNext(it)
                        emitter.onComplete()
                    }
                    error?.let { emitter.tryOnError(it) }
                } ?: ResponseModel<SubmitDocument.Response>(
                    request.method,
                    request.id,
                    request.version,
                    null,
                    EndpointError.requestNetworkError
                ).apply {
                    result?.let {
                        emitter.onNext(it)
                        emitter.onComplete()
                    }
                    error?.let { emitter.tryOnError(it) }
                }
            }catch (ex:Exception){
                Logger.log(controller.TAG + ":decode", ex, true)
                ResponseModel<SubmitDocument.Response>(
                    request.method,
                    request.id,
                    request.version,
                    null,
                    EndpointError.requestNetworkError
                ).apply {
                    result?.let {
                        emitter.onNext(it)
                        emitter.onComplete()
                    }
                    error?.let { emitter.tryOnError(it) }
                }
            }
        }else{
            ResponseModel<SubmitDocument.Response>(
                request.method,
                request.id,
                request.version,
                null,
                EndpointError.requestNetworkError
            ).apply {
                result?.let {
                    emitter.onNext(it)
                    emitter.onComplete()
                }
                error?.let { emitter.tryOnError(it) }
            }
        }
    }
}
