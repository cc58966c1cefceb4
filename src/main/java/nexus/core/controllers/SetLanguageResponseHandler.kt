/*
 * Decodes a raw SetLanguage response string into a ResponseModel<SetLanguage.Response> and logs
 * any error it carries. A model holding requestDecodeError is built first and serves as the
 * fallback in three cases: responseData is null, the adapter returns null, or decoding throws, in
 * which case an equivalent model is rebuilt in the catch.
 */
package nexus.core.controllers

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.session.SetLanguage
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

class SetLanguageResponseHandler(
    private val request: EndpointRequestType<*, *>,
    private val controller: NetworkController,
) : (String?) -> Unit {
    override fun invoke(responseData: String?) {
        try {
            ResponseModel<SetLanguage.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestDecodeError
            ).run {
                val responseBody = responseData
                if (responseBody != null) {
                    // falls back to the decode error when nothing could be decoded
                    val decoded = controller.core.json.adapter<ResponseModel<SetLanguage.Response>?>(
                        SetLanguageResponseType().type
                    ).fromJson(responseBody)
                        ?: this
                    // Inside this nested run, result and error resolve to the decoded model, which
                    // shadows the outer fallback receiver.
                    decoded.run {
                        result?.let {
                        }
                        error?.let {
                            Logger.log(it)
                        }
                    }
                } else {
                    // This run keeps the fallback as its receiver, so a null responseData always
                    // ends with its requestDecodeError being logged.
                    run {
                        result?.let {
                        }
                        error?.let {
                            Logger.log(it)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // The exception message, or its toString when the message is null, is logged. The last
            // flag is false only when this request is itself the PostEndpointErrors method.
            Logger.log(
                controller.TAG,
                (e.message ?: e.toString()),
                request.method,
                request.method != PostEndpointErrors.method
            )
            ResponseModel<SetLanguage.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestDecodeError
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
