/*
 * Turns the OkHttp outcome of a send-code request into one terminal event on an RxJava emitter.
 * onFailure handles calls that never got a response. onResponse reads the body once, logs it, and
 * decodes it with an adapter from controller.core.json for ResponseModel<AuthSendCode.Response>. A
 * decoded result is sent as onNext followed by onComplete, and a decoded error is sent through
 * tryOnError. Transport failures, non-2xx or bodiless responses, null decodes and decode
 * exceptions all build a local ResponseModel that echoes the request's method, id and version and
 * carries EndpointError.requestNetworkError.
 */
package nexus.core.controllers

import com.squareup.moshi.JsonAdapter
import io.reactivex.rxjava3.core.ObservableEmitter
import java.io.IOException
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.auth.AuthSendCode
import nexus.core.util.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * The controller supplies the log tag and the JSON instance. The request supplies the fields
 * echoed into locally built error models, and the emitter receives the single outcome.
 */
class AuthSendCodeCallback constructor(
    private val controller: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val emitter: ObservableEmitter<AuthSendCode.Response>
) : Callback {
    /**
     * OkHttp calls this when the call could not be executed, for example on a connectivity failure
     * or cancellation. There is no body, so the error model is built locally.
     */
    override fun onFailure(
        call: Call,
        e: IOException
    ) {
        Logger.log(
            "${controller.TAG}:onFailure",
            e,
            true
        )
        val response =
            ResponseModel<AuthSendCode.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestNetworkError
            )
        response.result?.let { r ->
            emitter.onNext(r)
            emitter.onComplete()
        }
        // tryOnError is used instead of onError so that an emitter already disposed or terminated,
        // for example by a timeout task, just returns false. The error is then not routed to the
        // global RxJava error handler.
        response.error?.let { error ->
            emitter.tryOnError(error)
        }
    }

    override fun onResponse(
        call: Call,
        response: Response
    ) {
        // string() reads the whole body into memory and can be consumed only once, so it is
        // captured here and reused for both logging and decoding.
        val responseBody: String? = response.body?.string()
        Logger.log(
            controller.TAG,
            "responseBody: $responseBody"
        )
        // Only a 2xx status with a non-null body is decoded. For example, a 404 goes to the else
        // branch and is reported as requestNetworkError whatever its body contains.
        if (response.isSuccessful && responseBody != null) {
            try {
                // The TypeToken subclass keeps the generic arguments of
                // ResponseModel<AuthSendCode.Response>, so the adapter decodes result as
                // AuthSendCode.Response rather than an erased type.
                val resType = SendCodeCallbackResponseType().type
                val jsonAdapter: JsonAdapter<ResponseModel<AuthSendCode.Response>> =
                    controller.core.json.adapter(resType)
                (jsonAdapter.fromJson(responseBody))?.also { r ->
                    r.result?.let {
                        // If a model carries both result and error, the result completes the
                        // stream first and the later tryOnError is refused. If it carries neither,
                        // nothing is emitted.
                        emitter.onNext(it)
                        emitter.onComplete()
                    }
                    r.error?.let { error ->
                        emitter.tryOnError(error)
                    }
                } ?: run {
                    // Reached when fromJson returns null, as for a body that is the JSON literal
                    // null. This local response shadows the OkHttp Response parameter.
                    val response =
                        ResponseModel<AuthSendCode.Response>(
                            method = request.method,
                            id = request.id,
                            version = request.version,
                            error = EndpointError.requestNetworkError
                        )
                    response.result?.let { r ->
                        emitter.onNext(r)
                        emitter.onComplete()
                    }
                    response.error?.let { error ->
                        emitter.tryOnError(error)
                    }
                }
            } catch (ex: Exception) {
                // Malformed JSON, or JSON that does not fit the model, throws from fromJson and
                // lands here. It is reported as a network error, not a decode error.
                Logger.log(
                    "${controller.TAG}:decode",
                    ex,
                    true
                )
                val response =
                    ResponseModel<AuthSendCode.Response>(
                        method = request.method,
                        id = request.id,
                        version = request.version,
                        error = EndpointError.requestNetworkError
                    )
                response.result?.let { r ->
                    emitter.onNext(r)
                    emitter.onComplete()
                }
                response.error?.let { error ->
                    emitter.tryOnError(error)
                }
            }
        } else {
            val response =
                ResponseModel<AuthSendCode.Response>(
                    method = request.method,
                    id = request.id,
                    version = request.version,
                    error = EndpointError.requestNetworkError
                )
            response.result?.let { r ->
                emitter.onNext(r)
                emitter.onComplete()
            }
            response.error?.let { error ->
                emitter.tryOnError(error)
            }
        }
    }
}
