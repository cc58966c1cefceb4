/*
 * Connects an OkHttp call for password login to an RxJava emitter; OkHttp invokes one of onFailure
 * or onResponse, and each path settles the emitter from a ResponseModel. A model's result goes out
 * as onNext then onComplete, and its error goes through tryOnError. Any of these becomes a locally
 * built model with EndpointError.requestNetworkError and the request's method, id and version: a
 * transport failure, a non-2xx status, a missing body, a null decode, or any exception in the try
 * block. The controller supplies the log tag and, via core.json, the adapter for
 * AuthPasswordCallbackResponseTypeToken's type.
 */
package nexus.core.controllers

import com.squareup.moshi.JsonAdapter

import io.reactivex.rxjava3.core.ObservableEmitter

import java.io.IOException

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.auth.AuthPasswordLogin
import nexus.core.util.Logger

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class AuthPasswordCallback(private val controller: NetworkController,
                           private val request: EndpointRequestType<*, *>,
                           private val emitter: ObservableEmitter<AuthPasswordLogin.Response>
)
    : Callback {

    /**
     * Called when the call could not run at all, such as on a connection problem, a cancellation
     * or a timeout.
     */
    override fun onFailure(call: Call, e: IOException) {
        Logger.log(controller.TAG + ":onFailure", e, true)

        val responseRes = ResponseModel<AuthPasswordLogin.Response>(
            method = request.method,
            id = request.id,
            error = EndpointError.requestNetworkError,
            version = request.version
        )

        // Result and error are checked separately; should both be set, onComplete has already
        // terminated the emitter and tryOnError just returns false.
        responseRes.result?.let {
            emitter.onNext(it)
            emitter.onComplete()
        }

        responseRes.error?.let {
            emitter.tryOnError(it)
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // string() buffers the whole body and can be read only once, so it is taken before any
        // branching.
        val responseBody: String? = response.body?.string()

        Logger.log(controller.TAG, "response code: ${response.code}")

        // isSuccessful means a status from 200 to 299; a 404, say, skips decoding and goes to the
        // else branch.
        if (response.isSuccessful && responseBody != null) {
            try {
                val resType = AuthPasswordCallbackResponseTypeToken().type
                val jsonAdapter: JsonAdapter<ResponseModel<AuthPasswordLogin.Response>> = controller.core.json.adapter(resType)
                val responseRes = jsonAdapter.fromJson(responseBody)

                if (responseRes != null) {
                    responseRes.result?.let {
                        emitter.onNext(it)
                        emitter.onComplete()
                    }

                    responseRes.error?.let {
                        emitter.tryOnError(it)
                    }
                }
                else {
                    val responseResError = ResponseModel<AuthPasswordLogin.Response>(
                        method = request.method,
                        id = request.id,
                        error = EndpointError.requestNetworkError,
                        version = request.version
                    )

                    responseResError.result?.let {
                        emitter.onNext(it)
                        emitter.onComplete()
                    }

                    responseResError.error?.let {
                        emitter.tryOnError(it)
                    }
                }
            } catch (e: Exception) {
                // The catch also covers the emitter calls, so an exception thrown while delivering
                // a result ends here as a network error.
                Logger.log(controller.TAG + ":decode", e, true)

                val responseRes = ResponseModel<AuthPasswordLogin.Response>(
                    method = request.method,
                    id = request.id,
                    error = EndpointError.requestNetworkError,
                    version = request.version
                )

                responseRes.result?.let {
                    emitter.onNext(it)
                    emitter.onComplete()
                }

                responseRes.error?.let {
                    emitter.tryOnError(it)
                }

            }
        } else {
            val responseRes = ResponseModel<AuthPasswordLogin.Response>(
                method = request.method,
                id = request.id,
                error = EndpointError.requestNetworkError,
                version = request.version
            )

            responseRes.result?.let {
                emitter.onNext(it)
                emitter.onComplete()
            }

            responseRes.error?.let {
                emitter.tryOnError(it)
            }
        }
    }

}
