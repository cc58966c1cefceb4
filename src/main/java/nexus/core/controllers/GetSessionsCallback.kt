/*
 * Routes the OkHttp outcome of a get-sessions call into an RxJava emitter, with OkHttp invoking
 * either onFailure or onResponse for the call. Every path ends in a ResponseModel whose result is
 * emitted followed by onComplete and whose error is passed to tryOnError. Connection failures,
 * non-2xx replies, empty bodies, a null decode and exceptions inside the try block are all
 * reported as EndpointError.requestNetworkError, carrying the request's method, id and version.
 * Decoding uses the adapter that controller.core.json builds for
 * GetSessionsCallbackResponseTypeToken's type.
 */
package nexus.core.controllers

import com.squareup.moshi.JsonAdapter

import io.reactivex.rxjava3.core.ObservableEmitter

import java.io.IOException

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.session.GetSessions
import nexus.core.util.Logger

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class GetSessionsCallback(private val controller: NetworkController,
                          private val request: EndpointRequestType<*, *>,
                          private val emitter: ObservableEmitter<GetSessions.Response>
)
    : Callback {

    /**
     * Reached when no HTTP response was obtained, for instance on a network error or a cancelled
     * call.
     */
    override fun onFailure(call: Call, e: IOException) {
        Logger.log(controller.TAG + ":onFailure", e, true)

        val responseRes = ResponseModel<GetSessions.Response>(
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

    override fun onResponse(call: Call, response: Response) {
        // The body is read fully as text once, before the status check, since an OkHttp body
        // cannot be read a second time.
        val responseBody: String? = response.body?.string()

        Logger.log(controller.TAG, "response code: ${response.code}")

        if (response.isSuccessful && responseBody != null) {
            try {
                // The token keeps the GetSessions.Response type argument that erasure would
                // otherwise drop, so the adapter decodes the result into that type.
                val resType = GetSessionsCallbackResponseTypeToken().type
                val jsonAdapter: JsonAdapter<ResponseModel<GetSessions.Response>> = controller.core.json.adapter(resType)
                val responseRes = jsonAdapter.fromJson(responseBody)

                // A body holding the JSON literal null decodes to null and is handled like any
                // other failure.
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
                    val responseResError = ResponseModel<GetSessions.Response>(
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
                // Emitter calls sit inside the try as well, so an exception thrown downstream
                // during onNext is also turned into a network error here.
                Logger.log(controller.TAG + ":decode", e, true)

                val responseRes = ResponseModel<GetSessions.Response>(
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
            val responseRes = ResponseModel<GetSessions.Response>(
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
