/*
 * Handles the OkHttp reply to an UpdatePushToken call with no subscriber attached: a decoded
 * result is accepted and dropped. Failures are turned into a ResponseModel whose error goes to
 * Logger: transport errors, non-success status, a missing body, a null decode and decode
 * exceptions. It follows the same branching as the SetTrusted callback, but it ends in logging, so
 * callers get no signal of the outcome.
 */
package nexus.core.controllers

import java.io.IOException
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.session.UpdatePushToken
import nexus.core.util.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class UpdatePushTokenCallback(
    private val controller: NetworkController,
    private val request: EndpointRequestType<*, *>
) : Callback {
    /**
     * Transport failures are logged twice: first the raw exception under the onFailure tag, then
     * the requestNetworkError model.
     */
    override fun onFailure(call: Call, e: IOException) {
        Logger.log("${controller.TAG}:onFailure", e, true)
        val response = ResponseModel<UpdatePushToken.Response>(
            method = request.method,
            id = request.id,
            version = request.version,
            error = EndpointError.requestNetworkError
        )
        // The empty block discards any result; only the error side has an effect in this class.
        response.result?.also {
        }
        response.error?.also(Logger::log)
    }

    override fun onResponse(call: Call, response: Response) {
        val responseBody = response.body?.string()
        Logger.log(controller.TAG, "responseBody: $responseBody")
        // A non-2xx status or a missing body goes straight to the logged network error in the else
        // branch.
        if (response.isSuccessful && null != responseBody) {
            try {
                val responseModelType =
                    UpdatePushTokenResponseType().type
                val responseAdapter = controller.core.json.adapter<ResponseModel<UpdatePushToken.Response>>(responseModelType)
                val responseModel = responseAdapter.fromJson(responseBody)
                // A decode that yields no model is logged as a network error.
                if (null == responseModel) {
                    val response = ResponseModel<UpdatePushToken.Response>(
                        method = request.method,
                        id = request.id,
                        version = request.version,
                        error = EndpointError.requestNetworkError
                    )
                    response.result?.also {
                    }
                    response.error?.also(Logger::log)
                } else {
                    // Errors returned inside a decoded model are logged just like local failures.
                    responseModel.result?.also {
                    }
                    responseModel.error?.also(Logger::log)
                }
            } catch (ex: Exception) {
                Logger.log("${controller.TAG}:decode", ex, true)
                val response = ResponseModel<UpdatePushToken.Response>(
                    method = request.method,
                    id = request.id,
                    version = request.version,
                    error = EndpointError.requestNetworkError
                )
                response.result?.also {
                }
                response.error?.also(Logger::log)
            }
        } else {
            val response = ResponseModel<UpdatePushToken.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestNetworkError
            )
            response.result?.also {
            }
            response.error?.also(Logger::log)
        }
    }
}
