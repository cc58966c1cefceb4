/*
 * Decodes a raw GetRecipientsOfChannel response string, received as a (String?) -> Unit callback,
 * and reports the outcome on the Rx emitter. The recipient account IDs of a decoded result go to
 * controller.core.account.getAccounts. That call is subscribed with RecipientMembersConsumer plus
 * an error handler that forwards lookup failures to tryOnError. Null input, a body that decodes to
 * null, and any exception during decoding all end in EndpointError.requestDecodeError. A server
 * error inside the decoded model is emitted unchanged.
 */
package nexus.chat

import nexus.chat.models.ChannelMemberObject
import nexus.core.controllers.account
import com.squareup.moshi.JsonAdapter

import io.reactivex.rxjava3.core.ObservableEmitter

import nexus.chat.methods.chat.GetRecipientsOfChannel
import nexus.core.controllers.NetworkController
import nexus.core.controllers.getAccount
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

/**
 * Recipients response function.
 *
 * @property request [nexus.core.methods.EndpointRequestType] request.
 * @property networkController [nexus.core.controllers.NetworkController] network controller.
 * @property controller [ChannelController] channel controller.
 * @property emitter [ObservableEmitter] Rx emitter.
 */
internal class RecipientsResponseFunction(
    private val request: EndpointRequestType<*, *>,
    private val networkController: NetworkController,
    private val controller: ChannelController,
    private val emitter: ObservableEmitter<List<ChannelMemberObject>>
): (String?) -> Unit {

    /**
     * Response function.
     */
    override fun invoke(responseData: String?) {
        try {
            // The model is built before decoding so it can serve as the fallback for both null
            // input and a null decode result; it copies method, id and version from the request.
            val responseModel =
                ResponseModel<GetRecipientsOfChannel.Response>(
                    method = request.method,
                    id = request.id,
                    version = request.version,
                    result = null,
                    error = EndpointError.requestDecodeError
                )

            if (responseData != null) {
                val type = ResponseRecipientsType().type
                val jsonAdapter: JsonAdapter<ResponseModel<GetRecipientsOfChannel.Response>> =
                    networkController.core.json.adapter(type)
                // Because of the elvis fallback, a body that is the JSON literal null produces
                // requestDecodeError, the same as a missing body.
                val response = jsonAdapter.fromJson(responseData) ?: responseModel

                // The result is forwarded before any error, so a model with both reaches
                // RecipientMembersConsumer and then tryOnError.
                response.result?.let { result ->
                    controller.core.account
                        .getAccounts(
                            accountIds =
                            result.recipients.map { recipient -> recipient.accountID }.toTypedArray()
                        )
                        .subscribe(
                            RecipientMembersConsumer(resp = result, emitter = emitter),
                            { error -> emitter.tryOnError(error) }
                        )
                }

                // tryOnError drops this error if the lookup's error handler has already terminated
                // the emitter, so the subscriber receives at most one terminal error.
                response.error?.let { error ->
                    Logger.log(error)
                    emitter.tryOnError(error)
                }
            } else {
                responseModel.result?.let { result ->
                    controller.core.account
                        .getAccounts(
                            accountIds =
                            result.recipients.map { recipient -> recipient.accountID }.toTypedArray()
                        )
                        .subscribe(RecipientMembersConsumer(resp = result, emitter = emitter))
                }

                responseModel.error?.let { error ->
                    Logger.log(error)
                    emitter.tryOnError(error)
                }
            }

        } catch (exception: Exception) {
            // The log entry uses the exception message, or its toString when the message is null,
            // together with the method name; the last argument is false only when this request's
            // method is PostEndpointErrors.method.
            Logger.log(
                networkController.TAG,
                exception.message ?: exception.toString(),
                request.method,
                request.method != PostEndpointErrors.method
            )

            // Every exception caught here, including an IOException or JsonDataException from
            // fromJson, reaches the caller as requestDecodeError.
            val responseModel =
                ResponseModel<GetRecipientsOfChannel.Response>(
                    method = request.method,
                    id = request.id,
                    version = request.version,
                    result = null,
                    error = EndpointError.requestDecodeError
                )

            responseModel.result?.let { result ->
                controller.core.account
                    .getAccounts(
                        accountIds =
                        result.recipients.map { recipient -> recipient.accountID }.toTypedArray()
                    )
                    .subscribe(RecipientMembersConsumer(resp = result, emitter = emitter))
            }

            responseModel.error?.let { error ->
                Logger.log(error)
                emitter.tryOnError(error)
            }
        }
    }
}
