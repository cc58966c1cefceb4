/*
 * Turns an OkHttp call's outcome into a ResponseModel handed to a completion function. OkHttp
 * calls onFailure for transport errors and onResponse otherwise. Only a 2xx status with a body
 * that decodes to a non-null model reaches completion as the decoded value. Every other path
 * passes a requestNetworkError model built from the request's method, id and version: a transport
 * failure, a non-2xx status, a null decode or a decode exception.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class RequestResponseCallback(
    private val controller: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val completion: (ResponseModel<*>) -> Unit,
): Callback {

    override fun onFailure(call: Call, e: IOException) {
        Logger.log("${controller.TAG}:onFailure", e, send = true)
        val error = ResponseModel<NetworkObject>(
            method = request.method,
            id = request.id,
            version = request.version,
            error = EndpointError.requestNetworkError
        )
        completion(error)
    }

    override fun onResponse(call: Call, response: Response) {
        // string() reads the whole body, so it is kept in a local and the same text is both logged
        // and decoded.
        val responseData = response.body?.string()
        Logger.log(controller.TAG, "responseBody: $responseData")

        // isSuccessful means a status from 200 to 299; a 404 carrying a JSON body still goes to
        // the error branch without being decoded.
        if (response.isSuccessful && responseData != null) {
            try {
                val type = object : TypeToken<ResponseModel<*>>() {}.type
                val adapter = controller.core.json.adapter<ResponseModel<*>>(type)
                val result = adapter.fromJson(responseData)

                if (result != null) {
                    completion(result)
                } else {
                    val error = ResponseModel<NetworkObject>(
                        method = request.method,
                        id = request.id,
                        version = request.version,
                        error = EndpointError.requestNetworkError
                    )
                    completion(error)
                }
            } catch (ex: Exception) {
                Logger.log("${controller.TAG}:decode", ex, send = true)
                val error = ResponseModel<NetworkObject>(
                    method = request.method,
                    id = request.id,
                    version = request.version,
                    error = EndpointError.requestNetworkError
                )
                completion(error)
            }
        } else {
            val error = ResponseModel<NetworkObject>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestNetworkError
            )
            completion(error)
        }
    }

}
