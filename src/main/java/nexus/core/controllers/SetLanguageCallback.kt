/*
 * Handles the OkHttp reply to a SetLanguage request by turning every outcome into a
 * ResponseModel<SetLanguage.Response> and running it through the same result and error checks,
 * where an error is logged. A transport failure, a non-2xx status, a missing body and a body that
 * throws while decoding each produce a model carrying requestNetworkError and the request's
 * method, id and version. Only a decoded body can carry the server's own result or error. Nothing
 * is returned to a caller.
 */
package nexus.core.controllers

import java.io.IOException

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.session.SetLanguage
import nexus.core.util.Logger

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class SetLanguageCallback(
    private val controller: NetworkController,
    private val request: EndpointRequestType<*, *>,
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Logger.log("${controller.TAG}:onFailure", e, true)
        ResponseModel<SetLanguage.Response>(
            method = request.method,
            id = request.id,
            version = request.version,
            error = EndpointError.requestNetworkError
        ).run {
            result?.let {
            }
            error?.let {
                Logger.log(it)
            }
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // The body stream can be read only once, so it is kept in responseBody for both the log
        // line and the decoder.
        val responseBody = response.body?.string()
        Logger.log(controller.TAG, "responseBody: $responseBody")
        // isSuccessful covers statuses 200 to 299, so a 404, or a 200 with no body, falls to the
        // else branch.
        if (response.isSuccessful && responseBody != null) {
            try {
                // A body that is the JSON literal null decodes to null, and the elvis supplies the
                // network-error model instead.
                val decoded = controller.core.json.adapter<ResponseModel<SetLanguage.Response>?>(
                    SetLanguageResponseType().type
                ).fromJson(responseBody)
                    ?: ResponseModel<SetLanguage.Response>(
                        method = request.method,
                        id = request.id,
                        version = request.version,
                        error = EndpointError.requestNetworkError
                    )
                decoded.run {
                    result?.let {
                    }
                    error?.let {
                        Logger.log(it)
                    }
                }
            } catch (e: Exception) {
                // Any decoding exception, such as malformed JSON, is reported as
                // requestNetworkError rather than requestDecodeError.
                Logger.log("${controller.TAG}:decode", e, true)
                ResponseModel<SetLanguage.Response>(
                    method = request.method,
                    id = request.id,
                    version = request.version,
                    error = EndpointError.requestNetworkError
                ).run {
                    result?.let {
                    }
                    error?.let {
                        Logger.log(it)
                    }
                }
            }
        } else {
            ResponseModel<SetLanguage.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestNetworkError
            ).run {
                result?.let {
                }
                error?.let {
                    Logger.log(it)
                }
            }
        }
    }
}
