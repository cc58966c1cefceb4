/*
 * Decodes a raw top-up reply string into one outcome on the emitter: the result and then
 * completion, or an error through tryOnError. A null string, a null decode and any exception all
 * end in requestDecodeError. The error-handling path also logs the failure.
 */
package nexus.wallet

import io.reactivex.rxjava3.core.ObservableEmitter
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger
import nexus.wallet.methods.intent.profile.IntentProfileSourceTopup

class IntentProfileSourceTopupResponseHandler(
    val request: EndpointRequestType<*, *>,
    val networkController: NetworkController,
    val emitter: ObservableEmitter<IntentProfileSourceTopup.Response>
) : ((String?) -> Unit){
    override fun invoke(responseData: String?) {
        try {
            val responseModel: ResponseModel<IntentProfileSourceTopup.Response> =
                ResponseModel(request.method, request.id, request.version,
                    error = EndpointError.requestDecodeError ,result = null)
            // Missing or undecodable data falls back to the decode error model
            (responseData?.let {
                // responseModel is only the receiver here; the block's value is the newly decoded
                // model, and a null from fromJson falls back to responseModel through the elvis.
                responseModel.run {
                        // IntentProfileSourceTopupResponseTokenAlt yields the same type as the
                        // token that IntentProfileSourceTopupCallback uses.
                        networkController.core.json.adapter<ResponseModel<IntentProfileSourceTopup.Response>?>(
                            IntentProfileSourceTopupResponseTokenAlt().type
                        ).fromJson(it)
                }
            } ?: responseModel).apply {
                // When a model has both fields, the result completes the emitter first, so the
                // later tryOnError is ignored.
                result?.let {
                    emitter.onNext(it)
                    emitter.onComplete()
                }

                error?.let {
                    Logger.log(it)
                    emitter.tryOnError(it)
                }
            }
        }catch (ex:Exception){
            // The last argument is false only when the failing request is PostEndpointErrors
            // itself.
            Logger.log(networkController.TAG, ex.message ?: ex.toString(),request.method, request.method != PostEndpointErrors.method)
            ResponseModel<IntentProfileSourceTopup.Response>(request.method, request.id, request.version,
                error = EndpointError.requestDecodeError ,result = null).apply {
                result?.let {
                    emitter.onNext(it)
                    emitter.onComplete()
                }

                error?.let {
                    Logger.log(it)
                    emitter.tryOnError(it)
                }
            }
        }
    }

}
