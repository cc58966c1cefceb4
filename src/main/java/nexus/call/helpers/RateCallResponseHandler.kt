/*
 * Turns the raw JSON reply to a call-quality read into a ResponseModel of CallQualityGet.Response
 * and resumes the waiting coroutine with it. Missing, null-decoding or unparsable input never
 * reaches the caller as an exception. In those cases the continuation is resumed with a
 * ResponseModel that echoes the request's method, id and version and carries requestDecodeError.
 */
package nexus.call.helpers

import com.google.gson.reflect.TypeToken
import com.squareup.moshi.JsonAdapter

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

import nexus.call.methods.requests.CallQualityGet
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

class RateCallResponseHandler(
    private val request: EndpointRequestType<*, *>,
    private val controller: NetworkController,
    private val continuation: CancellableContinuation<ResponseModel<*>>,
): Function1<String?, Unit> {

    override fun invoke(responseData: String?) {
        try {
            val errorResponse = ResponseModel<CallQualityGet.Response>(request.method, request.id, request.version, error = EndpointError.requestDecodeError)
            val response = responseData?.let { jsonString ->
                val type = object: TypeToken<ResponseModel<CallQualityGet.Response>>() { }.type
                // The adapter variable is typed loosely as ResponseModel of any type, while the
                // reflected TypeToken type decides what is actually decoded.
                val jsonAdapter: JsonAdapter<ResponseModel<*>> = controller.core.json.adapter(type)
                jsonAdapter.fromJson(jsonString)
            } ?: errorResponse

            continuation.resume(value = response)
        } catch (ex: Exception) {
            // Failures are logged under the controller's TAG, using the exception message, or its
            // toString when the message is null.
            Logger.log(controller.TAG, ex.message ?: ex.toString(), request.method, request.method != PostEndpointErrors.method)
            val errorResponse = ResponseModel<CallQualityGet.Response>(request.method, request.id, request.version, error = EndpointError.requestDecodeError)
            continuation.resume(value = errorResponse)
        }
    }
}
