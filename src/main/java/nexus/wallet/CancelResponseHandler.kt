/*
 * Parses the raw reply to a cancel-transfer request and forwards the outcome to an RxJava emitter.
 * A parsed result goes to onNext followed by onComplete, and a parsed error is logged and sent
 * through tryOnError. A missing string, a null parse or an exception yields a requestDecodeError
 * model for the request's method, id and version.
 */
package nexus.wallet

import io.reactivex.rxjava3.core.ObservableEmitter
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger
import nexus.wallet.methods.intent.transfer.IntentTransferCancel

/**
 * Handles responses from the Wallet Cancel Transaction Request.
 *
 * IMPLEMENTS: (String?) -> Unit
 */
class CancelResponseHandler (private val request: EndpointRequestType<*, *>, private val controller: NetworkController, private val emitter: ObservableEmitter<IntentTransferCancel.Response>): (String?) -> Unit {

    override fun invoke(responseData: String?) {
        try {
            // The default stays in place when responseData is null or fromJson returns null,
            // through the elvis operator on the next statement.
            var response: ResponseModel<IntentTransferCancel.Response> = ResponseModel(request.method, request.id, request.version, null, EndpointError.requestDecodeError)
            if(responseData != null) {
                // The token subclass carries the full generic type, which a class literal would
                // lose to erasure.
                val type = CancelResponseTypeToken().type
                response = controller.core.json.adapter<ResponseModel<IntentTransferCancel.Response>>(type)
                    .fromJson(responseData) ?: response
            }
            var result: IntentTransferCancel.Response? = response.result
            if(result != null) {
                emitter.onNext(result)
                emitter.onComplete()
            }
            // Independent of the result branch. When both are present, tryOnError on the
            // already-completed emitter is a no-op rather than a crash.
            var error: EndpointError? = response.error
            if(error != null) {
                Logger.log(error)
                emitter.tryOnError(error)
            }
        }
        catch (ex: Exception) {
            // The trailing boolean is false only for the PostEndpointErrors method itself.
            Logger.log(controller.TAG, ex.message ?: ex.toString(), request.method, request.method != PostEndpointErrors.method)
            // Any exception, including one from the adapter or emitter calls, is mapped to the
            // same requestDecodeError fallback.
            var response: ResponseModel<IntentTransferCancel.Response> = ResponseModel(request.method, request.id, request.version, null, EndpointError.requestDecodeError)
            var result: IntentTransferCancel.Response? = response.result
            if(result != null) {
                emitter.onNext(result)
                emitter.onComplete()
            }
            var error: EndpointError? = response.error
            if(error != null) {
                Logger.log(error)
                emitter.tryOnError(error)
            }
        }
    }
}
