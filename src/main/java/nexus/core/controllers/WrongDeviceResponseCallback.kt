/*
 * Handles the HTTP outcome of a WrongDevice request; there is no emitter, so every outcome is only
 * logged under the SessionController tag. A transport failure, a non-successful status, a missing
 * body, a body decoding to null and a decode exception all become the request-network error; only
 * a decoded response logs its own result or error.
 */
package nexus.core.controllers

import java.io.IOException
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.session.WrongDevice
import nexus.core.util.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class WrongDeviceResponseCallback(
    private val controller: NetworkController,
    private val request: EndpointRequestType<*, *>,
) : Callback {
    /**
     * OkHttp calls this when the call fails or is cancelled; the exception is logged and then
     * logged again as the network error.
     */
    override fun onFailure(call: Call, e: IOException) {
        Logger.log("${controller.tag}:onFailure", e, true)
        ResponseModel<WrongDevice.Response>(
            id = request.id,
            method = request.method,
            version = request.version,
            error = EndpointError.requestNetworkError
        ).let { response ->
            response.result?.let { Logger.log("SessionController", "requestWrongDevice: $it") }
            response.error?.let{ Logger.log("SessionController", it) }
        }
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        // The body can be read only once, so it is read up front for both the log line and
        // decoding.
        val responseBody = response.body?.string()

        Logger.log(controller.tag, "responseBody: ${responseBody}")
        // A status outside 200 to 299 or a missing body skips decoding and logs the network error.
        if (response.isSuccessful && responseBody != null) {
            // Inside the let below, response is the decoded model and shadows the OkHttp response
            // parameter.
            try {
                // A body that decodes to null is reported as a network error
                (controller.core.json.adapter<ResponseModel<WrongDevice.Response>>(WrongDeviceResponseTypeToken().type)
                    .fromJson(responseBody) ?: ResponseModel<WrongDevice.Response>(
                    id = request.id,
                    method = request.method,
                    version = request.version,
                    error = EndpointError.requestNetworkError
                )).let { response ->
                    response.result?.let { Logger.log("SessionController", "requestWrongDevice: $it") }
                    response.error?.let{ Logger.log("SessionController", it) }
                }
            } catch (ex: Exception) {
                // Decode exceptions here map to the network error, whereas WrongDeviceDecodeLambda
                // maps them to the decode error.
                Logger.log("${controller.tag}:decode", ex, true)
                ResponseModel<WrongDevice.Response>(
                    id = request.id,
                    method = request.method,
                    version = request.version,
                    error = EndpointError.requestNetworkError
                ).let { response ->
                    response.result?.let { Logger.log("SessionController", "requestWrongDevice: $it") }
                    response.error?.let{ Logger.log("SessionController", it) }
                }
            }
        } else {
            ResponseModel<WrongDevice.Response>(
                id = request.id,
                method = request.method,
                version = request.version,
                error = EndpointError.requestNetworkError
            ).let { response ->
                response.result?.let { Logger.log("SessionController", "requestWrongDevice: $it") }
                response.error?.let{ Logger.log("SessionController", it) }
            }
        }
    }
}
