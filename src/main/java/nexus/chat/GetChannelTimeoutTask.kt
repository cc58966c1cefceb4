package nexus.chat

import android.util.Log
import java.util.Timer
import java.util.TimerTask
import nexus.chat.methods.chat.GetChannel
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger

/**
 * TimerTask used for requests that timeout
 *
 * @property request is instance of a getChannel endpoint request model
 * @property timer is the instance of Timer assigned to the request
 * @property networkController the instance of NetworkController that tracks this timer
 * @property channelController is the instance of ChannelController whose database receives the results
 */
class GetChannelTimeoutTask (
    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val networkController: NetworkController,
    private val channelController: ChannelController
) : TimerTask() {

    /**
     * Action executed by the TimerTask when event is triggered,
     * reports a timeout error, cancels the timer and drops the pending request
     */
    override fun run() {
        // A timeout is only logged. No channel is saved, and nothing reaches a caller because this
        // task holds no emitter.
        val errorResponse = ResponseModel<GetChannel.Response>(
            method = request.method,
            id = request.id,
            version = request.version,
            error = EndpointError.requestTimeOutError
        )
        errorResponse.result?.let { result ->
            channelController.core.database.run( SaveChannelsTransaction(channelController, result) )
        }
        errorResponse.error?.let { error ->
            Logger.log(error)
        }
        // Cancelling from inside its own task makes this the last task the timer runs. Removing
        // the id stops the controller tracking this request.
        timer.cancel()
        networkController.requests.remove(request.id)
        Log.e(networkController.tag, "TimeOut: ${request.method}")
    }

}
