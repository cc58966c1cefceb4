/*
 * Decodes a raw response string for an intent-transfer reject call and reports it on an RxJava
 * emitter. Null input, a JSON null literal and any exception raised while decoding all resolve to
 * a model carrying EndpointError.requestDecodeError. As in the other handlers, a present result is
 * emitted and completes the stream, and a present error is logged and passed to tryOnError.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken
import com.squareup.moshi.JsonAdapter

import io.reactivex.rxjava3.core.ObservableEmitter

import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger
import nexus.wallet.methods.intent.transfer.IntentTransferReject

class RejectResponseHandler(private val request: EndpointRequestType<*, *>,
                             private val controller: NetworkController,
                             private val emitter: ObservableEmitter<IntentTransferReject.Response>):
    (String?) -> Unit {

    override fun invoke(responseData: String?) {
        try {
            // Built up front so that a null string and a null decode result share one fallback.
            val responseModelDefault = ResponseModel<IntentTransferReject.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestDecodeError
            )

            val responseModel =
                if (responseData != null) {
                    val type = object : TypeToken<ResponseModel<IntentTransferReject.Response>>() {}.type
                    val jsonAdapter = controller.core.json.adapter<Any>(type) as JsonAdapter<ResponseModel<IntentTransferReject.Response>>
                    jsonAdapter.fromJson(responseData) ?: responseModelDefault
                }else responseModelDefault

            responseModel.result?.apply {
                emitter.onNext(this)
                emitter.onComplete()
            }

            // Errors decoded from the server's payload are forwarded unchanged.
            responseModel.error?.apply {
                Logger.log(this)
                emitter.tryOnError(this)
            }
        }catch (ex: Exception) {
            // The message falls back to toString() when the exception has none; the last argument
            // is false only when this request is itself the PostEndpointErrors method.
            Logger.log(controller.TAG, ex.message?:ex.toString(), request.method, request.method != PostEndpointErrors.method)

            // Rebuilt here because the first default is scoped to the try block.
            val responseModel = ResponseModel<IntentTransferReject.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestDecodeError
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
