/*
 * Decodes the JSON reply to a report request as a ResponseModel of PublicCall and logs any error
 * it carries. It holds no continuation, so nothing waits on the outcome, and invoke returns Unit
 * once logging is done. A null body, a null parse result or a thrown exception all end with
 * requestDecodeError being logged.
 */
package nexus.call.helpers

import com.google.gson.reflect.TypeToken

import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.publicmethods.PublicCall
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

class EndpointReportResponseHandler(
    private val request: EndpointRequestType<*, *>,
    private val controller: NetworkController,
): Function1<String?, Unit> {

    override fun invoke(responseData: String?) {
        try {
            val errorResponse = ResponseModel<PublicCall>(request.method, request.id, request.version, error = EndpointError.requestDecodeError)
            val response = responseData?.let { jsonString ->
                val type = object: TypeToken<ResponseModel<PublicCall>>() { }.type
                val jsonAdapter= controller.core.json.adapter<ResponseModel<PublicCall>>(type)
                // A null result from fromJson also falls through to errorResponse, so the error
                // branch below logs requestDecodeError.
                jsonAdapter.fromJson(jsonString)
            } ?: errorResponse

            val result: PublicCall? = response.result
            if (result != null) {}

            val error = response.error
            if (error != null) {
                Logger.log(error)
            }
        } catch (ex: Exception) {
            // The message falls back to the exception's toString when it is null. The final flag
            // is false only for PostEndpointErrors requests.
            Logger.log(controller.TAG, ex.message ?: ex.toString(), request.method, request.method != PostEndpointErrors.method)
            val errorResponse = ResponseModel<PublicCall>(request.method, request.id, request.version, error = EndpointError.requestDecodeError)
            val result: PublicCall? = errorResponse.result

            val error = errorResponse.error
            if (error != null) {
                Logger.log(error)
            }
        }
    }
}
