/*
 * Turns the OkHttp outcome of a remove-sessions request into one terminal event on an RxJava
 * emitter. onFailure covers calls that produced no response. onResponse reads the body once, logs
 * it, and decodes it with an adapter from controller.core.json for
 * ResponseModel<RemoveSessions.Response>. A decoded result is sent as onNext then onComplete, and
 * a decoded error goes through tryOnError. Every other path builds a local model that echoes the
 * request's method, id and version with EndpointError.requestNetworkError, including transport
 * failures, non-2xx status, a missing body, a null decode and a decode exception.
 */
package nexus.core.controllers

import com.squareup.moshi.JsonAdapter
import io.reactivex.rxjava3.core.ObservableEmitter
import java.io.IOException
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.session.RemoveSessions
import nexus.core.util.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * The controller gives the tag and the JSON instance, the request gives the echoed fields, and the
 * emitter receives the outcome.
 */
class RemoveSessionCallback constructor(
    private val controller: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val emitter: ObservableEmitter<RemoveSessions.Response>
) : Callback {
    /**
     * Called by OkHttp when no response was obtained, such as after a connectivity failure or
     * cancellation.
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
            ResponseModel<RemoveSessions.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestNetworkError
            )
        response.result?.let { r ->
            emitter.onNext(r)
            emitter.onComplete()
        }
        // tryOnError returns false instead of signalling the global RxJava error handler when the
        // emitter is already disposed or terminated, for example after a timeout task has fired.
        response.error?.let { error ->
            emitter.tryOnError(error)
        }
    }

    override fun onResponse(
        call: Call,
        response: Response
    ) {
        // The body can be consumed only once, so it is read in full here and the same string is
        // used for the log line and for decoding.
        val responseBody: String? = response.body?.string()
        Logger.log(
            controller.TAG,
            "responseBody: $responseBody"
        )
            // The body is decoded only for a 2xx status with a body present. For example, a 500
            // response skips decoding and yields requestNetworkError.
            if (response.isSuccessful && responseBody != null) {
                try {
                    // This TypeToken subclass preserves ResponseModel<RemoveSessions.Response>
                    // with its type argument, which the Moshi adapter lookup needs to build result
                    // correctly.
                    val resType = RemoveSessionResponseType().type
                    val jsonAdapter: JsonAdapter<ResponseModel<RemoveSessions.Response>> =
                        controller.core.json.adapter(resType)
                    (jsonAdapter.fromJson(responseBody))?.also { r ->
                        r.result?.let {
                            // If both result and error are present, completion happens first and
                            // the error is then refused by tryOnError. If neither is present, the
                            // emitter receives nothing.
                            emitter.onNext(it)
                            emitter.onComplete()
                        }
                        r.error?.let { error ->
                            emitter.tryOnError(error)
                        }
                    } ?: run {
                        // Used when fromJson yields null, for example for a body of JSON null. The
                        // name shadows the OkHttp response parameter inside this block.
                        val response =
                            ResponseModel<RemoveSessions.Response>(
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
                    // Exceptions thrown by decoding, such as malformed JSON or fields of the wrong
                    // type, are logged under the decode tag and reported as requestNetworkError.
                    Logger.log(
                        "${controller.TAG}:decode",
                        ex,
                        true
                    )
                    val response =
                        ResponseModel<RemoveSessions.Response>(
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
                // Covers non-2xx codes and a missing body alike, so callers cannot tell an HTTP
                // status failure from a transport failure by the error value.
                val response =
                    ResponseModel<RemoveSessions.Response>(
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
