/*
 * Handles set-email reply text that arrives as a string and ends the emitter with one outcome. A
 * parsed result starts a profile request, then calls onNext and onComplete; a parsed error goes to
 * tryOnError. Null text, a null parse or an exception uses a fallback built with
 * requestDecodeError, instead of the network error that SetEmailCallback uses.
 */
package nexus.core.controllers

import io.reactivex.rxjava3.core.ObservableEmitter
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.account.SetEmail
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

internal class SetEmailResponseHandler(
    private val request: EndpointRequestType<*, *>,
    private val networkController: NetworkController,
    private val accountController: AccountController,
    private val emitter: ObservableEmitter<SetEmail.Response>
): (String?) -> Unit {
    override fun invoke(responseData: String?) {
        try {
            // This fallback is built up front but is only used when the text is null or parses to
            // null.
            val response = ResponseModel<SetEmail.Response>(
                request.method,
                request.id,
                request.version,
                null,
                EndpointError.requestDecodeError
            )
            if (responseData != null) {
                val responseType = SetEmailResponseType2().type
                val adapter = networkController.core.json.adapter<ResponseModel<SetEmail.Response>>(responseType)
                // A non-null model ends the call at the return below; if it holds neither a result
                // nor an error, nothing is emitted.
                adapter.fromJson(responseData)?.let {
                    it.result?.let {
                        accountController.requestGetProfile(null)
                        emitter.onNext(it)
                        emitter.onComplete()
                    }
                    it.error?.let {
                        emitter.tryOnError(it)
                    }
                    return
                }
            }
            response.result?.let {
                accountController.requestGetProfile(null)
                emitter.onNext(it)
                emitter.onComplete()
            }
            response.error?.let {
                emitter.tryOnError(it)
            }
        } catch (ex: Exception) {
            // send is false only when the failing request is PostEndpointErrors itself; the method
            // name is passed along with the message.
            Logger.log(
                tag = networkController.TAG,
                message = ex.message ?: ex.toString(),
                method = request.method,
                send = (request.method != PostEndpointErrors.method)
            )
            val response = ResponseModel<SetEmail.Response>(
                request.method,
                request.id,
                request.version,
                null,
                EndpointError.requestDecodeError
            )
            response.result?.let {
                accountController.requestGetProfile(null)
                emitter.onNext(it)
                emitter.onComplete()
            }
            response.error?.let {
                emitter.tryOnError(it)
            }
        }
    }
}
