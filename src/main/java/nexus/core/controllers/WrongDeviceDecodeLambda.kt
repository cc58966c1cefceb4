/*
 * Decodes the raw response text of a WrongDevice request and only logs the outcome under the
 * SessionController tag, since no subscriber is waiting. Absent text, text decoding to null and
 * decode exceptions all become the request-decode error.
 */
package nexus.core.controllers

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.session.WrongDevice
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

internal class WrongDeviceDecodeLambda(
    private val request: EndpointRequestType<*, *>,
    private val controller: NetworkController,
) : (String?) -> Unit {
    override fun invoke(responseData: String?) {
        try {
            ResponseModel<WrongDevice.Response>(
                id = request.id,
                method = request.method,
                version = request.version,
                error = EndpointError.requestDecodeError
            ).let { decodeErrorResponse ->
                // Missing or undecodable data falls back to a decode error
                (responseData?.let {
                    // Uses WrongDeviceResponseTypeToken2, which captures the same type as
                    // WrongDeviceResponseTypeToken.
                    controller.core.json.adapter<ResponseModel<WrongDevice.Response>>(WrongDeviceResponseTypeToken2().type)
                        .fromJson(it)
                } ?: decodeErrorResponse).also { response ->
                    response.result?.let { Logger.log("SessionController", "requestWrongDevice: $it") }
                    // A response carrying both a result and an error logs both lines; unlike the
                    // emitter paths, nothing here stops at the first.
                    response.error?.let{ Logger.log("SessionController", it) }
                }
            }
        } catch (ex: Exception) {
            // The send flag is false only when this request is the error-posting endpoint itself.
            Logger.log(
                tag = controller.tag,
                message = ex.message ?: ex.toString(),
                method = request.method,
                send = request.method != PostEndpointErrors.method
            )

            // The fallback is logged the same way as an error that arrives in a decoded response.
            ResponseModel<WrongDevice.Response>(
                id = request.id,
                method = request.method,
                version = request.version,
                error = EndpointError.requestDecodeError
            ).let { response ->
                response.result?.let { Logger.log("SessionController", "requestWrongDevice: $it") }
                response.error?.let{ Logger.log("SessionController", it) }
            }
        }
    }
}
