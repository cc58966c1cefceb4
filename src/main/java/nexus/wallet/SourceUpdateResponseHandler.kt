/*
 * Completes a descriptions request issued for a source update. The raw response is decoded into a
 * ResponseModel, a non-empty description list is written to every matching profile-source row by
 * running SourceInfoSaver on the database, and any endpoint error is logged. A missing or
 * null-decoding response leaves the requestDecodeError model built from the request's method, id
 * and version.
 */
package nexus.wallet

import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger
import nexus.wallet.methods.descriptions.DescriptionsGet
import nexus.wallet.methods.notify.SourceUpdateNotify

internal class SourceUpdateResponseHandler(
        private val request: EndpointRequestType<*, *>,
        private val controller: NetworkController,
        private val source: SourceUpdateNotify.Params): Function1<String?, Unit> {
    override fun invoke(responseData: String?) {
        try {
            // Default outcome: if responseData is null or decodes to null, this requestDecodeError
            // model is what gets reported.
            var res = ResponseModel<DescriptionsGet.Response>(request.method, request.id, request.version, null, EndpointError.requestDecodeError)
            responseData?.let {
                val type = SourceUpdateResponseType().type
                val adapter = controller.core.json.adapter<ResponseModel<DescriptionsGet.Response>?>(type)
                res = adapter.fromJson(it) ?: res
            }
            res.result?.let {
                // Guards SourceInfoSaver, which takes the first description.
                if (it.descriptions.isNotEmpty()) {
                    NCPCore.instance.database.run(SourceInfoSaver(source, it))
                } else {
                    Logger.log("WalletController:sourceUpdate", WalletController.WalletControllerError.descriptionsNotFound.error, true)
                }
            }
            // Checked apart from result, so a response carrying both is saved and also logged.
            res.error?.let {
                Logger.log(it)
            }
        } catch (ex: java.lang.Exception) {
            // The last flag is false only when the failing request is itself PostEndpointErrors.
            Logger.log(controller.TAG, ex.message ?: ex.toString(), request.method, request.method != PostEndpointErrors.method)
            var res = ResponseModel<DescriptionsGet.Response>(request.method, request.id, request.version, null, EndpointError.requestDecodeError)
            res.result?.let {
                if (it.descriptions.isNotEmpty()) {
                    NCPCore.instance.database.run(SourceInfoSaver(source, it))
                } else {
                    Logger.log("WalletController:sourceUpdate", WalletController.WalletControllerError.descriptionsNotFound.error, true)
                }
            }
            res.error?.let {
                Logger.log(it)
            }
        }
    }
}
