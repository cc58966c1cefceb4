/*
 * Decodes the raw response string of a source-get request into a description lookup or an error.
 * The handler is itself a (String?) -> Unit, so it can be passed wherever a string callback is
 * expected. A fallback model carrying requestDecodeError is built up front and used when the
 * string is null or decodes to null, and any thrown exception builds the same error again. Results
 * go to SourceGetDescriptionsHandler through controller.getDescription, and errors go to
 * obs.onError.
 */
package nexus.wallet

import com.squareup.moshi.JsonAdapter
import io.reactivex.rxjava3.core.ObservableEmitter
import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger
import nexus.wallet.common.Descriptions
import nexus.wallet.common.Source
import nexus.wallet.methods.source.SourceGet

internal class SourceGetResponseHandler(private val request: EndpointRequestType<*, *>, private val networkController: NetworkController, private val controller: WalletController, private val sourceId: String, private val obs: ObservableEmitter<Pair<Source, Descriptions>>): (String?) -> Unit {
    override fun invoke(responseData: String?) {
        try {

            // Built before the null check so both fallback branches share it; it is never used
            // when decoding yields a model.
            val errorResponse = ResponseModel<SourceGet.Response>(
                request.method,
                request.id,
                request.version,
                error = EndpointError.requestDecodeError
            )

            if (responseData != null) {

                val type =  SourceGetDecodeType().type

                val adapter: JsonAdapter<ResponseModel<SourceGet.Response>> = networkController.core.json.adapter(type)

                // A body of JSON null returns null and takes the else branch, while malformed JSON
                // throws into the catch.
                val replyModel: ResponseModel<SourceGet.Response>? = adapter.fromJson(responseData)

                if (replyModel != null) {

                    // Result and error are handled independently, so a reply with both starts a
                    // lookup and then errors the emitter.
                    val response = replyModel.result
                    if (response != null) {
                        controller.getDescription(sourceId, NCPCore.currentLanguage, SourceGetDescriptionsHandler(controller, obs, response))

                    }

                    val error = replyModel.error
                    if(error != null) {
                        Logger.log(error)

                        obs.onError(error)

                    }

                } else {

                    val response = errorResponse.result
                    if (response != null) {
                        controller.getDescription(sourceId, NCPCore.currentLanguage, SourceGetDescriptionsHandler(controller, obs, response))

                    }

                    val error = errorResponse.error
                    if(error != null) {
                        Logger.log(error)

                        obs.onError(error)

                    }

                }

            } else {

                val response = errorResponse.result
                if (response != null) {
                    controller.getDescription(sourceId, NCPCore.currentLanguage, SourceGetDescriptionsHandler(controller, obs, response))

                }

                val error = errorResponse.error
                if(error != null) {
                    Logger.log(error)

                    obs.onError(error)

                }

            }

        } catch (e: Exception) {
            // The final flag is false only when this request's method equals
            // PostEndpointErrors.method, and true for any other method.
            Logger.log(networkController.TAG, e.message ?: e.toString(), request.method, request.method != PostEndpointErrors.method)

            val errorResponse = ResponseModel<SourceGet.Response>(
                request.method,
                request.id,
                request.version,
                error = EndpointError.requestDecodeError
            )

            val response = errorResponse.result
            if (response != null) {
                controller.getDescription(sourceId, NCPCore.currentLanguage, SourceGetDescriptionsHandler(controller, obs, response))

            }

            val error = errorResponse.error
            if(error != null) {
                Logger.log(error)

                obs.onError(error)

            }

        }
    }
}
