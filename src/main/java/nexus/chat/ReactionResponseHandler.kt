/*
 * Decodes the raw body of a reaction request and settles the observer. A decoded result triggers
 * the local reaction write, is then emitted, and the observer completes. A decoded error, an
 * undecodable body, a null body or a thrown exception ends the observer with an error. The
 * prebuilt decode-error model is the fallback whenever no response model is available.
 */
package nexus.chat

import io.reactivex.rxjava3.core.ObservableEmitter
import nexus.chat.methods.message.ReactionMessage
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.publicmethods.PublicMessage
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

/**
 * Holds the same request and reaction context as ReactionRequestCallback, so either one can drive
 * the same database write and observer signals.
 */
class ReactionResponseHandler(
        private val request: EndpointRequestType<*, *>,
        private val network: NetworkController,
        private val controller: MessageController,
        private val channelId: String,
        private val messageId: Long,
        private val observer: ObservableEmitter<ReactionMessage.Response>,
        private val action: PublicMessage.Reaction.Action,
        private val reaction: String,
): (String?) -> Unit {
    override fun invoke(
            responseData: String?
    ) {
        // Exceptions anywhere in this block, including from the adapter, the database runner or
        // onNext, land in the catch. The catch logs the failure, with the last flag false only
        // when this request is itself PostEndpointErrors, and reports a fresh requestDecodeError
        // model.
        try {
            // Prepared up front so that a null body and a null decode share the same
            // requestDecodeError outcome.
            val decodeErrorModel: ResponseModel<ReactionMessage.Response> =
                ResponseModel<ReactionMessage.Response>(
                    request.method,
                    request.id,
                    request.version,
                    null,
                    EndpointError.requestDecodeError
                )
            if (responseData != null) {
                // Decoding uses ReactionResponseTypeB to give the JSON adapter the full generic
                // type; the call may return null or throw, and a throw lands in the catch below.
                val responseModel: ResponseModel<ReactionMessage.Response>? =
                    network.core.json.adapter<ResponseModel<ReactionMessage.Response>>(
                        ReactionResponseTypeB().type
                    ).fromJson(responseData)

                // Fall back to the decode error model.
                (responseModel ?: decodeErrorModel).let {
                    // A result triggers the reaction write. The response payload itself is not
                    // stored; it goes to the observer, which then completes.
                    it.result?.let {
                        // The write uses only this handler's channel, message, action and
                        // reaction, so the same change is made whatever the server returned.
                        controller.core.database.run(
                            ReactionDatabaseUpdate(
                                channelId = channelId,
                                messageId = messageId,
                                observer = observer,
                                action = action,
                                controller = controller,
                                reaction = reaction
                            )
                        )
                        // If the model also carries an error, the tryOnError below finds the
                        // observer already completed and drops it.
                        observer.onNext(it)
                        observer.onComplete()
                    }
                    it.error?.let {

                        // Log error.
                        Logger.log(it)

                        // Propagate error with observer.
                        observer.tryOnError(it)
                    }
                }
            } else {
                // A null body goes straight to the prebuilt decode-error model.
                decodeErrorModel.let {
                    it.result?.let {
                        controller.core.database.run(
                            ReactionDatabaseUpdate(
                                channelId = channelId,
                                messageId = messageId,
                                observer = observer,
                                action = action,
                                controller = controller,
                                reaction = reaction
                            )
                        )
                    }
                    // The error is logged, then passed with tryOnError, which has no effect if the
                    // observer has already terminated.
                    it.error?.let {

                        // Log error.
                        Logger.log(it)

                        // Propagate error with observer.
                        observer.tryOnError(it)
                    }
                }
            }
        } catch(
                ex: Exception
        ) {

            // Log reaction response decode failure.
            Logger.log(
                network.TAG,
                ex.message ?: ex.toString(),
                request.method,
                request.method != PostEndpointErrors.method
            )

            // Set response model.
            val response: ResponseModel<ReactionMessage.Response> =
                ResponseModel<ReactionMessage.Response>(
                request.method,
                request.id,
                request.version,
                null,
                EndpointError.requestDecodeError
            )

            // Parse response model result.
            response.result?.let {
                controller.core.database.run(
                    ReactionDatabaseUpdate(
                        channelId = channelId,
                        messageId = messageId,
                        observer = observer,
                        action = action,
                        controller = controller,
                        reaction = reaction
                    )
                )
            }

            // Parse response error.
            response.error?.let {

                // Log error.
                Logger.log(it)

                // Propagate error with observer.
                observer.tryOnError(it)
            }
        }
    }
}
