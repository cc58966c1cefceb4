/*
 * Handles the raw response string for a create-channel request made for a channel known locally as
 * localId. A result in the model removes localId from the controller's channel queue and schedules
 * SetChannelIdSaveAction on the database. An error in the model also removes it from the queue,
 * and the error is logged. A missing body, a null decode and a thrown exception all fall back to a
 * model built with requestDecodeError.
 */
package nexus.chat

import nexus.chat.methods.chat.CreateChannel
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

class CreateChannelDecodeAction(private val request:EndpointRequestType<*, *>,
                                private val networkController: NetworkController,
                                private val channelController: ChannelController,
                                private val localId:String): (String?) -> Unit {

    override fun invoke(responseData: String?) {
        try {
            // This is the fallback model: no result plus the decode error. It is used when the
            // body is null or decodes to null.
            val response:ResponseModel<CreateChannel.Response>? = ResponseModel(request.method, request.id, request.version, null, EndpointError.requestDecodeError)
            if(responseData!=null){
                val type = CreateChannelDecodeToken().type
                val jsonAdapter = networkController.core.json.adapter<ResponseModel<CreateChannel.Response>>(type)
                val responseObj = jsonAdapter.fromJson(responseData)
                // If fromJson returns null, the handling below uses the fallback model.
                val result = responseObj ?: response
                // Result and error are checked independently. A model carrying both runs the save
                // action and also logs the error, and a model carrying neither leaves localId in
                // the queue.
                if (result?.result != null) {
                    channelController.channelQueue.remove(localId)
                    channelController.core.database.run(SetChannelIdSaveAction(localId, channelController, result.result!!))
                }
                result?.error?.apply {
                    channelController.channelQueue.remove(localId)
                    Logger.log(this)
                }
            }else{
                if (response?.result != null) {
                    channelController.channelQueue.remove(localId)
                    channelController.core.database.run(SetChannelIdSaveAction(localId, channelController, response.result!!))
                }
                response?.error?.apply {
                    channelController.channelQueue.remove(localId)
                    Logger.log(this)
                }
            }
        }catch (ex:Exception){
            // The final flag is false only when the failing request is itself the error-posting
            // method.
            Logger.log(networkController.TAG,(ex.message?:ex.toString()),request.method,request.method != PostEndpointErrors.method)
            val response = ResponseModel<CreateChannel.Response>(request.method, request.id, request.version, null, EndpointError.requestDecodeError)
            if (response.result != null) {
                channelController.channelQueue.remove(localId)
                channelController.core.database.run(SetChannelIdSaveAction(localId, channelController, response.result!!))
            }
            response.error?.apply {
                channelController.channelQueue.remove(localId)
                Logger.log(this)
            }
        }
    }

}
