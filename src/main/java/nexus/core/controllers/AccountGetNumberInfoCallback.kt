/*
 * Takes the OkHttp reply to an account info request and turns it into one outcome on an RxJava
 * emitter of AccountObject. A decoded response with a result goes to the database as an
 * AccountGetNumberInfoSaveAction, which saves the profile and emits it. A response with an error
 * is passed to emitter.tryOnError. Transport failures, non-2xx replies, empty bodies and decode
 * exceptions are each wrapped in a ResponseModel with EndpointError.requestNetworkError, so they
 * take the same result-or-error path.
 */
package nexus.core.controllers

import io.reactivex.rxjava3.core.ObservableEmitter

import java.io.IOException

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.account.AccountGetInfo
import nexus.core.models.AccountObject
import nexus.core.util.Logger

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

@Suppress("BlockingMethodInNonBlockingContext")
internal class AccountGetNumberInfoCallback(private val networkController: NetworkController,
                                            private val request: EndpointRequestType<*, *>,
                                            private val controller: AccountController,
                                            private val emitter: ObservableEmitter<AccountObject>) : Callback {

    /**
     * OkHttp calls this when no HTTP reply arrives, for example on a connection error or a
     * cancellation.
     */
    override fun onFailure(call: Call, e: IOException) {
        Logger.log("${networkController.TAG}:onFailure", e, true)
        (ResponseModel<AccountGetInfo.Response>(request.method, request.id, request.version, null, EndpointError.requestNetworkError)).also { response ->
            response.result?.also {
                controller.core.database.run(AccountGetNumberInfoSaveAction(controller, it, emitter))
            }.also {
                response.error?.also {
                    emitter.tryOnError(it)
                }
            }
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // string() reads the whole body and closes it, so it can be read only once, and every
        // branch below works from responseBody.
        val responseBody = response.body?.string()
        Logger.log(networkController.TAG, "responseBody: $responseBody")

        // isSuccessful means a code from 200 to 299; a 500 that has a body skips decoding and
        // reports requestNetworkError.
        if (response.isSuccessful && responseBody != null) {
            try {
                // The type token keeps the generic ResponseModel<AccountGetInfo.Response> type at
                // runtime; a null from fromJson becomes a requestNetworkError response.
                networkController.core.json.run {
                    @Suppress("RemoveExplicitTypeArguments")
                    this.adapter<ResponseModel<AccountGetInfo.Response>>(AccountGetNumberInfoResponseTypeToken().type).run {
                        (fromJson(responseBody)
                            ?: ResponseModel<AccountGetInfo.Response>(request.method, request.id, request.version, null, EndpointError.requestNetworkError)).also { decoded ->
                            decoded.result?.also {
                                controller.core.database.run(AccountGetNumberInfoSaveAction(controller, it, emitter))
                            }.also {
                                decoded.error?.also {
                                    emitter.tryOnError(it)
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // The try also encloses the save, so its exceptions arrive here too; decode
                // failures in this class report requestNetworkError, not requestDecodeError.
                Logger.log("${networkController.TAG}:decode", e, true)
                (ResponseModel<AccountGetInfo.Response>(request.method, request.id, request.version, null, EndpointError.requestNetworkError)).also { decodeError ->
                    decodeError.result?.also {
                        controller.core.database.run(AccountGetNumberInfoSaveAction(controller, it, emitter))
                    }.also {
                        decodeError.error?.also {
                            emitter.tryOnError(it)
                        }
                    }
                }
            }
        } else {
            (ResponseModel<AccountGetInfo.Response>(request.method, request.id, request.version, null, EndpointError.requestNetworkError)).also { netError ->
                netError.result?.also {
                    controller.core.database.run(AccountGetNumberInfoSaveAction(controller, it, emitter))
                }.also {
                    netError.error?.also {
                        emitter.tryOnError(it)
                    }
                }
            }
        }
    }

}
