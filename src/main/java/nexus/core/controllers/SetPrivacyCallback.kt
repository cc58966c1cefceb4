/*
 * Maps an OkHttp call outcome for the privacy request onto one RxJava emitter. A 2xx reply with a
 * body is decoded through SetPrivacyResponseTypeToken. An I/O failure, a non-2xx status, a missing
 * body, a null decode or any exception becomes a model with requestNetworkError. Each model then
 * either emits its result and completes, or hands its error to tryOnError. Unlike the presence
 * variant, no account update is made.
 */
package nexus.core.controllers

import io.reactivex.rxjava3.core.ObservableEmitter

import java.io.IOException

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.account.SetPrivacy
import nexus.core.util.Logger

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class SetPrivacyCallback(private val network: NetworkController,
                         private val request: EndpointRequestType<*, *>,
                         private val emitter: ObservableEmitter<SetPrivacy.Response>
):
    Callback {
    override fun onFailure(call: Call, e: IOException) {
        Logger.log("${network.TAG}:onFailure", e, true)
        val response =
            ResponseModel<SetPrivacy.Response>(method = request.method, id = request.id, version = request.version,
                error = EndpointError.requestNetworkError)
        response.result?.let {
            emitter.onNext(it)
            emitter.onComplete()
        }
        response.error?.let { emitter.tryOnError(it) }
    }

    override fun onResponse(call: Call, response: Response) {
        // string() consumes and closes the body, so the text is read once for logging and
        // decoding; the whole body is written to the log.
        val responseBody = response.body?.string()
        Logger.log(tag = network.TAG, message = "responseBody: $responseBody")
        if (response.isSuccessful && responseBody != null) {
            try {
                val decodedResponse: ResponseModel<SetPrivacy.Response>? =
                    network.core.json.adapter<ResponseModel<SetPrivacy.Response>>(
                        SetPrivacyResponseTypeToken().type
                    ).fromJson(
                        responseBody
                    )
                // If the reply holds both a result and an error, the emitter is already complete
                // and tryOnError drops the error.
                if (decodedResponse != null) {
                    decodedResponse.result?.let {
                        emitter.onNext(it)
                        emitter.onComplete()
                    }
                    decodedResponse.error?.let { emitter.tryOnError(it) }
                } else {
                    val response = ResponseModel<SetPrivacy.Response>(method = request.method,
                        id = request.id, version = request.version,
                        error = EndpointError.requestNetworkError)
                    response.result?.let {
                        emitter.onNext(it)
                        emitter.onComplete()
                    }
                    response.error?.let { emitter.tryOnError(it) }
                }
            } catch (e: java.lang.Exception) {
                // Any exception in the try block, including a failed decode, is logged and
                // reported as requestNetworkError.
                Logger.log("${network.TAG}:decode", e, true)
                val response = ResponseModel<SetPrivacy.Response>(method = request.method,
                    id = request.id, version = request.version,
                    error = EndpointError.requestNetworkError)
                response.result?.let {
                    emitter.onNext(it)
                    emitter.onComplete()
                }
                response.error?.let { emitter.tryOnError(it) }
            }
        } else {
            // Non-2xx or bodiless replies keep no status or body; only the method, id and version
            // reach the error model.
            val response = ResponseModel<SetPrivacy.Response>(method = request.method,
                id = request.id, version = request.version,
                error = EndpointError.requestNetworkError)
            response.result?.let {
                emitter.onNext(it)
                emitter.onComplete()
            }
            response.error?.let { emitter.tryOnError(it) }
        }
    }
}
