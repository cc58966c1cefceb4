/*
 * Completes one bundled message send from the OkHttp outcome. Four outcomes bring no usable body:
 * a transport failure, a non-2xx or body-less reply, a decode exception and a null decode result.
 * Each of these builds a ResponseModel carrying requestNetworkError, while a decoded body is used
 * as it stands. Every path then runs the same steps in order: null the messageQueue slot of each
 * message in the bundle, apply any result through SendMessageBundleResultAction in a database run
 * and publish the channel it leaves, then handle any error. The whole bundle entry, key and
 * message list, is passed to both database actions.
 */
package nexus.chat

import java.io.IOException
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
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Holds the request whose method, id and version are copied into each locally built response, and
 * the bundle whose messages are settled on every outcome.
 */
class SendMessageBundleCallback(
    private val networkController: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val bundle: Map.Entry<String, ArrayList<BundleMessageStruct.SendMessage>>,
    private val messageController: MessageController
) : Callback {

    /**
     * Runs when OkHttp could not complete the call, so no reply exists and the bundle is settled
     * as a network error instead of staying pending.
     */
    override fun onFailure(call: Call, e: IOException) {
        Logger.log("${networkController.TAG}:onFailure", e, true)
        // Built locally with requestNetworkError; no result is passed to the constructor.
        val response =
            ResponseModel<BundleMessageStruct.Response>(
                request.method,
                request.id,
                request.version,
                error = EndpointError.requestNetworkError
            )
        // Clearing happens before the database actions, so each message's queue slot is already
        // null if an action below throws.
        bundle.value.forEach {
            messageController.messageQueue[it.localId] = null
        }
        response.result?.let { result ->
            // Filled in by SendMessageBundleResultAction inside the database run
            val channel = Ref.ObjectRef<ChannelObject?>()
            messageController.core.database.run(SendMessageBundleResultAction(result, bundle, channel, messageController))
            // Channel updates are published only if SendMessageBundleResultAction set a channel during the
            // database run. A null channel means no update is sent.
            channel.element?.let { chn ->
                getChatKit(messageController.core).channelUpdates.accept(NotifyObject(NotifyType.Update, chn))
            }
        }
        response.error?.let {
            // Only chatChannelNotFound triggers SendMessageBundleErrorAction. Every other error is only
            // logged.
            if (it.id == ChatErrors.chatChannelNotFound.code) {
                messageController.core.database.run(SendMessageBundleErrorAction(bundle, messageController))
            }
            Logger.log(it)
        }
    }

    /**
     * Handles every HTTP reply. Only a 2xx status with a body is decoded, and any other reply gets
     * the same network-error handling as onFailure.
     */
    override fun onResponse(call: Call, response: Response) {
        // string() reads the body once and closes it, so the text is kept here and reused for both
        // the log line and decoding.
        val responseBody = response.body?.string()
        Logger.log(networkController.TAG, "responseBody: $responseBody")
        // Example: a 500 reply with a JSON error body is not decoded, and its text appears only in
        // the log line above.
        if (response.isSuccessful && responseBody != null) {
            try {
                // The token keeps the generic argument BundleMessageStruct.Response so the adapter
                // decodes the nested result type.
                val type = SendMessageBundleResponseType().type
                val responseObject =
                    networkController.core.json.adapter<ResponseModel<BundleMessageStruct.Response>>(type)
                        .fromJson(responseBody)
                // A null decode result is treated like a failed request, not as an empty success.
                if (responseObject != null) {
                    // Shadows the OkHttp response parameter, so from here on response means the
                    // decoded model.
                    val response = responseObject
                    // The reply settles the whole bundle at once, so every message's slot is
                    // nulled before the result or the error is applied.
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
                    // A reply may carry an error as well as a result; both branches run
                    // independently, result first.
                    response.error?.let {
                        if (it.id == ChatErrors.chatChannelNotFound.code) {
                            messageController.core.database.run(SendMessageBundleErrorAction(bundle, messageController))
                        }
                        Logger.log(it)
                    }
                } else {
                    // Same settling as onFailure, built with requestNetworkError.
                    val response =
                        ResponseModel<BundleMessageStruct.Response>(
                            request.method,
                            request.id,
                            request.version,
                            error = EndpointError.requestNetworkError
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
                }
            } catch (e: Exception) {
                // The try also spans the queue clearing, the database runs and the channel publish
                // above. An exception from any of them lands here as well, and the bundle is
                // settled a second time as a network error.
                Logger.log("${networkController.TAG}:decode", e, true)
                val response =
                    ResponseModel<BundleMessageStruct.Response>(
                        request.method,
                        request.id,
                        request.version,
                        error = EndpointError.requestNetworkError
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
            }
        } else {
            // Reached for any non-2xx status or a null body; the status code itself is not kept in
            // the model.
            val response =
                ResponseModel<BundleMessageStruct.Response>(
                    request.method,
                    request.id,
                    request.version,
                    error = EndpointError.requestNetworkError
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
        }
    }

}
