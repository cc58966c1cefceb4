/*
 * Turns the OkHttp outcome of a DocumentGetCountries call into one terminal signal on an RxJava
 * emitter. onFailure handles transport errors. onResponse reads the body, decodes it with
 * DocumentCountriesResponseType and forwards the model's result or error. An unreadable body, a
 * non-2xx status, a null decode and a decode exception each end with a ResponseModel holding
 * EndpointError.requestNetworkError, which is passed to tryOnError. tryOnError does nothing once
 * the emitter is disposed or terminated.
 */
package nexus.passport

import io.reactivex.rxjava3.core.ObservableEmitter

import java.io.IOException

import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import nexus.passport.methods.DocumentGetCountries

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class DocumentCountriesCallback(private val controller: NetworkController, private val request: EndpointRequestType<*, *>, private val emitter: ObservableEmitter<DocumentGetCountries.Response>) :
    Callback {
    override fun onFailure(call: Call, error: IOException) {
        Logger.log(controller.TAG + ":onFailure", error, true)
        // Built from the request's method, id and version plus a network error. Its result is
        // emitted only if the model supplies one.
        val response = ResponseModel<DocumentGetCountries.Response>(request.method, request.id, request.version, error = EndpointError.requestNetworkError)
        response.result?.let {
            emitter.onNext(it)
            emitter.onComplete()
        }
        response.error?.let {
            emitter.tryOnError(it)
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // Reading the body can throw IOException. That case is handled exactly like a transport
        // failure, and onResponse returns there.
        val responseBody = try {
            response.body?.string()
        } catch (error: IOException) {
            onFailure(call, error)
            return
        }
        Logger.log(controller.TAG, "responseBody: $responseBody")
        // isSuccessful means a 2xx status. Any other status, or a missing body, ends in a network
        // error without decoding.
        if (response.isSuccessful && responseBody != null) {
            try {
                val responseModel = controller.core.json.adapter<ResponseModel<DocumentGetCountries.Response>>(DocumentCountriesResponseType().type).fromJson(responseBody)
                responseModel?.let { model ->
                    model.result?.let {
                        emitter.onNext(it)
                        emitter.onComplete()
                    }
                    model.error?.let {
                        emitter.tryOnError(it)
                    }
                } ?: run {
                    val errorResponse = ResponseModel<DocumentGetCountries.Response>(request.method, request.id, request.version, error = EndpointError.requestNetworkError)
                    errorResponse.result?.let {
                        emitter.onNext(it)
                        emitter.onComplete()
                    }
                    errorResponse.error?.let {
                        emitter.tryOnError(it)
                    }
                }
            } catch (error: Exception) {
                // Exceptions thrown while decoding or emitting are logged and also reported as
                // requestNetworkError.
                Logger.log(controller.TAG + ":decode", error, true)
                val decodeFailureResponse = ResponseModel<DocumentGetCountries.Response>(request.method, request.id, request.version, error = EndpointError.requestNetworkError)
                decodeFailureResponse.result?.let {
                    emitter.onNext(it)
                    emitter.onComplete()
                }
                decodeFailureResponse.error?.let {
                    emitter.tryOnError(it)
                }
            }
        } else {
            val errorResponse = ResponseModel<DocumentGetCountries.Response>(request.method, request.id, request.version, error = EndpointError.requestNetworkError)
            errorResponse.result?.let {
                emitter.onNext(it)
                emitter.onComplete()
            }
            errorResponse.error?.let {
                emitter.tryOnError(it)
            }
        }
    }
}
