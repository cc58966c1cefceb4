/*
 * Decodes a raw response string for the presence request and reports it on an RxJava emitter,
 * acting as a callable that takes the text. A null string, a null decode or a thrown exception all
 * yield a model with requestDecodeError; otherwise the decoded model is used. A result updates the
 * AccountController with accountId's new presence before it is emitted and completed. An error
 * goes to tryOnError.
 */
package nexus.core.controllers

import io.reactivex.rxjava3.core.ObservableEmitter

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.account.SetPresence
import nexus.core.methods.publicmethods.PublicProfile
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

class SetPresenceResponseHandler(private val request: EndpointRequestType<*, *>,
                                 private val network: NetworkController,
                                 private val emitter: ObservableEmitter<SetPresence.Response>,
                                 private val accountId: String,
                                 private val accountController: AccountController
): (String?) -> Unit {
    override fun invoke(responseData: String?) {
        try {
            val response = ResponseModel<SetPresence.Response>(method = request.method,
                id = request.id, version = request.version,
                error = EndpointError.requestDecodeError)
            // The fallback model is built first, so a null input and a null return from fromJson
            // both resolve to the same requestDecodeError.
            val decodedResponse = if (responseData != null) network.core.json.adapter<ResponseModel<SetPresence.Response>>(
                SetPresenceResponseTypeToken2().type)
                .fromJson(responseData) ?: response else response
            decodedResponse.result?.let {
                accountController.accountUpdates(profiles = arrayOf(PublicProfile().apply {
                    accountID = this@SetPresenceResponseHandler.accountId
                    presence = it.presence
                }))
                emitter.onNext(it)
                emitter.onComplete()
            }
            // This is skipped if a result already completed the emitter, because tryOnError
            // ignores a terminated emitter.
            decodedResponse.error?.let { emitter.tryOnError(it) }
        } catch (e: Exception) {
            // The fourth argument is false only when the failing request is PostEndpointErrors
            // itself.
            Logger.log(network.TAG, e.message ?: e.toString(),
                request.method, request.method != PostEndpointErrors.method)
            val response = ResponseModel<SetPresence.Response>(method = request.method,
                id = request.id, version = request.version,
                error = EndpointError.requestDecodeError)
            response.result?.let {
                accountController.accountUpdates(profiles = arrayOf(PublicProfile().apply {
                    accountID = this@SetPresenceResponseHandler.accountId
                    presence = it.presence
                }))
                emitter.onNext(it)
                emitter.onComplete()
            }
            response.error?.let { emitter.tryOnError(it) }
        }
    }
}
