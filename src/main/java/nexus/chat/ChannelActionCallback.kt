/*
 * Handles the HTTP reply to a ChannelAction request, where no coroutine waits on the outcome.
 * Every failure path builds or reads a ResponseModel and logs its error: a dropped connection, a
 * non-2xx status, a null body or decode, or a decoding exception. The result branches have empty
 * bodies, so a successful reply has no effect beyond the logged body.
 */
package nexus.chat

import com.squareup.moshi.JsonAdapter

import java.io.IOException

import nexus.chat.methods.chat.ChannelAction
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class ChannelActionCallback(private val networkController: NetworkController, private val request: EndpointRequestType<*, *>): Callback {
    override fun onFailure(call: Call, e: IOException) {
        Logger.log(networkController.TAG + ":onFailure", e, true)
        // Logs requestNetworkError after the IOException itself has been logged with the onFailure
        // tag.
        val response: ResponseModel<ChannelAction.Response?> = ResponseModel(request.method, request.id, request.version, error = EndpointError.requestNetworkError)
        response.result?.let { result ->

        }
        response.error?.let { error ->
            Logger.log(error)
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // string() consumes and closes the body, so it is read once here and reused for logging
        // and decoding.
        val responseBody = response.body?.string()
        Logger.log(networkController.TAG, "responseBody: $responseBody")
        if (response.isSuccessful && responseBody != null) {
            try{
                val responseType = ChannelActionResponseType().type
                val adapter: JsonAdapter<Any?> = networkController.core.json.adapter(responseType)
                // ChannelActionResponseType supplies the full generic type. The cast is unchecked,
                // and a mismatch throws into the catch below.
                val channelAction = adapter.fromJson(responseBody) as ResponseModel<ChannelAction.Response?>?
                if (channelAction != null) {
                    // A decoded result is dropped; a reply carrying both result and error still
                    // logs the error.
                    channelAction.result?.let { result ->

                    }
                    channelAction.error?.let { error ->
                        Logger.log(error)
                    }
                }else{
                    val response: ResponseModel<ChannelAction.Response?> = ResponseModel(request.method, request.id, request.version, error = EndpointError.requestNetworkError)
                    response.result?.let { result ->

                    }
                    response.error?.let { error ->
                        Logger.log(error)
                    }
                }
            }catch (e: Exception){
                Logger.log(networkController.TAG + ":decode", e, true)
                val response: ResponseModel<ChannelAction.Response?> = ResponseModel(request.method, request.id, request.version, error = EndpointError.requestNetworkError)
                response.result?.let { result ->

                }
                response.error?.let { error ->
                    Logger.log(error)
                }
            }
        }else{
            // Status outside 200 to 299 or no body: reported as requestNetworkError without
            // decoding.
            val response: ResponseModel<ChannelAction.Response?> = ResponseModel(request.method, request.id, request.version, error = EndpointError.requestNetworkError)
            response.result?.let { result ->

            }
            response.error?.let { error ->
                Logger.log(error)
            }
        }
    }

}
