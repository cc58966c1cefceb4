/*
 * Decodes a raw account info response string into a ResponseModel and delivers it to an RxJava
 * emitter, either saving and emitting the profile or signalling the error. A null string, a null
 * decode result and any thrown exception each become a response with
 * EndpointError.requestDecodeError, which reaches the emitter through tryOnError.
 */
package nexus.core.controllers

import io.reactivex.rxjava3.core.ObservableEmitter

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.account.AccountGetInfo
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.models.AccountObject
import nexus.core.util.Logger

internal class AccountGetNumberInfoResponseDecodeAction(private val request: EndpointRequestType<*, *>,
                                                        private val networkController: NetworkController,
                                                        private val controller: AccountController,
                                                        private val emitter: ObservableEmitter<AccountObject>) : (String?) -> Unit {

    override fun invoke(responseData: String?) {
        try {
            // It is built up front so that the null-string case and a null from fromJson can share
            // it.
            val decodeError = ResponseModel<AccountGetInfo.Response>(request.method, request.id, request.version, null, EndpointError.requestDecodeError)
            (responseData?.run {
                networkController.core.json.run {
                    @Suppress("RemoveExplicitTypeArguments")
                    this.adapter<ResponseModel<AccountGetInfo.Response>>(AccountGetNumberInfoDecodeResponseTypeToken().type).run {
                        fromJson(responseData) ?: decodeError
                    }
                }
            } ?: decodeError).also { response ->
                response.result?.also {
                    // The save runs through the database as AccountGetNumberInfoSaveAction, which
                    // emits the stored profile and then completes.
                    controller.core.database.run(AccountGetNumberInfoSaveAction(controller, it, emitter))
                }.also {
                    response.error?.also {
                        emitter.tryOnError(it)
                    }
                }
            }
        } catch (e: Exception) {
            // The try also encloses the database save, so its exceptions arrive here too; the last
            // Logger flag is false only when the failed request is PostEndpointErrors itself.
            Logger.log(networkController.TAG, e.message ?: e.toString(), request.method, request.method != PostEndpointErrors.method)
            (ResponseModel<AccountGetInfo.Response>(request.method, request.id, request.version, null, EndpointError.requestDecodeError)).also { response ->
                response.result?.also {
                    controller.core.database.run(AccountGetNumberInfoSaveAction(controller, it, emitter))
                }.also {
                    response.error?.also {
                        emitter.tryOnError(it)
                    }
                }
            }
        }
    }

}
