/*
 * Handles the HTTP outcome of an AuthValidCode request and settles its RxJava emitter. A transport
 * failure, a non-successful status, a missing body, a body that decodes to null and a decode
 * exception all become the request-network error; only a decoded response forwards its own result
 * or error.
 */
package nexus.core.controllers

import io.reactivex.rxjava3.core.ObservableEmitter
import java.io.IOException
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.auth.AuthValidCode
import nexus.core.util.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class ValidCodeResponseCallback(
    private val controller: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val emitter: ObservableEmitter<AuthValidCode.Response>
) : Callback {
    /**
     * OkHttp calls this when the call fails or is cancelled, so there is no body and the network
     * error is emitted directly.
     */
    override fun onFailure(call: Call, e: IOException) {
        Logger.log("${controller.tag}:onFailure", e, true)
        ResponseModel<AuthValidCode.Response>(
            id = request.id,
            method = request.method,
            version = request.version,
            error = EndpointError.requestNetworkError
        ).let { response ->
            response.result?.let {
                emitter.onNext(it)
                emitter.onComplete()
            }
            response.error?.let { emitter.tryOnError(it) }
        }
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        // The body can be read only once, so it is read up front and the same text serves both the
        // log line and decoding.
        val responseBody = response.body?.string()

        // Logs the full body, or null when none came back.
        Logger.log(controller.tag, "responseBody: ${responseBody}")
        // isSuccessful is true only for status codes 200 to 299, so any other status is treated
        // like a network failure even if a body came back.
        if (response.isSuccessful && responseBody != null) {
            // Inside the let below, response names the decoded model and shadows the OkHttp
            // response parameter.
            try {
                // A body that decodes to null is reported as a network error
                (controller.core.json.adapter<ResponseModel<AuthValidCode.Response>>(ValidCodeResponseTypeToken().type)
                    .fromJson(responseBody) ?: ResponseModel<AuthValidCode.Response>(
                    id = request.id,
                    method = request.method,
                    version = request.version,
                    error = EndpointError.requestNetworkError
                )).let { response ->
                    response.result?.let {
                        emitter.onNext(it)
                        emitter.onComplete()
                    }
                    response.error?.let { emitter.tryOnError(it) }
                }
            } catch (ex: Exception) {
                // Decode exceptions here are reported as the network error, not the decode error
                // that ValidCodeDecodeLambda uses.
                Logger.log("${controller.tag}:decode", ex, true)
                ResponseModel<AuthValidCode.Response>(
                    id = request.id,
                    method = request.method,
                    version = request.version,
                    error = EndpointError.requestNetworkError
                ).let { response ->
                    response.result?.let {
                        emitter.onNext(it)
                        emitter.onComplete()
                    }
                    response.error?.let { emitter.tryOnError(it) }
                }
            }
        } else {
            ResponseModel<AuthValidCode.Response>(
                id = request.id,
                method = request.method,
                version = request.version,
                error = EndpointError.requestNetworkError
            ).let { response ->
                response.result?.let {
                    emitter.onNext(it)
                    emitter.onComplete()
                }
                response.error?.let { emitter.tryOnError(it) }
            }
        }
    }
}
