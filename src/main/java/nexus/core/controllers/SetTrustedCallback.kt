/*
 * Turns the OkHttp reply to a SetTrusted call into signals on an RxJava emitter. A decoded result
 * is emitted and completes the stream. A decoded error, a transport failure, a non-success or
 * unreadable reply, or a decode exception ends the stream with an error. Every path yields a
 * ResponseModel that echoes the request's method, id and version, and emits it result first, then
 * error.
 */
package nexus.core.controllers

import io.reactivex.rxjava3.core.ObservableEmitter
import java.io.IOException
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.session.SetTrusted
import nexus.core.util.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Wraps the emitter for one request; OkHttp calls only one of onFailure or onResponse per enqueued
 * call, so the stream is terminated from one path.
 */
class SetTrustedCallback(
    private val controller: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val emitter: ObservableEmitter<SetTrusted.Response>
) : Callback {
    /**
     * Connectivity problems, timeouts and cancellation land here; the exception is only logged,
     * and the subscriber sees requestNetworkError instead.
     */
    override fun onFailure(call: Call, e: IOException) {
        Logger.log("${controller.TAG}:onFailure", e, true)
        val response = ResponseModel<SetTrusted.Response>(
            method = request.method,
            id = request.id,
            version = request.version,
            error = EndpointError.requestNetworkError
        )
        // Result is checked before error: if a model carried both, onComplete would terminate the
        // emitter and the later tryOnError would return false rather than signal.
        response.result?.also {
            emitter.onNext(it)
            emitter.onComplete()
        }
        // tryOnError, unlike onError, does not route the error to the global RxJava handler when
        // the subscriber has already disposed.
        response.error?.also(emitter::tryOnError)
    }

    override fun onResponse(call: Call, response: Response) {
        // A failed body read is rerouted to onFailure so the subscriber still gets a network
        // error, and return keeps the decode path from running.
        val responseBody = try {
            response.body?.string()
        } catch (e: IOException) {
            onFailure(call, e)
            return
        }
        Logger.log(controller.TAG, "responseBody: $responseBody")
        // A non-2xx status or a missing body skips decoding and falls to the network-error branch
        // at the end.
        if (response.isSuccessful && null != responseBody) {
            try {
                val responseModelType =
                    SetTrustedResponseType().type
                val responseAdapter = controller.core.json.adapter<ResponseModel<SetTrusted.Response>>(responseModelType)
                val responseModel = responseAdapter.fromJson(responseBody)
                // A decode that returns no model is reported as a network failure, not as an empty
                // success.
                if (null == responseModel) {
                    val response = ResponseModel<SetTrusted.Response>(
                        method = request.method,
                        id = request.id,
                        version = request.version,
                        error = EndpointError.requestNetworkError
                    )
                    response.result?.also {
                        emitter.onNext(it)
                        emitter.onComplete()
                    }
                    response.error?.also(emitter::tryOnError)
                } else {
                    responseModel.result?.also {
                        emitter.onNext(it)
                        emitter.onComplete()
                    }
                    responseModel.error?.also(emitter::tryOnError)
                }
            } catch (ex: Exception) {
                Logger.log("${controller.TAG}:decode", ex, true)
                val response = ResponseModel<SetTrusted.Response>(
                    method = request.method,
                    id = request.id,
                    version = request.version,
                    error = EndpointError.requestNetworkError
                )
                response.result?.also {
                    emitter.onNext(it)
                    emitter.onComplete()
                }
                response.error?.also(emitter::tryOnError)
            }
        } else {
            val response = ResponseModel<SetTrusted.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestNetworkError
            )
            response.result?.also {
                emitter.onNext(it)
                emitter.onComplete()
            }
            response.error?.also(emitter::tryOnError)
        }
    }
}
