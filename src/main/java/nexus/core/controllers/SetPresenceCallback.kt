/*
 * Turns the outcome of an HTTP call for the presence request into a single event on an RxJava
 * emitter. OkHttp calls onFailure on an I/O error, or onResponse with a reply. A 2xx reply with a
 * body is decoded into a ResponseModel using SetPresenceResponseTypeToken, and any other outcome
 * becomes a model carrying requestNetworkError. Every path then takes the same step: a result
 * first updates the AccountController with a PublicProfile for accountId holding the returned
 * presence, and is then emitted and completed. An error goes to tryOnError instead.
 */
package nexus.core.controllers

import io.reactivex.rxjava3.core.ObservableEmitter

import java.io.IOException

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.account.SetPresence
import nexus.core.methods.publicmethods.PublicProfile
import nexus.core.util.Logger

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class SetPresenceCallback(private val network: NetworkController,
                          private val request: EndpointRequestType<*, *>,
                          private val emitter: ObservableEmitter<SetPresence.Response>,
                          private val accountId: String, private val accountController: AccountController
):
    Callback {
    /**
     * No response exists here, so the request's method, id and version go into the error model to
     * name the failed call.
     */
    override fun onFailure(call: Call, e: IOException) {
        Logger.log("${network.TAG}:onFailure", e, true)
        val response =
            ResponseModel<SetPresence.Response>(method = request.method, id = request.id, version = request.version,
                error = EndpointError.requestNetworkError)
        // Runs only when the model holds a result; accountUpdates is called before onNext, so the
        // controller gets the presence before subscribers do.
        response.result?.let {
            accountController.accountUpdates(profiles = arrayOf(PublicProfile().apply {
                accountID = this@SetPresenceCallback.accountId
                presence = it.presence
            }))
            emitter.onNext(it)
            emitter.onComplete()
        }
        // tryOnError does nothing on a completed or disposed emitter, so an error sent alongside a
        // result is dropped.
        response.error?.let { emitter.tryOnError(it) }
    }

    override fun onResponse(call: Call, response: Response) {
        // string() reads the whole body and closes it, so the text is read once and reused for
        // both the log and the decoder.
        val responseBody = response.body?.string()
        Logger.log(tag = network.TAG, message = "responseBody: $responseBody")
        // A non-2xx status or a missing body skips decoding and reports requestNetworkError,
        // discarding whatever the body said.
        if (response.isSuccessful && responseBody != null) {
            try {
                val decodedResponse: ResponseModel<SetPresence.Response>? =
                    network.core.json.adapter<ResponseModel<SetPresence.Response>>(
                        SetPresenceResponseTypeToken().type
                    ).fromJson(
                        responseBody
                    )
                // A null decode falls back to the same requestNetworkError model as a transport
                // failure.
                if (decodedResponse != null) {
                    decodedResponse.result?.let {
                        accountController.accountUpdates(profiles = arrayOf(PublicProfile().apply {
                            accountID = this@SetPresenceCallback.accountId
                            presence = it.presence
                        }))
                        emitter.onNext(it)
                        emitter.onComplete()
                    }
                    // With neither a result nor an error present, nothing is emitted and the
                    // emitter stays open.
                    decodedResponse.error?.let { emitter.tryOnError(it) }
                } else {
                    val response = ResponseModel<SetPresence.Response>(method = request.method,
                        id = request.id, version = request.version,
                        error = EndpointError.requestNetworkError)
                    response.result?.let {
                        accountController.accountUpdates(profiles = arrayOf(PublicProfile().apply {
                            accountID = this@SetPresenceCallback.accountId
                            presence = it.presence
                        }))
                        emitter.onNext(it)
                        emitter.onComplete()
                    }
                    response.error?.let { emitter.tryOnError(it) }
                }
            } catch (e: java.lang.Exception) {
                // Any exception in the try block, whether from decoding or from accountUpdates,
                // lands here and is reported as requestNetworkError.
                Logger.log("${network.TAG}:decode", e, true)
                val response = ResponseModel<SetPresence.Response>(method = request.method,
                    id = request.id, version = request.version,
                    error = EndpointError.requestNetworkError)
                response.result?.let {
                    accountController.accountUpdates(profiles = arrayOf(PublicProfile().apply {
                        accountID = this@SetPresenceCallback.accountId
                        presence = it.presence
                    }))
                    emitter.onNext(it)
                    emitter.onComplete()
                }
                response.error?.let { emitter.tryOnError(it) }
            }
        } else {
            val response = ResponseModel<SetPresence.Response>(method = request.method,
                id = request.id, version = request.version,
                error = EndpointError.requestNetworkError)
            response.result?.let {
                accountController.accountUpdates(profiles = arrayOf(PublicProfile().apply {
                    accountID = this@SetPresenceCallback.accountId
                    presence = it.presence
                }))
                emitter.onNext(it)
                emitter.onComplete()
            }
            response.error?.let { emitter.tryOnError(it) }
        }
    }
}
