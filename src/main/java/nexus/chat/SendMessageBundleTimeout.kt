/*
 * A TimerTask that settles a bundled message send that got no answer in time. When the task fires,
 * it builds a ResponseModel carrying requestTimeOutError and nulls each message's messageQueue
 * slot. It then passes the model through the same result and error handling as the reply paths.
 * Only after that does it cancel the whole Timer and drop the request id from
 * networkController.requests, so the pending entry stays registered while the bundle is settled.
 */
package nexus.chat

import android.util.Log
import java.util.Timer
import java.util.TimerTask
import kotlin.jvm.internal.Ref
import nexus.chat.methods.ChatErrors
import nexus.chat.methods.message.BundleMessageStruct
import nexus.chat.models.ChannelObject
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import nexus.core.util.NotifyObject
import nexus.core.util.NotifyType

class SendMessageBundleTimeout(
    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val networkController: NetworkController,
    private val bundle: Map.Entry<String, ArrayList<BundleMessageStruct.SendMessage>>,
    private val messageController: MessageController
) : TimerTask() {

    override fun run() {
        val response =
            ResponseModel<BundleMessageStruct.Response>(
                request.method,
                request.id,
                request.version,
                error = EndpointError.requestTimeOutError
            )
        bundle.value.forEach {
            messageController.messageQueue[it.localId] = null
        }
        response.result?.let { result ->
            val channel = Ref.ObjectRef<ChannelObject?>()
            messageController.core.database.run(SendMessageBundleResultAction(result, bundle, channel, messageController))
            channel.element?.let { chn ->
                getChatKit(messageController.core).channelUpdates.accept(NotifyObject(NotifyType.Update, chn))
            }
        }
        response.error?.let {
            if (it.id == ChatErrors.chatChannelNotFound.code) {
                messageController.core.database.run(SendMessageBundleErrorAction(bundle, messageController))
            }
            Logger.log(it)
        }
        // Cancels the Timer itself, not just this task, so any other task scheduled on the same
        // timer is discarded too; the running task still finishes.
        timer.cancel()
        networkController.requests.remove(request.id)
        Log.e(networkController.TAG, "TimeOut: ${request.method}")
    }

}
