/*
 * Turns the OkHttp reply to a message-status request into a result or an error on an RxJava
 * emitter of account-to-int maps. Every path (transport failure, non-success status, undecodable
 * body, decoded body) ends in a ResponseModel<GetMessageStatus.Response>. If that model has a
 * result, its account IDs are looked up through controller.core.account.getAccounts and the output
 * goes to SeenAccountsConsumer. If it has an error, the error is logged and sent through
 * tryOnError. Each fallback model built here carries EndpointError.requestNetworkError.
 */
package nexus.chat

import nexus.core.models.AccountObject
import com.squareup.moshi.JsonAdapter
import io.reactivex.rxjava3.core.ObservableEmitter
import java.io.IOException
import java.lang.reflect.Type
import nexus.chat.methods.message.GetMessageStatus
import nexus.core.controllers.NetworkController
import nexus.core.controllers.account
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class MessageSeenCallback(
        private val networkController: NetworkController,
        private val request: EndpointRequestType<*, *>,
        private val controller: MessageController,
        private val emitter: ObservableEmitter<HashMap<AccountObject, Int>>
) : Callback {
    /**
     * OkHttp calls this when the call could not complete, for example on a connection failure,
     * cancellation or timeout. No body exists, so the model is built only from the request's
     * method, id and version.
     */
    override fun onFailure(call: Call, e: IOException) {
        Logger.log("${networkController.tag}:onFailure", e, true)
        val response: ResponseModel<GetMessageStatus.Response> = ResponseModel(
                method = request.method,
                id     = request.id,
                version= request.version,
                error  = EndpointError.requestNetworkError
        )
        response.result?.apply {
            val accounts = hashMapOf<AccountObject, Int>()
            // Each entry of accountIds gives one accountID, so the lookup gets one ID per entry,
            // with duplicates kept. Lookup failures go to SeenAccountsErrorConsumer, which shares
            // the same emitter.
            controller.core.account.getAccounts(accountIds.map { accountStatus -> accountStatus.accountID }.toTypedArray()).subscribe(
                    SeenAccountsConsumer(this, emitter, accounts),
                    SeenAccountsErrorConsumer(emitter)
            )
        }
        response.error?.apply {
            Logger.log(this)
            // Unlike onError, tryOnError does not pass the error to the global RxJava error
            // handler when the subscriber has already disposed.
            emitter.tryOnError(this)
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // string() reads the whole body into memory and closes it, so it can be read only once. A
        // missing body gives null, which the check below treats like a failed status.
        val responseString: String? = response.body?.string()
        Logger.log(networkController.tag, "responseBody: $responseString")
        // isSuccessful is true only for status codes 200 to 299. A 404 that has a body still takes
        // the else branch.
        if (response.isSuccessful && responseString != null) {
            try {
                val responseType = MessageSeenResponseType()
                val type: Type = responseType.getType()
                val jsonAdapter: JsonAdapter<ResponseModel<GetMessageStatus.Response>> = networkController.core.json.adapter(type)
                // Moshi returns null when the body is the JSON literal null. That case gets the
                // same network-error model as a failed call.
                val result = (jsonAdapter.fromJson(responseString)
                        ?: ResponseModel(
                                method = request.method,
                                id     = request.id,
                                version= request.version,
                                error  = EndpointError.requestNetworkError
                        ))
                result.result?.apply {
                    val accounts = hashMapOf<AccountObject, Int>()
                    controller.core.account.getAccounts(accountIds.map { accountStatus -> accountStatus.accountID }.toTypedArray()).subscribe(
                            SeenAccountsConsumer(this, emitter, accounts),
                            SeenAccountsErrorConsumer(emitter)
                    )
                }
                result.error?.apply {
                    Logger.log(this)
                    emitter.tryOnError(this)
                }
            } catch (e: Exception) {
                // Malformed JSON or fields that don't match the model land here.
                // MessageSeenResponseHandler reports this case as requestDecodeError, but this
                // path still reports requestNetworkError.
                Logger.log("${networkController.tag}:decode", e, true)
                val result: ResponseModel<GetMessageStatus.Response> = ResponseModel(
                        method = request.method,
                        id     = request.id,
                        version= request.version,
                        error  = EndpointError.requestNetworkError
                )
                result.result?.apply {
                    val accounts = hashMapOf<AccountObject, Int>()
                    controller.core.account.getAccounts(accountIds.map { accountStatus -> accountStatus.accountID }.toTypedArray()).subscribe(
                            SeenAccountsConsumer(this, emitter, accounts),
                            SeenAccountsErrorConsumer(emitter)
                    )
                }
                result.error?.apply {
                    Logger.log(this)
                    emitter.tryOnError(this)
                }
            }
        } else {
            val result: ResponseModel<GetMessageStatus.Response> = ResponseModel(
                    method = request.method,
                    id     = request.id,
                    version= request.version,
                    error  = EndpointError.requestNetworkError
            )
            result.result?.apply {
                val accounts = hashMapOf<AccountObject, Int>()
                controller.core.account.getAccounts(accountIds.map { accountStatus -> accountStatus.accountID }.toTypedArray()).subscribe(
                        SeenAccountsConsumer(this, emitter, accounts),
                        SeenAccountsErrorConsumer(emitter)
                )
            }
            result.error?.apply {
                Logger.log(this)
                emitter.tryOnError(this)
            }
        }
    }
}
