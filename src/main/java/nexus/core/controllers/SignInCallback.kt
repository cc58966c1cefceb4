/*
 * Turns the outcome of one OkHttp call into events on an RxJava emitter of SignIn.Response. A
 * transport failure, a non-2xx status, a missing body, a null decode result or a decode exception
 * each build a ResponseModel with a null result and EndpointError.requestNetworkError, so only its
 * error is emitted. A decoded model emits its result as onNext then onComplete, and then offers
 * its error through tryOnError. The controller supplies the log tag and, through
 * controller.core.json, the adapter that decodes the body.
 */
package nexus.core.controllers

import io.reactivex.rxjava3.core.ObservableEmitter

import java.io.IOException

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.auth.SignIn
import nexus.core.util.Logger

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class SignInCallback(
    private val controller: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val emitter: ObservableEmitter<SignIn.Response>
):
    Callback {
    /**
     * OkHttp calls this when the request did not get a response at all, such as a lost connection.
     * The exception is logged, and a locally built model carrying requestNetworkError is sent to
     * the emitter.
     */
    override fun onFailure(call: Call, e: IOException) {
        Logger.log("${controller.TAG}:onFailure",e,true)
        val response = ResponseModel<SignIn.Response>(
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
        // tryOnError does not pass the error on to the global RxJava handler if the emitter is
        // already disposed or terminated, so a second report after a timeout is dropped.
        response.error?.let{
            emitter.tryOnError(it)
        }
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        // string() reads the whole body into memory and closes it, so the body can be read only
        // once. That read can throw IOException, which is why the method declares it.
        val responseBody = response.body?.string()
        Logger.log(controller.TAG,"responseBody: $responseBody")
        // isSuccessful holds only for status codes 200 to 299, so a 401 or a 500 reaches the else
        // branch as requestNetworkError, whatever its body holds.
        if (response.isSuccessful && responseBody != null) {
            var result: SignIn.Response? = null
            try {
                // The TypeToken subclass keeps the generic arguments of
                // ResponseModel<SignIn.Response> at runtime, so the adapter can decode the nested
                // result type.
                val type = SignInCallbackResponseType().type
                val jsonAdapter = controller.core.json.adapter<ResponseModel<SignIn.Response>>(type)
                val responseModel = jsonAdapter.fromJson(responseBody)
                responseModel?.let{ model ->
                    model.result.let{
                        result = it
                    }
                    result?.let{
                        emitter.onNext(it)
                        emitter.onComplete()
                    }
                    // If a model holds both a result and an error, the emitter has already
                    // completed by this point and the error is dropped.
                    model.error?.let{
                        emitter.tryOnError(it)
                    }
                } ?: kotlin.run {
                    val model = ResponseModel<SignIn.Response>(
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
                val model = ResponseModel<SignIn.Response>(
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
            val model = ResponseModel<SignIn.Response>(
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
