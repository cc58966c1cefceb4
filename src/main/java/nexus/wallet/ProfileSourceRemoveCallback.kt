/*
 * Handles the HTTP reply to a profile-source removal request on behalf of an Rx emitter. On a
 * successful reply with a body, the JSON is decoded into a ResponseModel. A decoded result is
 * passed, with the signed-in account, to ProfileSourceRemoveAction, which runs on the core
 * database and then emits and completes obs. A decoded error is logged and sent to obs. Transport
 * failures, non-2xx replies, missing bodies, null decodes and decode exceptions all build a model
 * with requestNetworkError and a null result, so in those cases only the error branch runs.
 */
package nexus.wallet

import io.reactivex.rxjava3.core.ObservableEmitter
import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import nexus.wallet.common.Intent
import nexus.wallet.methods.intent.profile.IntentProfileSourceRemove
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

internal class ProfileSourceRemoveCallback(
    private val networkController: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val walletController: WalletController,
    private val profileSource: String,
    private val obs: ObservableEmitter<Intent>) : Callback {
    /**
     * OkHttp calls this when the request could not be carried out at all, for example on a
     * connection failure or a cancellation.
     */
    override fun onFailure(call: Call, e: IOException) {
        Logger.log("${networkController.TAG}:onFailure", e, true)
        val response: ResponseModel<IntentProfileSourceRemove.Response> = ResponseModel(request.method, request.id, request.version, null, EndpointError.requestNetworkError)
        // This model has a null result, so this branch is skipped and only the error below reaches
        // obs.
        response.result?.let {
            walletController.core.currentAccount?.also { currentAccount ->
                NCPCore.instance.database.run(ProfileSourceRemoveAction(currentAccount, profileSource, obs, it, walletController))
            }
        }
        response.error?.let {
            Logger.log(it)
            obs.tryOnError(it)
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // The body can be read only once, so it is read here and the same string is used for both
        // logging and decoding.
        val responseData = response.body?.string()
        Logger.log(networkController.TAG, "responseBody: $responseData")
        // A 2xx status with an empty or missing body is treated the same as an HTTP failure.
        if (response.isSuccessful && responseData != null) {
            try {
                // The anonymous subclass of the token gives the adapter the parameterized
                // ResponseModel type, which is needed because generic types are erased at runtime.
                networkController.core.json.adapter<ResponseModel<IntentProfileSourceRemove.Response>>(object : ProfileSourceRemoveResponseType() {}.type).fromJson(responseData)?.also { responseModel ->
                    responseModel.result?.let {
                        // With no account, the result is dropped and obs gets an error instead.
                        walletController.core.currentAccount?.also { currentAccount ->
                            NCPCore.instance.database.run(ProfileSourceRemoveAction(currentAccount, profileSource, obs, it, walletController))
                        } ?: obs.tryOnError(IllegalStateException("No account is signed in"))
                    }
                    // If a reply carries an error, it is logged and sent to obs even after a
                    // result has been handled.
                    responseModel.error?.let {
                        Logger.log(it)
                        obs.tryOnError(it)
                    }
                } ?: run {
                    val responseModel: ResponseModel<IntentProfileSourceRemove.Response> = ResponseModel(request.method, request.id, request.version, null, EndpointError.requestNetworkError)
                    responseModel.result?.let {
                        walletController.core.currentAccount?.also { currentAccount ->
                            NCPCore.instance.database.run(ProfileSourceRemoveAction(currentAccount, profileSource, obs, it, walletController))
                        }
                    }
                    responseModel.error?.let {
                        Logger.log(it)
                        obs.tryOnError(it)
                    }
                }
            } catch (e: Exception) {
                // A malformed body that throws here is still reported to obs as
                // requestNetworkError, not as a decode error.
                Logger.log("${networkController.TAG}:decode", e, true)
                val responseModel: ResponseModel<IntentProfileSourceRemove.Response> = ResponseModel(request.method, request.id, request.version, null, EndpointError.requestNetworkError)
                responseModel.result?.let {
                    walletController.core.currentAccount?.also { currentAccount ->
                        NCPCore.instance.database.run(ProfileSourceRemoveAction(currentAccount, profileSource, obs, it, walletController))
                    }
                }
                responseModel.error?.let {
                    Logger.log(it)
                    obs.tryOnError(it)
                }
            }
        } else {
            // This covers non-successful HTTP statuses and successful replies that have no body.
            val responseModel: ResponseModel<IntentProfileSourceRemove.Response> = ResponseModel(request.method, request.id, request.version, null, EndpointError.requestNetworkError)
            responseModel.result?.let {
                walletController.core.currentAccount?.also { currentAccount ->
                    NCPCore.instance.database.run(ProfileSourceRemoveAction(currentAccount, profileSource, obs, it, walletController))
                }
            }
            responseModel.error?.let {
                Logger.log(it)
                obs.tryOnError(it)
            }
        }
    }
}
