/*
 * Settles an RxJava emitter from the OkHttp reply to a SetLocation request. Every outcome becomes
 * a ResponseModel<SetLocation.Response>. A transport failure, a non-2xx status, a missing body and
 * a decoding exception each yield a model carrying requestNetworkError with the request's method,
 * id and version. A decoded body can instead carry the server's own result or error. A result is
 * emitted with onNext followed by onComplete. An error is logged and passed to onError, so the
 * subscriber sees either a value or a failure.
 */
package nexus.core.controllers

import io.reactivex.rxjava3.core.ObservableEmitter

import java.io.IOException

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.session.SetLocation
import nexus.core.util.Logger

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class SetLocationCallback(
    private val controller: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val emitter: ObservableEmitter<SetLocation.Response>,
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        // OkHttp calls onFailure for transport problems such as a refused connection or a
        // cancelled call, before any status exists.
        Logger.log("${controller.TAG}:onFailure", e, true)
        ResponseModel<SetLocation.Response>(
            method = request.method,
            id = request.id,
            version = request.version,
            error = EndpointError.requestNetworkError
        ).run {
            result?.let {
                emitter.onNext(it)
                emitter.onComplete()
            }
            error?.let {
                Logger.log(it)
                emitter.onError(it)
            }
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // response.body.string() consumes the stream, so the body is read once here and reused for
        // both logging and decoding.
        val responseBody = response.body?.string()
        Logger.log(controller.TAG, "responseBody: $responseBody")
        // A 500 with a JSON body still goes to the else branch, so any error text the server sent
        // is not decoded.
        if (response.isSuccessful && responseBody != null) {
            try {
                // If the body is the JSON literal null, fromJson yields null and the network-error
                // model takes its place.
                val decoded = controller.core.json.adapter<ResponseModel<SetLocation.Response>?>(
                    SetLocationCallbackResponseType().type
                ).fromJson(responseBody)
                    ?: ResponseModel<SetLocation.Response>(
                        method = request.method,
                        id = request.id,
                        version = request.version,
                        error = EndpointError.requestNetworkError
                    )
                decoded.run {
                    result?.let {
                        emitter.onNext(it)
                        emitter.onComplete()
                    }
                    error?.let {
                        Logger.log(it)
                        emitter.onError(it)
                    }
                }
            } catch (e: Exception) {
                Logger.log("${controller.TAG}:decode", e, true)
                ResponseModel<SetLocation.Response>(
                    method = request.method,
                    id = request.id,
                    version = request.version,
                    error = EndpointError.requestNetworkError
                ).run {
                    result?.let {
                        emitter.onNext(it)
                        emitter.onComplete()
                    }
                    error?.let {
                        Logger.log(it)
                        emitter.onError(it)
                    }
                }
            }
        } else {
            ResponseModel<SetLocation.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestNetworkError
            ).run {
                result?.let {
                    emitter.onNext(it)
                    emitter.onComplete()
                }
                error?.let {
                    Logger.log(it)
                    emitter.onError(it)
                }
            }
        }
    }
}
