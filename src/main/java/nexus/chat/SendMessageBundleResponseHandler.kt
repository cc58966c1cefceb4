/*
 * Finishes a bundled message send from a raw reply string, working as a function value that takes
 * that string. It starts from a ResponseModel carrying requestDecodeError and replaces it only
 * when the string is present and decodes to a non-null model. It then nulls each message's
 * messageQueue slot and applies any result through SendMessageBundleResultAction in a database
 * run. The channel that action leaves in the ObjectRef is published, and any error goes to the
 * chatChannelNotFound check and the log. An exception anywhere in the try is logged, and the
 * bundle is settled again with requestDecodeError.
 */
package nexus.chat

import kotlin.jvm.internal.Ref
import nexus.chat.methods.ChatErrors
import nexus.chat.methods.message.BundleMessageStruct
import nexus.chat.models.ChannelObject
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger
import nexus.core.util.NotifyObject
import nexus.core.util.NotifyType

class SendMessageBundleResponseHandler(
    private val request: EndpointRequestType<*, *>,
    private val networkController: NetworkController,
    private val bundle: Map.Entry<String, ArrayList<BundleMessageStruct.SendMessage>>,
    private val messageController: MessageController
) : (String?) -> Unit {

    override fun invoke(response: String?) {
        try {
            // Default outcome: a null reply or a null decode keeps this decode error.
            var responseObject =
                ResponseModel<BundleMessageStruct.Response>(
                    request.method,
                    request.id,
                    request.version,
                    error = EndpointError.requestDecodeError
                )
            if (response != null) {
                val type = SendMessageBundleResponseType().type
                // The elvis keeps the default when fromJson yields null, so responseObject is
                // never null below.
                responseObject =
                    networkController.core.json.adapter<ResponseModel<BundleMessageStruct.Response>>(type)
                        .fromJson(response) ?: responseObject
            }
            // Slots are nulled before the actions run, so they stay cleared even when an action
            // throws into the catch.
            bundle.value.forEach {
                messageController.messageQueue[it.localId] = null
            }
            // The channel is read only after database.run returns. It is published only when
            // SendMessageBundleResultAction set it.
            responseObject.result?.let { result ->
                // Filled in by SendMessageBundleResultAction inside the database run
                val channel = Ref.ObjectRef<ChannelObject?>()
                messageController.core.database.run(SendMessageBundleResultAction(result, bundle, channel, messageController))
                channel.element?.let { chn ->
                    getChatKit(messageController.core).channelUpdates.accept(NotifyObject(NotifyType.Update, chn))
                }
            }
            responseObject.error?.let {
                // Only chatChannelNotFound triggers SendMessageBundleErrorAction. Any error, including
                // that one, is then logged.
                if (it.id == ChatErrors.chatChannelNotFound.code) {
                    messageController.core.database.run(SendMessageBundleErrorAction(bundle, messageController))
                }
                Logger.log(it)
            }
        } catch (e: Exception) {
            // The message falls back to toString() for exceptions with no message. The last
            // argument is false only when the request method equals PostEndpointErrors.method.
            Logger.log(
                networkController.TAG,
                e.message ?: e.toString(),
                request.method,
                request.method.equals(PostEndpointErrors.method).not()
            )
            // The catch may run after the try already nulled the slots or ran an action, so the
            // same bundle can be settled twice.
            val responseObject =
                ResponseModel<BundleMessageStruct.Response>(
                    request.method,
                    request.id,
                    request.version,
                    error = EndpointError.requestDecodeError
                )
            bundle.value.forEach {
                messageController.messageQueue[it.localId] = null
            }
            responseObject.result?.let { result ->
                val channel = Ref.ObjectRef<ChannelObject?>()
                messageController.core.database.run(SendMessageBundleResultAction(result, bundle, channel, messageController))
                channel.element?.let { chn ->
                    getChatKit(messageController.core).channelUpdates.accept(NotifyObject(NotifyType.Update, chn))
                }
            }
            responseObject.error?.let {
                if (it.id == ChatErrors.chatChannelNotFound.code) {
                    messageController.core.database.run(SendMessageBundleErrorAction(bundle, messageController))
                }
                Logger.log(it)
            }
        }
    }

}
