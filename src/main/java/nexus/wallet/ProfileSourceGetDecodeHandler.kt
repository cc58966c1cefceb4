/*
 * Decodes a raw profile source response string, passed in as the function argument, and emits the
 * outcome on an RxJava emitter. Missing data, a null decode and any thrown exception all end as
 * requestDecodeError. A decoded model sends its result to onNext and then onComplete, and its
 * error to tryOnError.
 */
package nexus.wallet

import io.reactivex.rxjava3.core.ObservableEmitter

import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger
import nexus.wallet.methods.profile.ProfileSourceGet

class ProfileSourceGetDecodeHandler (
        private val request: EndpointRequestType<*, *>,
        private val controller: NetworkController,
        private val emitter: ObservableEmitter<ProfileSourceGet.Response>
): (String?) -> Unit {
    
    override fun invoke(responseData: String?) {
        try {
            // Falls back to the decode error when there is no data or it decodes to null
            ResponseModel<ProfileSourceGet.Response>(request.method, request.id, request.version, null, EndpointError.requestDecodeError).let { decodeError ->
                responseData?.let { data ->
                    ProfileSourceGetDecodeResponseType().type.let { type ->
                        controller.core.json.adapter<Any>(type).fromJson(data) as ResponseModel<ProfileSourceGet.Response>?
                    }.let { model ->
                        model ?: decodeError
                    }
                } ?: decodeError
            }.run {
                // After onComplete the emitter is disposed, so a model holding both a result and
                // an error delivers only the result.
                result?.let { emitter.onNext(it); emitter.onComplete() }
                error?.let { Logger.log(it); emitter.tryOnError(it) }
            }
        } catch (ex: Exception) {
            // The last argument is false only when the failing request is
            // PostEndpointErrors.method itself, and true for every other method.
            Logger.log(controller.TAG, ex.message ?: "$ex", request.method, request.method != PostEndpointErrors.method)
            // Unlike the HTTP callback, a decode exception here is reported as requestDecodeError.
            ResponseModel<ProfileSourceGet.Response>(request.method, request.id, request.version, null, EndpointError.requestDecodeError).run {
                result?.let { emitter.onNext(it); emitter.onComplete() }
                error?.let { Logger.log(it); emitter.tryOnError(it) }
            }
        }
    }
}
