/*
 * Handles the HTTP outcome of a current-account profile request and turns every outcome into a
 * ResponseModel that is checked the same way. A transport failure, a non-success status or null
 * body, a body that decodes to null, and a decode exception each build a fallback model that
 * carries only the request's method, id, version and requestNetworkError. A decoded body uses the
 * server's model instead. For any model, a result with a profile goes to SaveProfileAction with
 * the emitter, a result without one fails with currentAccountSettingsNotFound, and a present error
 * fails with currentAccountNotFound.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken

import io.reactivex.rxjava3.core.ObservableEmitter
import nexus.core.models.AccountObject

import java.io.IOException

import nexus.core.NCPCore
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.account.GetProfile
import nexus.core.util.Logger

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * The request is read only for its method, id and version, which are copied into every fallback
 * model so it matches the request that was sent.
 */
internal class CurrentAccountCallback(
    private val networkController: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val accountController: AccountController,
    private val emitter: ObservableEmitter<AccountObject>
) : Callback {
    /**
     * OkHttp calls this when the call could not complete, so there is no body and only the
     * fallback model can be checked.
     */
    override fun onFailure(call: Call, e: IOException) {
        Logger.log("${networkController.TAG}:onFailure", e, true)
        ResponseModel<GetProfile.Response>(
            method = request.method,
            id = request.id,
            version = request.version,
            error = EndpointError.requestNetworkError
        ).result?.let { result ->
            result.profile?.let {
                // The emitter is passed into SaveProfileAction rather than used here, so
                // delivering the saved account is left to that action.
                NCPCore.instance.database.run(
                    SaveProfileAction(
                        controller = accountController,
                        profile = it,
                        emitter = emitter
                    )
                )
            } ?: emitter.onError(AccountController.AccountErrors.currentAccountSettingsNotFound.error)
        }
        ResponseModel<GetProfile.Response>(
            method = request.method,
            id = request.id,
            version = request.version,
            error = EndpointError.requestNetworkError
        ).error?.let {
            // tryOnError is used because the result branch may already have terminated the
            // emitter; on a terminated or disposed emitter it returns false instead of passing the
            // error to RxJava's global error handler as onError would.
            emitter.tryOnError(AccountController.AccountErrors.currentAccountNotFound.error)
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // body.string() reads the whole body into memory and can be called only once, so the text
        // is kept in a local and used for both logging and decoding.
        val responseBody = response.body?.string()
        Logger.log(networkController.TAG, "responseBody: $responseBody")
        // A non-2xx status is treated like a missing body: both reach the same network-error
        // fallback as onFailure.
        if (response.isSuccessful && responseBody != null) {
            try {
                // The anonymous TypeToken subclass keeps the full generic type
                // ResponseModel<GetProfile.Response>, which a plain class reference would erase,
                // so the adapter can build the nested response.
                val typeReference = object : TypeToken<ResponseModel<GetProfile.Response>>() {}
                when (val responseModel = networkController
                    .core
                    .json
                    .adapter<ResponseModel<GetProfile.Response>>(typeReference.type)
                    .fromJson(responseBody)
                ) {
                    // fromJson can return null, for example when the body is the JSON literal
                    // null; that case falls back to the network-error model.
                    null -> {
                        ResponseModel<GetProfile.Response>(
                            method = request.method,
                            id = request.id,
                            version = request.version,
                            error = EndpointError.requestNetworkError
                        ).result?.let { result ->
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
                        ResponseModel<GetProfile.Response>(
                            method = request.method,
                            id = request.id,
                            version = request.version,
                            error = EndpointError.requestNetworkError
                        ).error?.let {
                            emitter.tryOnError(AccountController.AccountErrors.currentAccountNotFound.error)
                        }
                    }
                    else -> {
                        // The server's own model is checked here, and any server error, whatever
                        // its code, is reported as currentAccountNotFound below.
                        responseModel.result?.let { result ->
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
                        responseModel.error?.let {
                            emitter.tryOnError(AccountController.AccountErrors.currentAccountNotFound.error)
                        }
                    }
                }
            } catch (ex: Exception) {
                // The try also covers the save and emitter calls above, so an exception thrown by
                // them, not only by decoding, lands here and runs the fallback checks.
                Logger.log("${networkController.TAG}:decode", ex, true)
                ResponseModel<GetProfile.Response>(
                    method = request.method,
                    id = request.id,
                    version = request.version,
                    error = EndpointError.requestNetworkError
                ).result?.let { result ->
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
                ResponseModel<GetProfile.Response>(
                    method = request.method,
                    id = request.id,
                    version = request.version,
                    error = EndpointError.requestNetworkError
                ).error?.let {
                    emitter.tryOnError(AccountController.AccountErrors.currentAccountNotFound.error)
                }
            }
        } else {
            // Reached when the status is outside 200..299 or the body is null.
            ResponseModel<GetProfile.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestNetworkError
            ).result?.let { result ->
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
            ResponseModel<GetProfile.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestNetworkError
            ).error?.let {
                emitter.tryOnError(AccountController.AccountErrors.currentAccountNotFound.error)
            }
        }
    }
}
