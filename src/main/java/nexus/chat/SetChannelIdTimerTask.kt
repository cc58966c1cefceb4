/*
 * Fires when a create-channel request for localId has received no answer in time. It applies a
 * requestTimeOutError model the same way the response handlers do, which drops localId from the
 * channel queue. It then cancels its timer and removes the request id from the network
 * controller's pending requests.
 */
package nexus.chat

import android.util.Log

import java.util.Timer
import java.util.TimerTask

import nexus.chat.methods.chat.CreateChannel
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger

class SetChannelIdTimerTask(private val request:EndpointRequestType<*, *>,
                               private val timer:Timer,
                               private val networkController: NetworkController,
                               private val channelController: ChannelController,
                               private val localId:String):TimerTask() {

    override fun run() {
        val response = ResponseModel<CreateChannel.Response>(request.method, request.id, request.version, null, EndpointError.requestTimeOutError)
        if (response.result != null) {
            channelController.channelQueue.remove(localId)
            channelController.core.database.run(SetChannelIdSaveAction(localId, channelController, response.result!!))
        }
        response.error?.apply {
            channelController.channelQueue.remove(localId)
            Logger.log(this)
        }
        // Timer.cancel discards every task still scheduled on this timer, not just this one.
        timer.cancel()
        // Removing the id from the pending requests map ends tracking of this request on timeout.
        networkController.requests.remove(request.id)
        Log.e(networkController.TAG,"TimeOut: ${request.method}")
    }

}
