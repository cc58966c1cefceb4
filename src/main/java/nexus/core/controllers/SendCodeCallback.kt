/*
 * Maps the result of an OkHttp call for a SendCode request onto a single RxJava emitter signal. A
 * transport failure, a body read error, a non-2xx status, a null decode and a thrown decode
 * exception all become a ResponseModel with EndpointError.requestNetworkError and the request's
 * method, id and version. A decoded model is forwarded unchanged. The emit step is shared: a
 * present result is sent and the stream completed, then a present error goes through tryOnError.
 */
package nexus.core.controllers

import com.squareup.moshi.JsonAdapter
import io.reactivex.rxjava3.core.ObservableEmitter
import java.io.IOException
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.auth.SendCode
import nexus.core.util.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class SendCodeCallback (
    private val networkController: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val emitter: ObservableEmitter<SendCode.Response>
) : Callback {

    /**
     * This method is also the target when onResponse fails to read the body, so both failures
     * produce the same log entry and error.
     */
    override fun onFailure(call: Call, e: IOException) {
        Logger.log("${networkController.TAG}:onFailure", e, true)
        ResponseModel<SendCode.Response>(
            method = request.method,
            id = request.id,
            version = request.version,
            error = EndpointError.requestNetworkError
        ).also { response ->
            response.result?.let {
                emitter.onNext(it)
                emitter.onComplete()
            }
            // After onComplete has run, tryOnError returns false, so only the first terminal
            // signal counts.
            response.error?.let {
                emitter.tryOnError(it)
            }
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // Reading the body can throw IOException; control then passes to onFailure and this method
        // returns.
        val bodyString = try { response.body?.string() } catch (e: IOException) { onFailure(call, e); return }
        Logger.log(networkController.TAG, "responseBody: $bodyString")
        // A 4xx or 5xx status short-circuits here, so its body is logged but never decoded.
        if (!response.isSuccessful || bodyString == null) {
            ResponseModel<SendCode.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestNetworkError
            ).also { responseModel ->
                responseModel.result?.let {
                    emitter.onNext(it)
                    emitter.onComplete()
                }
                responseModel.error?.let {
                    emitter.tryOnError(it)
                }
            }
            return
        }
        try {
            // The anonymous TypeToken keeps the parameterized type
            // ResponseModel<SendCode.Response>, which the Moshi adapter needs for the nested
            // result.
            val type = SendCodeResponseTypeToken().type
            val jsonAdapter: JsonAdapter<Any> = networkController.core.json.adapter(type)
            // An empty decode result is reported as a network error
            ((jsonAdapter.fromJson(bodyString) as ResponseModel<SendCode.Response>?)
                ?: ResponseModel<SendCode.Response>(
                    method = request.method,
                    id = request.id,
                    version = request.version,
                    error = EndpointError.requestNetworkError
                )).also { responseModel ->
                responseModel.result?.let {
                    emitter.onNext(it)
                    emitter.onComplete()
                }
                responseModel.error?.let {
                    emitter.tryOnError(it)
                }
            }
        } catch (ex: Exception) {
            // An adapter, parse or cast exception is reported as requestNetworkError, not a decode
            // error.
            Logger.log("${networkController.TAG}:decode", ex, true)
            ResponseModel<SendCode.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestNetworkError
            ).also { responseModel ->
                responseModel.result?.let {
                    emitter.onNext(it)
                    emitter.onComplete()
                }
                responseModel.error?.let {
                    emitter.tryOnError(it)
                }
            }
        }
    }

}
