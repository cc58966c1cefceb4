/*
 * Turns an OkHttp reply to a top-up request into one outcome on the emitter: the decoded result
 * followed by completion, or an endpoint error through tryOnError. onFailure handles transport
 * failures, and onResponse reuses it when the body cannot be read. onResponse decodes only when
 * the HTTP status is successful and a body exists. Every other path, including a null decode or a
 * decode exception, ends in requestNetworkError.
 */
package nexus.wallet

import io.reactivex.rxjava3.core.ObservableEmitter
import java.io.IOException
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import nexus.wallet.methods.intent.profile.IntentProfileSourceTopup
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class IntentProfileSourceTopupCallback(
    private val networkController: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val emitter: ObservableEmitter<IntentProfileSourceTopup.Response>
) : Callback {
    /**
     * Any IOException from the call becomes requestNetworkError; the model built here has no
     * result, so only the error branch runs.
     */
    override fun onFailure(call: Call, e: IOException) {
        Logger.log(networkController.TAG + ":onFailure", e, true)
        ResponseModel<IntentProfileSourceTopup.Response>(request.method, request.id, request.version,
            error = EndpointError.requestNetworkError, result = null).apply {
            result?.let {
                emitter.onNext(it)
                emitter.onComplete()
            }

            error?.let {
                Logger.log(it)
                emitter.tryOnError(it)
            }
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // string() reads the whole body, and an IOException while reading is handled as a call
        // failure; the return keeps the code below from emitting a second outcome.
        val responseBodyString = try {
            response.body?.string()
        } catch (e: IOException) {
            onFailure(call, e)
            return
        }
        Logger.log(networkController.TAG, "responseBody: " + responseBodyString)
        if (response.isSuccessful && responseBodyString != null) {
            try {
                // fromJson can return null, for example when the body is the JSON literal null;
                // the elvis below then emits requestNetworkError.
                val responseModel: ResponseModel<IntentProfileSourceTopup.Response>? =
                    networkController.core.json.adapter<ResponseModel<IntentProfileSourceTopup.Response>?>(
                        IntentProfileSourceTopupResponseToken().type
                    ).fromJson(responseBodyString)
                responseModel?.apply {
                    // If the decoded model has both a result and an error, the result completes
                    // the emitter first and the later tryOnError has no effect; if it has neither,
                    // nothing is emitted and the subscriber keeps waiting.
                    result?.let {
                        emitter.onNext(it)
                        emitter.onComplete()
                    }

                    error?.let {
                        Logger.log(it)
                        emitter.tryOnError(it)
                    }
                } ?: ResponseModel<IntentProfileSourceTopup.Response>(
                    request.method, request.id, request.version,
                    error = EndpointError.requestNetworkError, result = null
                ).apply {
                    result?.let {
                        emitter.onNext(it)
                        emitter.onComplete()
                    }

                    error?.let {
                        Logger.log(it)
                        emitter.tryOnError(it)
                    }
                }

            } catch (ex: Exception) {
                // Decode failures here are reported as requestNetworkError, not as a decode error.
                Logger.log(networkController.TAG + ":decode", ex, true)
                ResponseModel<IntentProfileSourceTopup.Response>(
                    request.method, request.id, request.version,
                    error = EndpointError.requestNetworkError, result = null
                ).apply {
                    result?.let {
                        emitter.onNext(it)
                        emitter.onComplete()
                    }

                    error?.let {
                        Logger.log(it)
                        emitter.tryOnError(it)
                    }
                }
            }

        } else {
            ResponseModel<IntentProfileSourceTopup.Response>(request.method, request.id, request.version,
                error = EndpointError.requestNetworkError, result = null).apply {
                result?.let {
                    emitter.onNext(it)
                    emitter.onComplete()
                }

                error?.let {
                    Logger.log(it)
                    emitter.tryOnError(it)
                }
            }
        }
    }
}
