/*
 * Turns the OkHttp outcome of an intent-transfer request call into one signal on an RxJava
 * emitter. A transport failure, an unsuccessful status, a null body or a body that fails to decode
 * each becomes a ResponseModel carrying EndpointError.requestNetworkError, while a decoded body is
 * passed on as it came. Every path ends in the same two checks: a present result is emitted and
 * the stream completed, and a present error is logged and handed to tryOnError.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken
import com.squareup.moshi.JsonAdapter

import io.reactivex.rxjava3.core.ObservableEmitter

import java.io.IOException

import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import nexus.wallet.methods.intent.transfer.IntentTransferRequest

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class RequestCallback(private val controller: NetworkController,
                      private val request: EndpointRequestType<*, *>,
                      private val emitter: ObservableEmitter<IntentTransferRequest.Response>):
    Callback {

    override fun onFailure(call: Call, e: IOException) {
        Logger.log("${controller.TAG}:onFailure", e, true)
        val response = ResponseModel<IntentTransferRequest.Response>(
            method = request.method,
            id = request.id,
            version = request.version,
            error = EndpointError.requestNetworkError
        )

        response.result?.apply {
            emitter.onNext(this)
            emitter.onComplete()
        }

        // tryOnError is used rather than onError, so an emitter that is already disposed or
        // terminated drops the error instead of sending it to RxJava's global error handler.
        response.error?.apply {
            Logger.log(this)
            emitter.tryOnError(this)
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // string() reads the whole body into memory and closes it, so this must be the only read;
        // the text is logged before any status check.
        val responseBody = response.body?.string()
        Logger.log(controller.TAG, "responseBody: $responseBody")

        // isSuccessful covers HTTP codes 200 to 299; any other status, or a null body, skips
        // decoding.
        if (response.isSuccessful && responseBody != null) {
            try {
                val type = object : TypeToken<ResponseModel<IntentTransferRequest.Response>>() {}.type
                val jsonAdapter = controller.core.json.adapter<Any>(type) as JsonAdapter<ResponseModel<IntentTransferRequest.Response>>

                // fromJson returns null when the body is the JSON literal null, and that case gets
                // the same network-error model.
                val responseModel = jsonAdapter.fromJson(responseBody) ?: ResponseModel(
                    method = request.method,
                    id = request.id,
                    version = request.version,
                    error = EndpointError.requestNetworkError
                )

                // If a decoded model holds both a result and an error, onComplete runs first and
                // the later tryOnError has no effect because the emitter is already terminated.
                responseModel.result?.apply {
                    emitter.onNext(this)
                    emitter.onComplete()
                }

                responseModel.error?.apply {
                    Logger.log(this)
                    emitter.tryOnError(this)
                }
            }catch (ex: Exception) {
                // Any exception from the adapter lookup or parsing, such as malformed JSON, is
                // reported as a network error rather than a decode error.
                Logger.log("${controller.TAG}:decode", ex, true)
                val responseModel = ResponseModel<IntentTransferRequest.Response>(
                    method = request.method,
                    id = request.id,
                    version = request.version,
                    error = EndpointError.requestNetworkError
                )

                responseModel.result?.apply {
                    emitter.onNext(this)
                    emitter.onComplete()
                }

                responseModel.error?.apply {
                    Logger.log(this)
                    emitter.tryOnError(this)
                }
            }
        }else {
            @Suppress("UNCHECKED_CAST")
            val responseModel = ResponseModel<IntentTransferRequest.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestNetworkError
            )

            responseModel.result?.apply {
                emitter.onNext(this)
                emitter.onComplete()
            }

            responseModel.error?.apply {
                Logger.log(this)
                emitter.tryOnError(this)
            }
        }
    }
}
