package nexus.chat

import io.reactivex.rxjava3.core.ObservableEmitter
import java.io.IOException
import nexus.chat.methods.message.ReactionMessage
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.publicmethods.PublicMessage
import nexus.core.util.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * This OkHttp callback turns each outcome into a ResponseModel. A non-null result leads to the
 * reaction database write and then goes to the observer, which completes; a non-null error goes to
 * the observer.
 */
class ReactionRequestCallback(
    private val network: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val controller: MessageController,
    private val channelId: String,
    private val messageId: Long,
    private val observer: ObservableEmitter<ReactionMessage.Response>,
    private val action: PublicMessage.Reaction.Action,
    private val reaction: String
): Callback {

    /**
     * A transport failure is reported as requestNetworkError with no result.
     */
    override fun onFailure(
        call: Call,
        e: IOException
    ) {

        // Log reaction request failure.
        Logger.log(network.TAG + ":onFailure", e, true)

        // Set response model.
        val response: ResponseModel<ReactionMessage.Response> =
            ResponseModel<ReactionMessage.Response>(
                request.method,
                request.id,
                request.version,
                null,
                EndpointError.requestNetworkError
            )

        // Update database with reaction mutations.
        response.result?.let {
            // Only a model with a non-null result mutates the stored reactions.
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

    /**
     * A reply counts as usable only with a 2xx status and a readable body. Everything else becomes
     * requestNetworkError.
     */
    override fun onResponse(
        call: Call,
        response: Response
    ) {

        // Read response body.
        val responseData: String? = response.body?.string()

        // Log the reaction response.
        Logger.log(network.TAG, "responseBody: $responseData")

        // Check response is successful.
        if (response.isSuccessful && responseData != null) {
            // Decode exceptions are caught here, so a malformed body is reported through the
            // observer rather than thrown on the OkHttp thread.
            try {

                // A decoded model may carry both a result and an error. Each is handled on its
                // own, so both the write and the error can happen.
                val responseModel: ResponseModel<ReactionMessage.Response>? =
                    network.core.json.adapter<ResponseModel<ReactionMessage.Response>>(
                        ReactionResponseType().type
                    ).fromJson(responseData)

                // If the responseModel is not null.
                if (responseModel != null) {

                    // Parse result.
                    responseModel.result?.let {

                        // Update database with reaction mutations.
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

                        // Hand the result to the observer and complete it.
                        observer.onNext(it)
                        observer.onComplete()
                    }

                    // Parse response error.
                    responseModel.error?.let {

                        // Log response error.
                        Logger.log(it)

                        // Propagate errors via observer.
                        observer.tryOnError(it)
                    }
                } else {

                    // Set response model.
                    val decodeErrorModel:
                            ResponseModel<ReactionMessage.Response> =
                        ResponseModel(
                            request.method,
                            request.id,
                            request.version,
                            null,
                            EndpointError.requestNetworkError
                        )

                    // Update database with reaction mutations.
                    decodeErrorModel.result?.let{
                        // A null decode result is treated the same as a network error.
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
                    decodeErrorModel.error?.let {

                        // Log error.
                        Logger.log(it)

                        // Propagate error with observer.
                        observer.tryOnError(it)
                    }
                }
            } catch (ex: Exception) {

                // Log response model decode failure.
                Logger.log(network.TAG + ":decode", ex, true)

                // Set response model.
                val decodeErrorModel: ResponseModel<ReactionMessage.Response> =
                    ResponseModel(
                        request.method,
                        request.id,
                        request.version,
                        null,
                        EndpointError.requestNetworkError
                    )

                // Update database with reaction mutations.
                decodeErrorModel.result?.let{
                    // A decode exception leads to the same network-error model as a null decode.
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
                decodeErrorModel.error?.let {

                    // Log error.
                    Logger.log(it)

                    // Propagate error with observer.
                    observer.tryOnError(it)
                }
            }
        } else {

            // Set response model.
            val responseNotSuccessfulModel:
                    ResponseModel<ReactionMessage.Response> =
                ResponseModel<ReactionMessage.Response>(
                    request.method,
                    request.id,
                    request.version,
                    null,
                    EndpointError.requestNetworkError
                )

            // Update database with reaction mutations.
            responseNotSuccessfulModel.result?.let{
                // A non-2xx status or a missing body also maps to requestNetworkError.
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
            responseNotSuccessfulModel.error?.let {

                // Log error.
                Logger.log(it)

                // Propagate error with observer.
                observer.tryOnError(it)
            }
        }
    }
}
