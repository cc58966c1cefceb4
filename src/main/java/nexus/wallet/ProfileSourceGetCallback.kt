/*
 * Turns an OkHttp reply for a profile source request into a single event on an RxJava emitter.
 * OkHttp calls onFailure for transport errors and onResponse otherwise. Every path ends with a
 * ResponseModel, either decoded or built here, that is routed the same way: a result goes to
 * onNext and then onComplete, and an error is logged and passed to tryOnError. The request
 * supplies the method, id and version used in models built here.
 */
package nexus.wallet

import io.reactivex.rxjava3.core.ObservableEmitter

import java.io.IOException

import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import nexus.wallet.methods.profile.ProfileSourceGet

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class ProfileSourceGetCallback (
        private val controller: NetworkController,
        private val request: EndpointRequestType<*, *>,
        private val emitter: ObservableEmitter<ProfileSourceGet.Response>
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        Logger.log("${controller.TAG}:onFailure", e, true)
        // An IOException never reaches decoding, so the caller receives requestNetworkError tagged
        // with this request's method, id and version.
        ResponseModel<ProfileSourceGet.Response>(request.method, request.id, request.version, null,
                EndpointError.requestNetworkError).run {
            result?.let { emitter.onNext(it); emitter.onComplete()}
            error?.let { Logger.log(it); emitter.tryOnError(it)}
        }
    }
    
    override fun onResponse(call: Call, response: Response) {
        // string() reads the whole body once, and it is logged before the status check, so failed
        // replies are logged too.
        val bodyString = response.body?.string()
        Logger.log(controller.TAG, "responseBody: $bodyString")
        
        // Only a 2xx status with a body is decoded, so a 404 that carries a JSON error body still
        // yields requestNetworkError.
        if (response.isSuccessful && bodyString != null) {
            try {
                // The TypeToken subclass keeps the full generic type at runtime, so the adapter
                // targets ResponseModel of ProfileSourceGet.Response; the cast itself is
                // unchecked.
                ProfileSourceGetResponseType().type.let { type ->
                    controller.core.json.adapter<Any>(type).fromJson(bodyString) as ResponseModel<ProfileSourceGet.Response>?
                }.also { model ->
                    if (model != null) {
                        model.run {
                            // onComplete disposes the emitter, so a model carrying both result and
                            // error emits only the result; with neither set, nothing is emitted.
                            result?.let { emitter.onNext(it); emitter.onComplete() }
                            error?.let { Logger.log(it); emitter.tryOnError(it) }
                        }
                    }else{
                        // A body that decodes to null, such as the JSON literal null, is reported
                        // as a network error.
                        ResponseModel<ProfileSourceGet.Response>(request.method, request.id, request.version, null, EndpointError.requestNetworkError).run {
                            result?.let { emitter.onNext(it); emitter.onComplete() }
                            error?.let { Logger.log(it); emitter.tryOnError(it) }
                        }
                    }
                }
            } catch (ex: Exception) {
                // Malformed JSON or a failed cast ends here as a network error, not a decode
                // error.
                Logger.log("${controller.TAG}:decode", ex, true)
                ResponseModel<ProfileSourceGet.Response>(request.method, request.id, request.version, null, EndpointError.requestNetworkError).run {
                    result?.let { emitter.onNext(it); emitter.onComplete() }
                    error?.let { Logger.log(it); emitter.tryOnError(it) }
                }
            }
        } else {
            ResponseModel<ProfileSourceGet.Response>(request.method, request.id, request.version, null, EndpointError.requestNetworkError).run {
                result?.let { emitter.onNext(it); emitter.onComplete() }
                error?.let { Logger.log(it); emitter.tryOnError(it) }
            }
        }
    }
}
