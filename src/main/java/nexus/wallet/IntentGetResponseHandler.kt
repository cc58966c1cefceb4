/*
 * Turns the raw JSON body of an intent-get request into one outcome on an Rx emitter: a result
 * followed by completion, or an error. The string is parsed with the core JSON adapter, using the
 * generic type from IntentGetResponseToken. A null body, a null parse or any thrown exception
 * becomes a ResponseModel whose result is null and whose error is requestDecodeError. Errors are
 * logged and passed through tryOnError, so an emitter that is already disposed does not raise them
 * again.
 */
package nexus.wallet

import io.reactivex.rxjava3.core.ObservableEmitter
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger
import nexus.wallet.methods.intent.IntentGet

internal class IntentGetResponseHandler(private val request: EndpointRequestType<*, *>, private val controller: NetworkController, private val emitter: ObservableEmitter<IntentGet.Response>) : (String?) ->
    Unit {
    override fun invoke(responseData : String?) {
        try {
            // Falls back to a decode error when there is no data or it cannot be parsed
            var response: ResponseModel<IntentGet.Response> = ResponseModel(request.method, request.id, request.version, null, EndpointError.requestDecodeError)

            if (responseData != null) {
                // The token supplies the full generic type of the response model. A null from
                // fromJson is replaced by the same decode-error model used as the default.
                response = controller.core.json.adapter<ResponseModel<IntentGet.Response>>(IntentGetResponseToken().type).fromJson(responseData)
                    ?: ResponseModel(request.method, request.id, request.version, null, EndpointError.requestDecodeError)

                // A result goes out as onNext followed by onComplete, which ends the stream for
                // the subscriber.
                response.result?.let {
                    emitter.onNext(it)
                    emitter.onComplete()
                }
                response.error?.let {
                    Logger.log(it)
                    emitter.tryOnError(it)
                }
            } else {
                // Here response is still the default model, so its result is null and only the
                // decode error below reaches the emitter.
                response.result?.let {
                    emitter.onNext(it)
                    emitter.onComplete()
                }
                response.error?.let {
                    Logger.log(it)
                    emitter.tryOnError(it)
                }
            }
        } catch (e: Exception) {
            // The final flag is false only when the failing request is itself the
            // PostEndpointErrors method.
            Logger.log(controller.TAG, e.message ?: e.toString(), request.method, request.method != PostEndpointErrors.method)
            val response: ResponseModel<IntentGet.Response> = ResponseModel(request.method, request.id, request.version, null, EndpointError.requestDecodeError)
            response.result?.let {
                emitter.onNext(it)
                emitter.onComplete()
            }
            response.error?.let {
                Logger.log(it)
                emitter.tryOnError(it)
            }
        }
    }
}
