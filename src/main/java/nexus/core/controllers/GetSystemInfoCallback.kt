/*
 * Connects an OkHttp asynchronous call for the system-info endpoint to an RxJava emitter.
 * `onFailure` and `onResponse` each end with a ResponseModel. That model is either decoded from
 * the body with a Moshi adapter from controller.core.json or built locally with
 * requestNetworkError. It is then pushed to the emitter: a result becomes one onNext followed by
 * onComplete, and an error becomes tryOnError. Every locally built error copies the request's
 * method, id and version, so the failure can be matched to its call.
 */
package nexus.core.controllers

import com.squareup.moshi.JsonAdapter
import io.reactivex.rxjava3.core.ObservableEmitter
import java.io.IOException
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.SystemGetInfo
import nexus.core.util.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class GetSystemInfoCallback(
        private val controller: NetworkController,
        private val request: EndpointRequestType<*, *>,
        private val emitter: ObservableEmitter<SystemGetInfo.Response>
) : Callback {

    /**
     * OkHttp calls this when no response arrived at all, such as on a connection or I/O failure.
     * The exception is logged and the subscriber receives requestNetworkError.
     */
    override fun onFailure(call: Call, e: IOException) {
        Logger.log(controller.TAG + ":onFailure", e, true)
        val response = ResponseModel<SystemGetInfo.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestNetworkError)
        response.result?.let {
            emitter.onNext(it)
            emitter.onComplete()
        }
        response.error?.let {
            // tryOnError, unlike onError, does not send the error to the global RxJava error
            // handler when the downstream is already disposed or terminated.
            emitter.tryOnError(it)
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // `string()` consumes the body and can be read only once, so the text is kept here for
        // both the log line and the decode.
        val responseBody = response.body?.string()
        Logger.log(controller.TAG, "responseBody: $responseBody")
        // isSuccessful holds only for status 200 to 299. A 404 or 500 that carries a body still
        // goes to the else branch and is reported as a network error without being decoded.
        if (response.isSuccessful && responseBody != null) {
            try {
                val resType = GetSystemInfoResponseType()
                // The TypeToken subclass only captures the generic type
                // ResponseModel<SystemGetInfo.Response> as a runtime Type, which Moshi needs to
                // choose the adapter.
                val jsonAdapter: JsonAdapter<ResponseModel<SystemGetInfo.Response>> = controller.core.json.adapter(resType.type)
                // An empty decode result is reported as a network error
                val data = (jsonAdapter.fromJson(responseBody) ?: ResponseModel(
                    method = request.method,
                    id = request.id,
                    version = request.version,
                    error = EndpointError.requestNetworkError)
                        )
                // If a decoded model carries both a result and an error, onComplete terminates the
                // emitter first, so the following tryOnError is dropped.
                data.result?.let {
                    emitter.onNext(it)
                    emitter.onComplete()
                }
                data.error?.let {
                    emitter.tryOnError(it)
                }
            } catch (e: Exception) {
                // Malformed or mismatched JSON makes fromJson throw and lands here. The subscriber
                // gets the same requestNetworkError as a transport failure, not a decode error.
                Logger.log(controller.TAG + ":decode", e, true)
                val errorData = ResponseModel<SystemGetInfo.Response>(
                        method = request.method,
                        id = request.id,
                        version = request.version,
                        error = EndpointError.requestNetworkError)
                errorData.result?.let {
                    emitter.onNext(it)
                    emitter.onComplete()
                }
                errorData.error?.let {
                    emitter.tryOnError(it)
                }
            }
        } else {
            val errorData = ResponseModel<SystemGetInfo.Response>(
                    method = request.method,
                    id = request.id,
                    version = request.version,
                    error = EndpointError.requestNetworkError)
            errorData.result?.let {
                emitter.onNext(it)
                emitter.onComplete()
            }
            errorData.error?.let {
                emitter.tryOnError(it)
            }
        }
    }
}
