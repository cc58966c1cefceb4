/*
 * Decodes a message-status reply given as a string and reports it on an RxJava emitter of
 * account-to-int maps. It is a (String?) -> Unit, so it can be passed wherever a string callback
 * is expected. Missing data, a JSON null and any exception thrown inside the try all end in a
 * ResponseModel carrying EndpointError.requestDecodeError. If a model has a result, its account
 * IDs are resolved through getAccounts and passed to SeenAccountsConsumer. If it has an error, the
 * error is logged and emitted with tryOnError.
 */
package nexus.chat

import nexus.core.models.AccountObject
import com.squareup.moshi.JsonAdapter
import io.reactivex.rxjava3.core.ObservableEmitter
import java.lang.reflect.Type
import nexus.chat.methods.message.GetMessageStatus
import nexus.core.controllers.NetworkController
import nexus.core.controllers.account
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

class MessageSeenResponseHandler(
        private val request: EndpointRequestType<*, *>,
        private val networkController: NetworkController,
        private val controller: MessageController,
        private val emitter: ObservableEmitter<HashMap<AccountObject, Int>>
) : (String?) -> Unit {
    override fun invoke(responseData: String?) {
        try {
            // Used when there is no data or it doesn't decode
            val error = ResponseModel<GetMessageStatus.Response>(
                    method = request.method,
                    id     = request.id,
                    version= request.version,
                    error  = EndpointError.requestDecodeError
            )
            // The Moshi adapter is built on each call from the type captured by
            // MessageSeenResponseType. When fromJson returns null, as it does for the body null,
            // the prepared error model is used instead.
            val responseModel: ResponseModel<GetMessageStatus.Response>? = if (responseData != null) {
                val responseType = MessageSeenResponseType()
                val type: Type = responseType.getType()
                val jsonAdapter: JsonAdapter<ResponseModel<GetMessageStatus.Response>> = networkController.core.json.adapter(type)
                jsonAdapter.fromJson(responseData) ?: error
            } else {
                error
            }
            responseModel?.result?.apply {
                val accounts = hashMapOf<AccountObject, Int>()
                controller.core.account.getAccounts(accountIds.map { accountStatus -> accountStatus.accountID }.toTypedArray()).subscribe(SeenAccountsConsumer(this, emitter, accounts), SeenAccountsErrorConsumer(emitter))
            }
            responseModel?.error?.apply {
                Logger.log(this)
                emitter.tryOnError(this)
            }
        } catch (e: Exception) {
            // send is false only when the failing request's method is PostEndpointErrors.method,
            // so that endpoint's own failures are logged with send off.
            Logger.log(networkController.tag, e.message ?: e.toString(), method = request.method, send = (request.method != PostEndpointErrors.method))
            val responseModel = ResponseModel<GetMessageStatus.Response>(
                    method = request.method,
                    id     = request.id,
                    version= request.version,
                    error  = EndpointError.requestDecodeError
            )
            responseModel.result?.apply {
                val accounts = hashMapOf<AccountObject, Int>()
                controller.core.account.getAccounts(accountIds.map { accountStatus -> accountStatus.accountID }.toTypedArray()).subscribe(SeenAccountsConsumer(this, emitter, accounts), SeenAccountsErrorConsumer(emitter))
            }
            responseModel.error?.apply {
                Logger.log(this)
                emitter.tryOnError(this)
            }
        }
    }
}
