/*
 * Turns the HTTP outcome of an account availability check into one Boolean event on an RxJava
 * emitter. OkHttp calls onFailure when the exchange fails at the I/O level and onResponse
 * otherwise. Every path builds or decodes a ResponseModel of CheckAvailability.Response and
 * handles it the same way: a present result emits its exists flag and completes, and a present
 * error goes to tryOnError. Transport failures, non-2xx statuses, missing bodies, null decodes and
 * decoding exceptions all end as EndpointError.requestNetworkError.
 */
package nexus.core.controllers

import io.reactivex.rxjava3.core.ObservableEmitter

import java.io.IOException

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.account.CheckAvailability
import nexus.core.util.Logger

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class CheckAvailabilityCallback(
    private val networkController: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val emitter: ObservableEmitter<Boolean>,
) : Callback {

    /**
     * No body exists here, so the error model is built from the request's method, id and version
     * alone.
     */
    override fun onFailure(call: Call, e: IOException) {
        Logger.log(networkController.TAG + ":onFailure", e, true)
        ResponseModel<CheckAvailability.Response>(
            method = request.method,
            id = request.id,
            version = request.version,
            error = EndpointError.requestNetworkError
        ).also { response ->
            response.result?.let {
                // Result is checked before error, so if both were set the stream completes first
                // and the later tryOnError delivers nothing, since tryOnError skips a terminated
                // or disposed emitter.
                emitter.onNext(it.exists)
                emitter.onComplete()
            }
            response.error?.let { emitter.tryOnError(it) }
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // string() reads the whole body and closes it, so it can be called only once; the full
        // text is then logged.
        val responseBody = response.body?.string()
        Logger.log(networkController.TAG, "responseBody: $responseBody")

        // isSuccessful covers statuses 200 to 299; any other status skips decoding and reports the
        // generic network error, even if the body holds a server error.
        if (response.isSuccessful && responseBody != null) {
            try {
                // If fromJson returns null, the elvis operator falls through to the same network
                // error model.
                networkController.core.json
                    .adapter<ResponseModel<CheckAvailability.Response>>(CheckAvailabilityResponseType().type)
                    .fromJson(responseBody)
                    ?.also { res ->
                        res.result?.let {
                            emitter.onNext(it.exists)
                            emitter.onComplete()
                        }
                        res.error?.let { emitter.tryOnError(it) }
                    } ?: ResponseModel<CheckAvailability.Response> (
                    method = request.method,
                    id = request.id,
                    version = request.version,
                    error = EndpointError.requestNetworkError
                ).also { rm ->
                    rm.result?.let {
                        emitter.onNext(it.exists)
                        emitter.onComplete()
                    }
                    rm.error?.let { emitter.tryOnError(it) }
                }
            } catch (ex: Exception) {
                // Malformed JSON or a type mismatch thrown by the adapter lands here and is
                // reported as a network error, not a decode error.
                Logger.log(networkController.TAG + ":decode", ex, true)
                ResponseModel<CheckAvailability.Response>(
                    method = request.method,
                    id = request.id,
                    version = request.version,
                    error = EndpointError.requestNetworkError
                ).also { rm ->
                    rm.result?.let {
                        emitter.onNext(it.exists)
                        emitter.onComplete()
                    }
                    rm.error?.let { emitter.tryOnError(it) }
                }
            }
        } else {
            ResponseModel<CheckAvailability.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestNetworkError
            ).also { rm ->
                rm.result?.let {
                    emitter.onNext(it.exists)
                    emitter.onComplete()
                }
                rm.error?.let { emitter.tryOnError(it) }
            }
        }

    }

}
