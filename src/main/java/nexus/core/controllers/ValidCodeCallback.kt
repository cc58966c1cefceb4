/*
 * Maps the result of one OkHttp call onto an RxJava emitter of ValidCode.Response. A decoded
 * ResponseModel emits its result as onNext then onComplete, and then offers its error through
 * tryOnError. A call failure, a status outside 2xx, a null body, a null decode result or a decode
 * exception all produce a model with a null result and EndpointError.requestNetworkError. Logging
 * uses controller.TAG, and decoding uses the adapter from controller.core.json.
 */
package nexus.core.controllers

import io.reactivex.rxjava3.core.ObservableEmitter

import java.io.IOException

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.auth.ValidCode
import nexus.core.util.Logger

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class ValidCodeCallback(
    private val controller: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val emitter: ObservableEmitter<ValidCode.Response>
):
    Callback {
    /**
     * OkHttp invokes this when no response came back, such as after a timeout or a lost
     * connection. The exception is logged, and a locally built requestNetworkError model is
     * emitted.
     */
    override fun onFailure(call: Call, e: IOException) {
        Logger.log("${controller.TAG}:onFailure",e,true)
        val response = ResponseModel<ValidCode.Response>(
            request.method,
            request.id,
            request.version,
            null,
            EndpointError.requestNetworkError
        )
        response.result?.let{
            emitter.onNext(it)
            emitter.onComplete()
        }
        // If the emitter has already terminated or been disposed, tryOnError does not route the
        // error to the global RxJava handler.
        response.error?.let{
            emitter.tryOnError(it)
        }
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        // Reading with string() consumes and closes the body, so it cannot be read a second time.
        // The IOException that string() can throw is what the annotation declares.
        val responseBody = response.body?.string()
        Logger.log(controller.TAG,"responseBody: $responseBody")
        // Only status codes 200 to 299 count as successful. A 404, for example, goes to the else
        // branch and becomes requestNetworkError even if it has a JSON body.
        if (response.isSuccessful && responseBody != null) {
            var result: ValidCode.Response? = null
            try {
                // A TypeToken subclass keeps the generic arguments of
                // ResponseModel<ValidCode.Response>, so the adapter can build the nested result.
                val type = ValidCodeCallbackResponseType().type
                val jsonAdapter = controller.core.json.adapter<ResponseModel<ValidCode.Response>>(type)
                val responseModel = jsonAdapter.fromJson(responseBody)
                responseModel?.let{ model ->
                    model.result.let{
                        result = it
                    }
                    result?.let{
                        emitter.onNext(it)
                        emitter.onComplete()
                    }
                    // When a model has both a result and an error, the emitter has already
                    // completed here, so this error is dropped.
                    model.error?.let{
                        emitter.tryOnError(it)
                    }
                } ?: kotlin.run {
                    val model = ResponseModel<ValidCode.Response>(
                        request.method,
                        request.id,
                        request.version,
                        null,
                        EndpointError.requestNetworkError
                    )
                    model.result?.let{
                        emitter.onNext(it)
                        emitter.onComplete()
                    }
                    model.error?.let{
                        emitter.tryOnError(it)
                    }
                }
            } catch (ex: Exception){
                Logger.log("${controller.TAG}:decode",ex,true)
                val model = ResponseModel<ValidCode.Response>(
                    request.method,
                    request.id,
                    request.version,
                    null,
                    EndpointError.requestNetworkError
                )
                model.result?.let{
                    emitter.onNext(it)
                    emitter.onComplete()
                }
                model.error?.let{
                    emitter.tryOnError(it)
                }
            }
        } else {
            val model = ResponseModel<ValidCode.Response>(
                request.method,
                request.id,
                request.version,
                null,
                EndpointError.requestNetworkError
            )
            model.result?.let{
                emitter.onNext(it)
                emitter.onComplete()
            }
            model.error?.let{
                emitter.tryOnError(it)
            }
        }
    }
}
