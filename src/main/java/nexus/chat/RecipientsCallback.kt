/*
 * Handles the OkHttp outcome of a GetRecipientsOfChannel request and reports it on the shared Rx
 * emitter. A transport failure, a non-success status, a missing body, a body that decodes to null,
 * or an exception while decoding each ends in EndpointError.requestNetworkError passed to
 * emitter.tryOnError. When a decoded model has a result, its recipients' account IDs are looked up
 * through controller.core.account.getAccounts. That lookup is subscribed with
 * RecipientMembersConsumer, which receives both the decoded result and the emitter. Every model
 * built here copies method, id and version from the request, so each error stays tied to the call
 * that produced it.
 */
package nexus.chat

import nexus.chat.models.ChannelMemberObject
import nexus.core.controllers.account
import com.squareup.moshi.JsonAdapter

import io.reactivex.rxjava3.core.ObservableEmitter

import java.io.IOException

import nexus.chat.methods.chat.GetRecipientsOfChannel
import nexus.core.controllers.NetworkController
import nexus.core.controllers.getAccount
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Recipients method Callback method.
 *
 * @property networkController [nexus.core.controllers.NetworkController] network controller.
 * @property request [nexus.core.methods.EndpointRequestType] request.
 * @property controller [ChannelController] channel controller.
 * @property emitter [ObservableEmitter] Rx emitter.
 */
internal class RecipientsCallback(
    private val networkController: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val controller: ChannelController,
    private val emitter: ObservableEmitter<List<ChannelMemberObject>>
): Callback {

    /**
     * Called when the GetRecipients request could not be executed due to cancellation, a connectivity problem or timeout.
     *
     * @param call [okhttp3.Call] call.
     * @param e [java.io.IOException] exception.
     */
    override fun onFailure(call: Call, e: IOException) {
        // The exception is logged under the tag with an :onFailure suffix, which separates it from
        // the :decode entries that onResponse writes.
        Logger.log("${networkController.TAG}:onFailure", e, true)

        // The model echoes the request's method, id and version with a null result, so a failure
        // here leads to requestNetworkError being emitted below.
        val response =
            ResponseModel<GetRecipientsOfChannel.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                result = null,
                error = EndpointError.requestNetworkError
            )

        response.result?.let { result ->
            controller.core.account
                .getAccounts(
                    accountIds =
                    result.recipients.map { recipient -> recipient.accountID }.toTypedArray()
                )
                .subscribe(RecipientMembersConsumer(resp = result, emitter = emitter))
        }

        response.error?.let { error ->
            Logger.log(error)
            // tryOnError is used because the emitter may already be disposed or terminated; in
            // that case RxJava returns false and drops the error instead of routing it to the
            // global error handler.
            emitter.tryOnError(error)
        }
    }

    /**
     * Called when the GetRecipients response is received.
     *
     * @param call [okhttp3.Call] call.
     * @param response [okhttp3.Response] response.
     */
    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        val responseBody = response.body
        // ResponseBody.string() consumes and closes the body, so it is read once here and reused
        // for logging and decoding; the read sits before the try block, so an IOException from
        // reading leaves the method as declared by @Throws rather than reaching the catch.
        val responseBodyString = responseBody?.string()

        Logger.log(networkController.TAG, "responseBody: $responseBodyString")

        // A non-2xx status counts as a network error even when a body exists; for example, a 500
        // with a JSON error payload is logged above but never decoded, and the caller gets
        // requestNetworkError.
        if (!response.isSuccessful || responseBodyString == null) {
            val responseModel =
                ResponseModel<GetRecipientsOfChannel.Response>(
                    method = request.method,
                    id = request.id,
                    version = request.version,
                    result = null,
                    error = EndpointError.requestNetworkError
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

            return
        }

        try {
            // The TypeToken subclass captures the full parameterized type
            // ResponseModel<GetRecipientsOfChannel.Response>, which the Moshi adapter needs in
            // order to decode the generic result field.
            val resType = ResponseRecipientsType().type
            val jsonAdapter: JsonAdapter<ResponseModel<GetRecipientsOfChannel.Response>> =
                networkController.core.json.adapter(resType)
            // fromJson returns null for a body that is the JSON literal null; malformed JSON or a
            // type mismatch throws instead, and the catch block handles it.
            val decoded = jsonAdapter.fromJson(responseBodyString)

            if (decoded != null) {
                // A decoded model may carry both result and error; the result goes to
                // RecipientMembersConsumer first, then the error is emitted.
                decoded.result?.let { result ->
                    controller.core.account
                        .getAccounts(
                            accountIds =
                            result.recipients.map { recipient -> recipient.accountID }.toTypedArray()
                        )
                        .subscribe(
                            RecipientMembersConsumer(resp = result, emitter = emitter),
                            { throwable -> emitter.tryOnError(throwable) }
                        )
                }

                // A server error in the decoded model is emitted as-is, so the caller sees the
                // server's EndpointError rather than requestNetworkError.
                decoded.error?.let { error ->
                    Logger.log(error)
                    emitter.tryOnError(error)
                }

            } else {
                // A body that decoded to null is reported as requestNetworkError, the same as a
                // failed transport.
                val responseModel =
                    ResponseModel<GetRecipientsOfChannel.Response>(
                        method = request.method,
                        id = request.id,
                        version = request.version,
                        result = null,
                        error = EndpointError.requestNetworkError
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
        } catch (exception: Exception) {
            // The failure is logged with a :decode suffix, but the error emitted below is still
            // requestNetworkError. The response function for this method reports
            // requestDecodeError in the same case.
            Logger.log("${networkController.TAG}:decode", exception, true)

            val responseModel =
                ResponseModel<GetRecipientsOfChannel.Response>(
                    method = request.method,
                    id = request.id,
                    version = request.version,
                    result = null,
                    error = EndpointError.requestNetworkError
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
