/*
 * Decodes the raw text of a profile response and settles the current-account emitter from it. Null
 * text, or any exception while decoding or handling the result, yields a model carrying only
 * method, id, version and requestDecodeError. That model is checked the same way as a decoded one:
 * a result with a profile goes to SaveProfileAction, a result without one fails with
 * currentAccountSettingsNotFound, and an error fails with currentAccountNotFound.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken

import io.reactivex.rxjava3.core.ObservableEmitter
import nexus.core.models.AccountObject

import nexus.core.NCPCore
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.account.GetProfile
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

internal class CurrentAccountDecodeHandler(
    private val request: EndpointRequestType<*, *>,
    private val networkController: NetworkController,
    private val accountController: AccountController,
    private val emitter: ObservableEmitter<AccountObject>
) : (String?) -> Unit {
    override fun invoke(responseData: String?) {
        try {
            // Built before decoding so that a null responseData falls back to it through the elvis
            // below.
            val error = ResponseModel<GetProfile.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestDecodeError
            )
            (responseData
                ?.let {
                    val typeReference = object : TypeToken<ResponseModel<GetProfile.Response>>() {}
                    networkController
                        .core
                        .json
                        .adapter<ResponseModel<GetProfile.Response>>(typeReference.type)
                        .fromJson(it)
                } ?: error
            ).also { value ->
                value.result?.let { result ->
                    result.profile?.let {
                        NCPCore.instance.database.run(
                            SaveProfileAction(
                                controller = accountController,
                                profile = it,
                                emitter = emitter
                            )
                        )
                    } ?: emitter.onError(AccountController.AccountErrors.currentAccountSettingsNotFound.error)
                }
                value.error?.let {
                    // This uses onError, not tryOnError; if the result branch already terminated
                    // the emitter, RxJava routes this error to its global handler.
                    emitter.onError(AccountController.AccountErrors.currentAccountNotFound.error)
                }
            }
        } catch (ex: Exception) {
            // send is false only when the failing request is PostEndpointErrors itself; the
            // message falls back to toString when the exception has none.
            Logger.log(
                tag = networkController.TAG,
                message = ex.message ?: ex.toString(),
                method = request.method,
                send = request.method != PostEndpointErrors.method
            )
            // An exception from the save or emitter calls inside the try also ends here, so the
            // decode-error checks can run after partial handling.
            ResponseModel<GetProfile.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestDecodeError
            ).also { value ->
                value.result?.let { result ->
                    result.profile?.let {
                        NCPCore.instance.database.run(
                            SaveProfileAction(
                                controller = accountController,
                                profile = it,
                                emitter = emitter
                            )
                        )
                    } ?: emitter.onError(AccountController.AccountErrors.currentAccountSettingsNotFound.error)
                }
                value.error?.let {
                    emitter.onError(AccountController.AccountErrors.currentAccountNotFound.error)
                }
            }
        }
    }
}
