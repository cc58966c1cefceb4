/*
 * Turns the OkHttp outcome of an IntentGet request into one terminal emitter event. A 2xx response
 * with a body is decoded through controller.core.json, using the type from IntentGetResponseToken.
 * A decoded result is sent with onNext followed by onComplete, and a decoded error with
 * tryOnError. A transport failure, a non-2xx code, a null body, a null decode result and a
 * decoding exception all become EndpointError.requestNetworkError, so these paths never report a
 * decode or timeout error.
 */
package nexus.wallet

import io.reactivex.rxjava3.core.ObservableEmitter

import java.io.IOException

import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import nexus.wallet.methods.intent.IntentGet

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class IntentGetNetworkCallback(
    private val controller: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val emitter: ObservableEmitter<IntentGet.Response>
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Logger.log(controller.TAG + ":onFailure", e, true)

        // Only the error field is given, so the subscriber gets requestNetworkError via
        // tryOnError. It is dropped silently if the emitter has already terminated or been
        // disposed.
        ResponseModel<IntentGet.Response>(request.method, request.id, request.version, error = EndpointError.requestNetworkError).let { response ->
            response.result?.let { result ->
                emitter.onNext(result)
                emitter.onComplete()
            }

            response.error?.let { error ->
                Logger.log(error)
                emitter.tryOnError(error)
            }
        }
    }

    override fun onResponse(call: Call, response: Response) {
        val responseBody = response.body
        // string() consumes and closes the body in one read. It runs outside the try, so it cannot
        // be repeated later.
        val responseData = responseBody?.string()

        // The complete body text is logged before any status check, even for error codes.
        Logger.log(controller.TAG, "responseBody: $responseData")

        // isSuccessful requires a code from 200 to 299. A 401 or 503, or an absent body, goes
        // straight to the network error in the else branch without any parsing.
        if (response.isSuccessful && responseData != null) {
            try {
                val type = IntentGetResponseToken().getType()
                val adapter = controller.core.json.adapter<Any>(type)
                val responseResult = adapter.fromJson(responseData) as ResponseModel<IntentGet.Response>?

                responseResult?.let { responseModel ->
                    responseModel.result?.let { result ->
                        emitter.onNext(result)
                        emitter.onComplete()
                    }

                    responseModel.error?.let { error ->
                        Logger.log(error)
                        emitter.tryOnError(error)
                    }
                } ?: run {
                    ResponseModel<IntentGet.Response>(request.method, request.id, request.version, error = EndpointError.requestNetworkError).let { err ->
                        err.result?.let { result ->
                            emitter.onNext(result)
                            emitter.onComplete()
                        }

                        err.error?.let { error ->
                            Logger.log(error)
                            emitter.tryOnError(error)
                        }
                    }
                }
            } catch (e: Exception) {
                // JSON syntax errors and cast failures arrive here. They are reported as
                // requestNetworkError, not as a decode error.
                Logger.log(controller.TAG + ":decode", e, true)
                ResponseModel<IntentGet.Response>(request.method, request.id, request.version, error = EndpointError.requestNetworkError).let { err ->
                    err.result?.let { result ->
                        emitter.onNext(result)
                        emitter.onComplete()
                    }

                    err.error?.let { error ->
                        Logger.log(error)
                        emitter.tryOnError(error)
                    }
                }
            }
        } else {
            ResponseModel<IntentGet.Response>(request.method, request.id, request.version, error = EndpointError.requestNetworkError).let { err ->
                err.result?.let { result ->
                    emitter.onNext(result)
                    emitter.onComplete()
                }

                err.error?.let { error ->
                    Logger.log(error)
                    emitter.tryOnError(error)
                }
            }
        }
    }
}
