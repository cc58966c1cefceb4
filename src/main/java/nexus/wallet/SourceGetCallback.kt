/*
 * Turns an OkHttp reply for a source request into a single event on an RxJava emitter. onFailure
 * handles transport errors and onResponse handles replies. Each path ends with a ResponseModel,
 * decoded or built here, whose result goes to onNext and onComplete and whose error is logged and
 * passed to tryOnError. The request's method, id and version label models built here.
 */
package nexus.wallet

import io.reactivex.rxjava3.core.ObservableEmitter

import java.io.IOException

import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import nexus.wallet.methods.source.SourceGet

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class SourceGetCallback (
        private val controller: NetworkController,
        private val request: EndpointRequestType<*, *>,
        private val emitter: ObservableEmitter<SourceGet.Response>
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        Logger.log("${controller.TAG}:onFailure", e, true)
        // A transport IOException skips decoding and yields requestNetworkError for this request's
        // method, id and version.
        ResponseModel<SourceGet.Response>(request.method, request.id, request.version, null,
                EndpointError.requestNetworkError).run {
            result?.let { emitter.onNext(it); emitter.onComplete()}
            error?.let { Logger.log(it); emitter.tryOnError(it)}
        }
    }
    
    override fun onResponse(call: Call, response: Response) {
        // The body is read once in full and logged whatever the status turns out to be.
        val bodyString = response.body?.string()
        Logger.log(controller.TAG, "responseBody: $bodyString")
        
        // Only a 2xx status with a non-null body is decoded; a 500 with a JSON body still reports
        // requestNetworkError.
        if (response.isSuccessful && bodyString != null) {
            try {
                // The TypeToken subclass supplies the generic ResponseModel of SourceGet.Response
                // type to the adapter; the cast is unchecked.
                SourceGetResponseType().type.let { type ->
                    controller.core.json.adapter<Any>(type).fromJson(bodyString) as ResponseModel<SourceGet.Response>?
                }.also { model ->
                    if (model != null) {
                        model.run {
                            // onComplete disposes the emitter, so an error arriving after a result
                            // is dropped; a model with neither set emits nothing.
                            result?.let { emitter.onNext(it); emitter.onComplete() }
                            error?.let { Logger.log(it); emitter.tryOnError(it) }
                        }
                    }else{
                        // A null decode, such as a body of just null, becomes a network error.
                        ResponseModel<SourceGet.Response>(request.method, request.id, request.version, null, EndpointError.requestNetworkError).run {
                            result?.let { emitter.onNext(it); emitter.onComplete() }
                            error?.let { Logger.log(it); emitter.tryOnError(it) }
                        }
                    }
                }
            } catch (ex: Exception) {
                // Malformed JSON or a failed cast is reported as a network error, not a decode
                // error.
                Logger.log("${controller.TAG}:decode", ex, true)
                ResponseModel<SourceGet.Response>(request.method, request.id, request.version, null, EndpointError.requestNetworkError).run {
                    result?.let { emitter.onNext(it); emitter.onComplete() }
                    error?.let { Logger.log(it); emitter.tryOnError(it) }
                }
            }
        } else {
            ResponseModel<SourceGet.Response>(request.method, request.id, request.version, null, EndpointError.requestNetworkError).run {
                result?.let { emitter.onNext(it); emitter.onComplete() }
                error?.let { Logger.log(it); emitter.tryOnError(it) }
            }
        }
    }
}
