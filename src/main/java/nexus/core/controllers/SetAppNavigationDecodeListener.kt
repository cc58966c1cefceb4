/*
 * Turns a raw setAppNavigation reply string into the value that resumes a waiting coroutine. A
 * null string, a body that decodes to null, or any exception while decoding ends in a
 * requestDecodeError model, which is logged and resumes the caller with null. Only a decoded
 * result reaches the caller as a response.
 */
package nexus.core.controllers

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.methods.system.SetAppNavigation
import nexus.core.util.Logger

class SetAppNavigationDecodeListener(
    private val request: EndpointRequestType<*, *>,
    private val networkController: NetworkController,
    private val obs: CancellableContinuation<SetAppNavigation.Response?>
): (String?) -> Unit {

    override fun invoke(responseData: String?) {
        try {
            // Built up front so the null-input and null-decode cases share one fallback model.
            val responseDecodeError = ResponseModel<SetAppNavigation.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestDecodeError
            )
            if (responseData != null) {
                val type = SetAppNavigationResponseType().type
                networkController.core.json.adapter<ResponseModel<SetAppNavigation.Response>>(type).fromJson(responseData).also {
                    (it ?: responseDecodeError).run {
                        result?.also(obs::resume)
                        error?.also {
                            Logger.log("setAppNavigation", it)
                            obs.resume(null)
                        }
                    }
                }
            } else responseDecodeError.run {
                result?.also(obs::resume)
                error?.also {
                    Logger.log("setAppNavigation", it)
                    obs.resume(null)
                }
            }
        } catch (ex: Exception) {
            // The last argument is false only when the failing request is PostEndpointErrors
            // itself; the message falls back to toString when the exception has none.
            Logger.log(
                networkController.TAG,
                ex.message ?: ex.toString(),
                request.method,
                request.method != PostEndpointErrors.method
            )
            ResponseModel<SetAppNavigation.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestDecodeError
            ).run {
                result?.also(obs::resume)
                error?.also {
                    Logger.log("setAppNavigation", it)
                    obs.resume(null)
                }
            }
        }
    }

}
