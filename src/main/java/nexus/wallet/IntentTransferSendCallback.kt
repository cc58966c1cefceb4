/*
 * Receives the HTTP outcome of an intent transfer send and reports it on an RxJava emitter.
 * Transport failures, non-2xx statuses, an absent body, a body that decodes to null and decode
 * exceptions all end in a model with EndpointError.requestNetworkError, which is logged and passed
 * to tryOnError. Only a successfully decoded model reaches the emitter unchanged: its result
 * becomes onNext plus onComplete, and its error goes to tryOnError. Decode problems here use the
 * network error, not the decode error that IntentTransferSendResponseHandler uses.
 */
package nexus.wallet

import io.reactivex.rxjava3.core.ObservableEmitter
import java.io.IOException
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import nexus.wallet.methods.intent.transfer.IntentTransferSend
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class IntentTransferSendCallback(
    private val controller: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val emitter: ObservableEmitter<IntentTransferSend.Response>
) : Callback {
    /**
     * OkHttp calls this when the call produced no response, such as on a connection failure, a
     * timeout or a cancellation. The exception is logged before the error model is emitted.
     */
    override fun onFailure(call: Call, e: IOException) {
        Logger.log("${controller.TAG}:onFailure", e, true)

        ResponseModel<IntentTransferSend.Response>(
            request.method,
            request.id,
            request.version,
            null,
            EndpointError.requestNetworkError
        ).apply {
            result?.run {
                emitter.onNext(this)
                emitter.onComplete()
            }
            error?.run {
                Logger.log(this)
                emitter.tryOnError(this)
            }
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // string() reads the whole body into memory and consumes it, so responseBody is the only
        // copy available to the rest of this method.
        val responseBody = response.body?.string()
        Logger.log(controller.TAG, "responseBody: $responseBody")

        // isSuccessful holds for status codes 200 through 299, so an error status is treated as a
        // network error even if its body contains a JSON error model.
        if (response.isSuccessful && responseBody != null) {
            try {
                controller.core.json.adapter<ResponseModel<IntentTransferSend.Response>>(
                    IntentTransferSendCallbackResponseType().type
                ).apply {
                    // A null decode result is reported as a network error
                    fromJson(responseBody)?.apply {
                        result?.run {
                            emitter.onNext(this)
                            emitter.onComplete()
                        }
                        error?.run {
                            Logger.log(this)
                            emitter.tryOnError(this)
                        }
                    } ?: ResponseModel<IntentTransferSend.Response>(
                        request.method,
                        request.id,
                        request.version,
                        null,
                        EndpointError.requestNetworkError
                    ).apply {
                        result?.run {
                            emitter.onNext(this)
                            emitter.onComplete()
                        }
                        error?.run {
                            Logger.log(this)
                            emitter.tryOnError(this)
                        }
                    }
                }
            } catch (ex: Exception) {
                // Malformed JSON thrown by fromJson is reported the same way as a null decode.
                Logger.log("${controller.TAG}:decode", ex, true)
                ResponseModel<IntentTransferSend.Response>(
                    request.method,
                    request.id,
                    request.version,
                    null,
                    EndpointError.requestNetworkError
                ).apply {
                    result?.run {
                        emitter.onNext(this)
                        emitter.onComplete()
                    }
                    error?.run {
                        Logger.log(this)
                        emitter.tryOnError(this)
                    }
                }
            }
        } else {
            // Covers both an unsuccessful status and a null body.
            ResponseModel<IntentTransferSend.Response>(
                request.method,
                request.id,
                request.version,
                null,
                EndpointError.requestNetworkError
            ).apply {
                result?.run {
                    emitter.onNext(this)
                    emitter.onComplete()
                }
                error?.run {
                    Logger.log(this)
                    emitter.tryOnError(this)
                }
            }
        }
    }
}
