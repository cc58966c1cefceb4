/*
 * Turns the raw reply to a channel update request into a ResponseModel and acts on it. A non-null,
 * decodable string yields a parsed model, while a null string or a null decode yields a
 * decode-error model. A result goes, with all the requested change fields, to ChannelUpdateInvoker
 * run on the database. An error stores lastSeen, when given, through ChannelUpdateDatabaseAction
 * and fails the emitter. Any exception thrown along the way takes the same error path with
 * requestDecodeError.
 */
package nexus.chat

import io.reactivex.rxjava3.core.ObservableEmitter

import nexus.chat.methods.chat.ChannelUpdate
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.publicmethods.PublicChannel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

/**
 * Содержит методы обратного вызова, обрабатывает ошибки во время расшифровки
 */
internal class RequestDecodeCallback(
    private val request: EndpointRequestType<*, *>,
    private val networkController: NetworkController,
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
) : (String?) -> Unit {
    /**
     * Called with the raw reply body; a null body is handled the same way as one that cannot be
     * decoded.
     */
    override fun invoke(it: String?) {
        try {
            // The adapter is built for ResponseModel<ChannelUpdate.Response> from the type object
            // of ChannelUpdateResponseType. If fromJson returns null, a model is used instead that
            // carries only the request's method, id and version plus requestDecodeError.
            val response: ResponseModel<ChannelUpdate.Response> = if (it != null) {
                /** Обработчик ответа */
                (networkController.core.json.adapter<ResponseModel<ChannelUpdate.Response>>(nexus.chat.ChannelUpdateResponseType().type)
                    .fromJson(it)
                    ?: ResponseModel<ChannelUpdate.Response>(request.method, request.id, request.version,
                        error = EndpointError.requestDecodeError
                    ))
            } else {
                ResponseModel<ChannelUpdate.Response>(request.method, request.id, request.version,
                    error = EndpointError.requestDecodeError
                )
            }

            // On a result, ChannelUpdateInvoker gets the emitter, the result and every change
            // field this callback holds, and it runs on the database.
            response.result?.also {
                try {
                    controller.core.database.run(
                        ChannelUpdateInvoker(
                            channelId,
                            emitter,
                            it,
                            deliveryOption,
                            snoozeTtl,
                            lastDelivered,
                            lastSeen,
                            title,
                            description,
                            icon,
                            visibility,
                            isActive,
                            pinnedId,
                            unPinnedId,
                            rolesAdd,
                            rolesRemove,
                            rolesUpdate,
                            recipientsAdd,
                            recipientsRemove,
                            recipientsChangeRole,
                            recipientsBlacklisted,
                            recipientsWhitelisted,
                            url,
                            controller,
                            addToBlacklist,
                        )
                    )
                } catch (e: Exception) {
                    // A failure inside the invoker is reported to the subscriber here and not
                    // rethrown, so the outer catch does not run for it. Unlike tryOnError, onError
                    // passes the error to RxJava's global handler if the emitter is already
                    // disposed.
                    emitter.onError(e)
                    Logger.log("requestChannelUpdate", e)
                }
            }

            // A model can carry both a result and an error; both blocks then run, result first.
            response.error?.also { error ->
                if (lastSeen != null) {
                    // When lastSeen was given, it is still stored through
                    // ChannelUpdateDatabaseAction before the error goes out. This call has no try
                    // of its own, so if it throws, the outer catch below repeats this error path
                    // with requestDecodeError.
                    controller.core.database.run(
                        ChannelUpdateDatabaseAction(
                            channelId,
                            lastSeen,
                            controller
                        )
                    )
                }
                Logger.log(error)
                // tryOnError does nothing but return false if the subscriber has already gone.
                emitter.tryOnError(error)
            }

        } catch (e: Exception) {
            // The last argument is false only when the failing request is itself
            // PostEndpointErrors.
            Logger.log(networkController.TAG, e.message ?: e.toString(), request.method, !(request.method == PostEndpointErrors.method))

            // Any exception above, from decoding or from the lastSeen database call, ends here. It
            // is turned into a requestDecodeError model with the request's method, id and version.
            val response = ResponseModel<ChannelUpdate.Response>(request.method, request.id, request.version,
                error = EndpointError.requestDecodeError
            )

            // Same result handling as the success path above, applied to the fallback model.
            response.result?.also {
                try {
                    controller.core.database.run(
                        ChannelUpdateInvoker(
                            channelId,
                            emitter,
                            it,
                            deliveryOption,
                            snoozeTtl,
                            lastDelivered,
                            lastSeen,
                            title,
                            description,
                            icon,
                            visibility,
                            isActive,
                            pinnedId,
                            unPinnedId,
                            rolesAdd,
                            rolesRemove,
                            rolesUpdate,
                            recipientsAdd,
                            recipientsRemove,
                            recipientsChangeRole,
                            recipientsBlacklisted,
                            recipientsWhitelisted,
                            url,
                            controller,
                            addToBlacklist,
                        )
                    )
                } catch (e: Exception) {
                    emitter.onError(e)
                    Logger.log("requestChannelUpdate", e)
                }
            }

            response.error?.also { error ->
                if (lastSeen != null) {
                    // Unlike the first pass, this database call is guarded, so a second failure is
                    // only logged and the emitter is still failed below.
                    try {
                        controller.core.database.run(
                            ChannelUpdateDatabaseAction(
                                channelId,
                                lastSeen,
                                controller
                            )
                        )
                    } catch (e: Exception) {
                        Logger.log("requestChannelUpdate", e)
                    }
                }
                Logger.log(error)
                emitter.tryOnError(error)
            }
        }
    }
}
