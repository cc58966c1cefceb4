/*
 * Decodes a raw response string for a profile request and applies it to the wallet. Only a
 * non-null string is decoded, using a Moshi adapter built from the reflected
 * ResponseModel<ProfileGet.Response> type. If the string is null or the decode returns null, a
 * model carrying requestDecodeError is used instead. A present result is handed to a
 * ProfileUpdateRunner on the core database, and a present error is logged. Any exception is logged
 * with the network controller's tag and then routed through a freshly built decode-error model. As
 * a (String?) -> Unit, it fits wherever a nullable-string callback is expected.
 */
package nexus.wallet

import com.squareup.moshi.JsonAdapter

import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger
import nexus.wallet.methods.profile.ProfileGet

internal class RequestUpdateProfileDecodeCallback(
    private val request: EndpointRequestType<*, *>,
    private val networkController: NetworkController,
    private val walletController: WalletController
): (String?) -> Unit {
    override fun invoke(responseData: String?) {
        try {
            // Built before decoding so that a null string or a null decode still ends with a model
            // whose error is requestDecodeError.
            val errorModel = ResponseModel<ProfileGet.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestDecodeError
            )
            val resultModel = responseData?.let { data ->
                val type = RequestUpdateProfileResponseType().type
                // The TypeToken only supplies the reflected generic type; the adapter itself comes
                // from the core's json instance.
                val adapter: JsonAdapter<Any> = networkController.core.json.adapter(
                    type
                )
                // The cast checks only the ResponseModel class at runtime, so JSON that decodes to
                // another class throws ClassCastException, which is caught below.
                adapter.fromJson(data) as ResponseModel<ProfileGet.Response>?
            }
            (resultModel ?: errorModel).let { model ->
                model.result?.let { resultSuccess ->
                    NCPCore.getInstance().database.run(
                        ProfileUpdateRunner(walletController, resultSuccess)
                    )
                }
                // Result and error are checked independently, so a model carrying both runs the
                // profile update and also logs the error.
                model.error?.let { errorType ->
                    Logger.log("requestUpdateProfile", errorType)
                }
            }
        } catch (ex: Exception) {
                // The last flag is false only when the failing request is itself the
                // PostEndpointErrors method.
                Logger.log(
                    networkController.TAG,
                    ex.message ?: ex.toString(),
                    request.method,
                    request.method != PostEndpointErrors.method
                )

                // Rebuilt here because the earlier errorModel is scoped to the try block.
                val errorModel = ResponseModel<ProfileGet.Response>(
                    method = request.method,
                    id = request.id,
                    version = request.version,
                    error = EndpointError.requestDecodeError
                )

                errorModel.result?.let { resultSuccess ->
                    NCPCore.getInstance().database.run(
                        ProfileUpdateRunner(walletController, resultSuccess)
                    )
                }
                errorModel.error?.let {  errorType ->
                    Logger.log("requestUpdateProfile", errorType)
                }

        }
    }
}
