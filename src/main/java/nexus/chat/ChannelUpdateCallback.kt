/*
 * Handles the HTTP reply to a channel update request and turns it into events on an RxJava
 * emitter. OkHttp calls either onFailure or onResponse when the call ends, and each outcome
 * becomes a ResponseModel. That model is either decoded from a successful body or built locally
 * with EndpointError.requestNetworkError. A model's result goes, with all the request's update
 * fields, to ChannelUpdateInvoker, which runs through controller.core.database. Its error may
 * first trigger ChannelUpdateDatabaseAction for the last-seen message and is then sent to the
 * emitter. The constructor values are the only state; they are fixed at creation and read by both
 * methods.
 */
package nexus.chat

import io.reactivex.rxjava3.core.ObservableEmitter
import java.io.IOException
import nexus.chat.methods.chat.ChannelUpdate
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.publicmethods.PublicChannel
import nexus.core.util.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Carries every field of the channel update so it can be handed unchanged to ChannelUpdateInvoker.
 * channelId and lastSeen are the only update fields this class also reads itself, for
 * ChannelUpdateDatabaseAction. network supplies the log tag and JSON adapter, and request supplies
 * the method, id and version copied into locally built error models.
 */
class ChannelUpdateCallback (
        private val network: NetworkController,
        private val request: EndpointRequestType<*, *>,
        private val controller: ChannelController,
        private val emitter: ObservableEmitter<ChannelUpdate.Response>,
        private val channelId: String,
        private val deliveryOption: Int?,
        private val snoozeTtl: Double?,
        private val lastDelivered: String?,
        private val lastSeen: String?,
        private val title: String?,
        private val description: String?,
        private val icon: String?,
        private val visibility: String?,
        private val isActive: Boolean?,
        private val pinnedId: String?,
        private val unPinnedId: String?,
        private val rolesAdd: Array<PublicChannel.Role>?,
        private val rolesRemove: Array<String>?,
        private val rolesUpdate: Array<PublicChannel.Role>?,
        private val recipientsAdd: Array<PublicChannel.Recipients>?,
        private val recipientsRemove: Array<String>?,
        private val recipientsChangeRole: Array<PublicChannel.Recipients>?,
        private val recipientsBlacklisted: Array<String>?,
        private val recipientsWhitelisted: Array<String>?,
        private val url: String?,
        private val addToBlacklist: Boolean?
    ): Callback {

    /**
     * OkHttp calls this when no HTTP reply was obtained, such as on a connection error or
     * cancellation. With no body to decode, a local model is built that echoes the request's
     * method, id and version and carries requestNetworkError.
     */
    override fun onFailure (call: Call, e: IOException) {
        Logger.log("${network.TAG}:onFailure", e, true)
        val response = ResponseModel<ChannelUpdate.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestNetworkError
        )
        // This runs only if the model holds a result. In all four outcome paths, result handling
        // comes first and error handling second, in the same shape.
        response.result?.let { result ->
            try {
                controller.core.database.run(
                        ChannelUpdateInvoker(
                                channelId, emitter,
                                result, deliveryOption,
                                snoozeTtl, lastDelivered,
                                lastSeen, title,
                                description, icon,
                                visibility, isActive, pinnedId,
                                unPinnedId, rolesAdd,
                                rolesRemove, rolesUpdate,
                                recipientsAdd,
                                recipientsRemove,
                                recipientsChangeRole,
                                recipientsBlacklisted,
                                recipientsWhitelisted,
                                url, controller, addToBlacklist
                        )
                )
            } catch (error: Exception) {
                // onError, unlike tryOnError, passes the error to RxJavaPlugins when the emitter
                // is already disposed. After this catch, the error block below still runs if the
                // model also has an error.
                emitter.onError(error)
                Logger.log("requestChannelUpdate", error)
            }
        }
        response.error?.let {
            // When the request carried a last-seen message id, ChannelUpdateDatabaseAction is run for
            // that message before the error is reported.
            lastSeen?.let { messageId ->
                controller.core.database.run(
                        ChannelUpdateDatabaseAction(
                                channelId, messageId, controller
                        )
                )
            }
            Logger.log(it)
            // tryOnError delivers the error only while the emitter is not disposed, so a
            // subscriber that has already gone away does not produce an undeliverable-error
            // report.
            emitter.tryOnError(it)
        }
    }

    /**
     * OkHttp calls this for any HTTP reply, whatever its status. Only a 2xx status with a body is
     * decoded; every other outcome falls back to the same requestNetworkError model used in
     * onFailure.
     */
    override fun onResponse (call: Call, response: Response) {
        // string() reads the whole body at once, and the stream can be read only once, so the text
        // is kept in body for both logging and decoding.
        val body = response.body?.string()
        Logger.log(network.TAG, "responseBody: $body")
        // isSuccessful means a status from 200 to 299. For example, a 404 whose body holds a JSON
        // error model skips decoding and goes to the else branch, where the server's own error is
        // replaced by requestNetworkError.
        if (response.isSuccessful && body != null) {
            // This outer try covers the adapter lookup, decoding and both branches of the decoded
            // model. Anything thrown there, other than what the inner catch handles, ends in the
            // catch below.
            try {
                // Supplies the Type given to the adapter lookup, describing ResponseModel with
                // ChannelUpdate.Response as its result type.
                val responseType = ChannelUpdateResponseType().type
                // A null from fromJson leads to the run block further down, while malformed text
                // throws and reaches the outer catch. Inside also, response names the decoded
                // model and shadows the OkHttp Response parameter.
                network.core.json.adapter<ResponseModel<ChannelUpdate.Response>>(responseType)
                        .fromJson(body)?.also { response ->
                            response.result?.let { result ->
                                try {
                                    // Passes the server's result and every requested change to
                                    // ChannelUpdateInvoker together with the emitter and
                                    // controller. This callback itself never calls onNext or
                                    // onComplete, so any success event must come from that
                                    // invoker.
                                    controller.core.database.run(
                                            ChannelUpdateInvoker(
                                                    channelId, emitter,
                                                    result, deliveryOption,
                                                    snoozeTtl, lastDelivered,
                                                    lastSeen, title,
                                                    description, icon,
                                                    visibility, isActive,
                                                    pinnedId, unPinnedId,
                                                    rolesAdd, rolesRemove,
                                                    rolesUpdate, recipientsAdd,
                                                    recipientsRemove,
                                                    recipientsChangeRole,
                                                    recipientsBlacklisted,
                                                    recipientsWhitelisted,
                                                    url, controller, addToBlacklist
                                            )
                                    )
                                } catch (error: Exception) {
                                    // Reached only when running the invoker throws. The decoded
                                    // model's error block below still runs afterwards.
                                    emitter.onError(error)
                                    Logger.log("requestChannelUpdate", error)
                                }
                            }
                            // A decoded model can carry both a result and an error, and then both
                            // blocks run in this order. If it carries neither, the emitter
                            // receives no event from this callback.
                            response.error?.let {
                                lastSeen?.let { messageId ->
                                    controller.core.database.run(
                                            ChannelUpdateDatabaseAction(
                                                    channelId, messageId, controller
                                            )
                                    )
                                }
                                Logger.log(it)
                                emitter.tryOnError(it)
                            }
                        } ?: run {
                    // fromJson produced no model, so the same locally built requestNetworkError
                    // model as in onFailure takes its place.
                    val error = ResponseModel<ChannelUpdate.Response>(
                            method = request.method,
                            id = request.id,
                            version = request.version,
                            error = EndpointError.requestNetworkError
                    )
                    error.result?.let { result ->
                        try {
                            controller.core.database.run(
                                    ChannelUpdateInvoker(
                                            channelId, emitter,
                                            result, deliveryOption,
                                            snoozeTtl, lastDelivered,
                                            lastSeen, title,
                                            description, icon,
                                            visibility, isActive, pinnedId,
                                            unPinnedId, rolesAdd,
                                            rolesRemove, rolesUpdate,
                                            recipientsAdd,
                                            recipientsRemove,
                                            recipientsChangeRole,
                                            recipientsBlacklisted,
                                            recipientsWhitelisted,
                                            url, controller, addToBlacklist
                                    )
                            )
                        } catch (error: Exception) {
                            emitter.onError(error)
                            Logger.log("requestChannelUpdate", error)
                        }
                    }
                    error.error?.let {
                        lastSeen?.let { messageId ->
                            controller.core.database.run(
                                    ChannelUpdateDatabaseAction(
                                            channelId, messageId, controller
                                    )
                            )
                        }
                        Logger.log(it)
                        emitter.tryOnError(it)
                    }
                }
            } catch (error: Exception) {
                // Any exception from the try above lands here, whether from a malformed body or
                // from the decoded model's error branch. The subscriber then sees
                // requestNetworkError, and the original exception appears only in this log.
                Logger.log("${network.TAG}:decode", error, true)
                val response = ResponseModel<ChannelUpdate.Response>(
                        method = request.method,
                        id = request.id,
                        version = request.version,
                        error = EndpointError.requestNetworkError
                )
                // This handling matches the run block above, since the locally built model is the
                // same.
                response.result?.let { result ->
                    try {
                        controller.core.database.run(
                                ChannelUpdateInvoker(
                                        channelId, emitter,
                                        result, deliveryOption,
                                        snoozeTtl, lastDelivered,
                                        lastSeen, title,
                                        description, icon,
                                        visibility, isActive, pinnedId,
                                        unPinnedId, rolesAdd,
                                        rolesRemove, rolesUpdate,
                                        recipientsAdd,
                                        recipientsRemove,
                                        recipientsChangeRole,
                                        recipientsBlacklisted,
                                        recipientsWhitelisted,
                                        url, controller, addToBlacklist
                                )
                        )
                    } catch (error: Exception) {
                        emitter.onError(error)
                        Logger.log("requestChannelUpdate", error)
                    }
                }
                response.error?.let {
                    lastSeen?.let { messageId ->
                        controller.core.database.run(
                                ChannelUpdateDatabaseAction(
                                        channelId, messageId, controller
                                )
                        )
                    }
                    Logger.log(it)
                    emitter.tryOnError(it)
                }
            }
        } else {
            // Reached for a non-2xx status or a missing body. The body text, already logged above,
            // is never decoded, so the caller sees requestNetworkError whatever the server sent.
            val error = ResponseModel<ChannelUpdate.Response>(
                    method = request.method,
                    id = request.id,
                    version = request.version,
                    error = EndpointError.requestNetworkError
            )
            error.result?.let { result ->
                try {
                    // As in the other paths, a failure inside the invoker is reported through
                    // onError and does not skip the error block that follows.
                    controller.core.database.run(
                            ChannelUpdateInvoker(
                                    channelId, emitter,
                                    result, deliveryOption,
                                    snoozeTtl, lastDelivered,
                                    lastSeen, title,
                                    description, icon,
                                    visibility, isActive, pinnedId,
                                    unPinnedId, rolesAdd,
                                    rolesRemove, rolesUpdate,
                                    recipientsAdd,
                                    recipientsRemove,
                                    recipientsChangeRole,
                                    recipientsBlacklisted,
                                    recipientsWhitelisted,
                                    url, controller, addToBlacklist
                            )
                    )
                } catch (error: Exception) {
                    emitter.onError(error)
                    Logger.log("requestChannelUpdate", error)
                }
            }
            // The error field was set to requestNetworkError just above, so this block normally
            // reports the failed status to the subscriber.
            error.error?.let {
                lastSeen?.let { messageId ->
                    controller.core.database.run(
                            ChannelUpdateDatabaseAction(
                                    channelId, messageId, controller
                            )
                    )
                }
                // Unlike the catch blocks, which pass a tag and the exception, Logger receives the
                // endpoint error object itself here.
                Logger.log(it)
                emitter.tryOnError(it)
            }
        }
    }
}
