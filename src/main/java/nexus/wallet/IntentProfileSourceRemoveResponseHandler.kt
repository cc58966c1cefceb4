package nexus.wallet

import io.reactivex.rxjava3.core.ObservableEmitter
import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger
import nexus.wallet.common.Intent
import nexus.wallet.methods.intent.profile.IntentProfileSourceRemove

/**
 * Parses a remove-source reply. A decoded result goes to ProfileSourceRemoveAction on the
 * database along with the emitter. Missing data, undecodable data or an error field ends the
 * emitter with an error.
 */
class IntentProfileSourceRemoveResponseHandler(
    val request: EndpointRequestType<*, *>,
    val networkController: NetworkController,
    val walletController: WalletController,
    val profileSource: String,
    val emitter: ObservableEmitter<Intent>
) : ((String?) -> Unit){
    override fun invoke(responseData: String?) {
        try {
            val responseModel: ResponseModel<IntentProfileSourceRemove.Response> =
                ResponseModel(request.method, request.id, request.version,
                    error = EndpointError.requestDecodeError ,result = null)
            // Missing or undecodable data falls back to the decode error model
            (responseData?.let {
                responseModel.run {
                        networkController.core.json.adapter<ResponseModel<IntentProfileSourceRemove.Response>?>(
                            ProfileSourceRemoveResponseType().type
                        ).fromJson(it)
                }
            } ?: responseModel).apply {
                result?.let {
                    // With no current account the result is dropped and the emitter gets an error
                    // instead.
                    walletController.core.currentAccount?.apply {
                        NCPCore.instance.database.run(ProfileSourceRemoveAction(this, profileSource, emitter, it,walletController))
                    } ?: emitter.tryOnError(IllegalStateException("No account is signed in"))
                }
                // A reply carrying both result and error queues the action and also signals the
                // error.
                error?.let {
                    Logger.log(it)
                    emitter.tryOnError(it)
                }
            }
        }catch (ex:Exception){
            // The last flag is false only when the failing request is PostEndpointErrors itself.
            Logger.log(networkController.TAG, ex.message ?: ex.toString(),request.method, request.method != PostEndpointErrors.method)
            ResponseModel<IntentProfileSourceRemove.Response>(request.method, request.id, request.version,
                error = EndpointError.requestDecodeError ,result = null).apply {
                result?.let {val response = this.result
                    walletController.core.currentAccount?.apply {
                        NCPCore.instance.database.run(ProfileSourceRemoveAction(this, profileSource, emitter, response!!,walletController))
                    }
                }
                error?.let {
                    Logger.log(it)
                    emitter.tryOnError(it)
                }
            }
        }
    }

}
