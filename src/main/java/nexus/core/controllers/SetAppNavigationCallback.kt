/*
 * Bridges an OkHttp call for setAppNavigation to a suspended coroutine by turning each outcome
 * into a ResponseModel whose result or error resumes the waiting continuation. Network failures,
 * non-2xx statuses, missing bodies, bodies that decode to null and bodies that fail to decode all
 * become a requestNetworkError model. In each of those cases the caller gets null instead of an
 * exception.
 */
package nexus.core.controllers

import java.io.IOException

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.SetAppNavigation
import nexus.core.util.Logger

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class SetAppNavigationCallback(
    private val networkController: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val obs: CancellableContinuation<SetAppNavigation.Response?>
): Callback {

    /**
     * OkHttp calls this when no reply arrived, such as on a connection failure, timeout or
     * cancellation, so the model is built only from the request's method, id and version.
     */
    override fun onFailure(call: Call, e: IOException) {
        Logger.log("${networkController.TAG}:onFailure", e, true)
        ResponseModel<SetAppNavigation.Response>(
            method = request.method,
            id = request.id,
            version = request.version,
            error = EndpointError.requestNetworkError
        ).run {
            result?.also(obs::resume)
            error?.also {
                Logger.log("setAppNavigation", it)
                obs.resume(null)
            }
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // string() reads the whole body at once, and a body can be read only once, so the value
        // logged here is the same one decoded below.
        val responseBody = response.body?.string()
        Logger.log(networkController.TAG, "responseBody: $responseBody")
        // isSuccessful means a status from 200 to 299; a 500 with a JSON error body still skips
        // decoding and resumes with null.
        if (response.isSuccessful && responseBody != null) {
            try {
                val resType = SetAppNavigationResponseType().type
                // A body that parses to null, such as the JSON literal null, falls back to the
                // network error model.
                val res = networkController.core.json.adapter<ResponseModel<SetAppNavigation.Response>>(resType).fromJson(responseBody) ?: ResponseModel<SetAppNavigation.Response>(
                    method = request.method,
                    id = request.id,
                    version = request.version,
                    error = EndpointError.requestNetworkError
                )
                res.run {
                    result?.also(obs::resume)
                    error?.also {
                        Logger.log("setAppNavigation", it)
                        obs.resume(null)
                    }
                }
            } catch (ex: Exception) {
                // Malformed JSON lands here and reaches the caller the same way as a failed call,
                // as null after a network error.
                Logger.log("${networkController.TAG}:decode", ex, true)
                ResponseModel<SetAppNavigation.Response>(
                    method = request.method,
                    id = request.id,
                    version = request.version,
                    error = EndpointError.requestNetworkError
                ).run {
                    result?.also(obs::resume)
                    error?.also {
                        Logger.log("setAppNavigation", it)
                        obs.resume(null)
                    }
                }
            }
        } else {
            ResponseModel<SetAppNavigation.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestNetworkError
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
