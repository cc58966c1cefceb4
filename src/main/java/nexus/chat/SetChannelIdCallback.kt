/*
 * OkHttp callback for a create-channel request made for a channel that exists only locally under
 * localId. Every path ends the same way. A model with a result removes localId from the
 * controller's channel queue and runs SetChannelIdSaveAction on the database to store the server
 * id. A model with an error removes localId and logs the error. Transport failures, unreadable
 * bodies, non-success statuses, null decodes and decode exceptions all substitute a model carrying
 * requestNetworkError in place of a decoded one.
 */
package nexus.chat

import java.io.IOException

import nexus.chat.methods.chat.CreateChannel
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class SetChannelIdCallback(private val networkController: NetworkController,
                            private val request:EndpointRequestType<*, *>,
                            private val channelController: ChannelController,
                            private val localId:String):Callback {

    override fun onFailure(call: Call, e: IOException) {
        Logger.log("${networkController.TAG}:onFailure",e,true)
        // A transport failure gets the same queue handling as a server reply, so localId can leave
        // the queue even though no server id arrived.
        val response: ResponseModel<CreateChannel.Response>? = ResponseModel(request.method, request.id, request.version, null, EndpointError.requestNetworkError)
        if (response?.result != null) {
            channelController.channelQueue.remove(localId)
            channelController.core.database.run(SetChannelIdSaveAction(localId, channelController, response.result!!))
        }
        response?.error?.apply {
            channelController.channelQueue.remove(localId)
            Logger.log(this)
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // The body may be null, and string() can throw IOException while reading. Both cases leave
        // responseBody null, and the check below treats that as a failure.
        val responseBody: String? = try {
            response.body?.string()
        } catch (e: IOException) {
            Logger.log("${networkController.TAG}:onResponse", e, true)
            null
        }
        // The body is logged before any status check, so failed and null bodies are logged too.
        Logger.log(networkController.TAG,"responseBody: $responseBody")
        // isSuccessful covers only 2xx codes. Any other status goes to the error path even when a
        // body was read, so server error bodies are never decoded here.
        if (response.isSuccessful && responseBody != null) {
            try {
                val resType = CreateChannelResponseToken().type
                val jsonAdapter = networkController.core.json.adapter<ResponseModel<CreateChannel.Response>>(resType)
                // This local shadows the OkHttp response parameter for the rest of the block.
                val response: ResponseModel<CreateChannel.Response>? = jsonAdapter.fromJson(responseBody)
                if (response != null) {
                    // Result and error are checked independently. A decoded model with neither
                    // leaves localId in the queue.
                    if (response.result != null) {
                        channelController.channelQueue.remove(localId)
                        channelController.core.database.run(SetChannelIdSaveAction(localId, channelController, response.result!!))
                    }
                    response.error?.apply {
                        channelController.channelQueue.remove(localId)
                        Logger.log(this)
                    }
                }else{
                    // A body that decodes to null is reported as a network error, not a decode
                    // error.
                    val errorResponse = ResponseModel<CreateChannel.Response>(request.method, request.id, request.version, null, EndpointError.requestNetworkError)
                    if (errorResponse.result != null) {
                        channelController.channelQueue.remove(localId)
                        channelController.core.database.run(SetChannelIdSaveAction(localId, channelController, errorResponse.result!!))
                    }
                    errorResponse.error?.apply {
                        channelController.channelQueue.remove(localId)
                        Logger.log(this)
                    }
                }
            }catch (ex:Exception){
                Logger.log("${networkController.TAG}:decode",ex,true)
                // Decode exceptions also map to requestNetworkError, whereas
                // CreateChannelDecodeAction uses requestDecodeError for the same case.
                val errorResponse = ResponseModel<CreateChannel.Response>(request.method, request.id, request.version, null, EndpointError.requestNetworkError)
                if (errorResponse.result != null) {
                    channelController.channelQueue.remove(localId)
                    channelController.core.database.run(SetChannelIdSaveAction(localId, channelController, errorResponse.result!!))
                }
                errorResponse.error?.apply {
                    channelController.channelQueue.remove(localId)
                    Logger.log(this)
                }
            }
        } else {
            // Reached for non-2xx statuses and for a body that could not be read.
            val errorResponse = ResponseModel<CreateChannel.Response>(request.method, request.id, request.version, null, EndpointError.requestNetworkError)
            if (errorResponse.result != null) {
                channelController.channelQueue.remove(localId)
                channelController.core.database.run(SetChannelIdSaveAction(localId, channelController, errorResponse.result!!))
            }
            errorResponse.error?.apply {
                channelController.channelQueue.remove(localId)
                Logger.log(this)
            }
        }
    }

}
