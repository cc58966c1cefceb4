/*
 * Reports the outcome of an OkHttp profile request to an RxJava emitter of ProfileObject.
 * Transport failures, unreadable bodies, non-2xx replies, null decodes and decode exceptions each
 * become a ResponseModel with the request's method, id, version and a network error. Only a 2xx
 * reply with a readable body is decoded, through the core JSON adapter and the type captured by
 * ProfileGetResponseType. Every signal uses tryOnError, so an already disposed emitter gets
 * nothing and the error does not reach RxJava's global error handler.
 */
package nexus.wallet

import io.reactivex.rxjava3.core.ObservableEmitter

import java.io.IOException

import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import nexus.wallet.methods.profile.ProfileGet
import nexus.wallet.models.ProfileObject

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * OkHttp callback for a profile request. Each path builds one model: a result goes to
 * ProfileSaveAction on the database, and an error is logged and passed to the emitter.
 */
class ProfileGetResponseCallback(
    private val networkController: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val walletController: WalletController,
    private val emitter: ObservableEmitter<ProfileObject>,
): Callback
{
    override fun onFailure(
        call: Call,
        e: IOException
    )
    {
        // Reached both from OkHttp on a transport failure and from onResponse when reading the
        // body throws, so both cases report the same network error.
        Logger.log(networkController.TAG+":onFailure", e, true)
        ResponseModel<ProfileGet.Response?>(
            method = request.method,
            id = request.id,
            version = request.version,
            error = EndpointError.requestNetworkError,
        ).apply {
            result?.apply {
                NCPCore.instance.database.run(
                    ProfileSaveAction(
                        walletController,
                        this,
                        emitter
                    )
                )
            }
            error?.apply {
                Logger.log(this)
                emitter.tryOnError(this)
            }
        }
    }
    
    
    override fun onResponse(
        call: Call,
        response: Response
    )
    {
        val responseBody = response.body
        // string() reads the whole body once and closes it; an IOException while reading is routed
        // to onFailure, and the method returns so no second outcome is reported.
        val responseData = try { responseBody?.string() } catch (e: IOException) { onFailure(call, e); return }
        Logger.log(networkController.TAG, "responseBody: "+responseData)
        // isSuccessful means a status from 200 to 299; for example, a 404 with a JSON error body
        // is only logged above and is then reported as a network error, not decoded.
        if (response.isSuccessful && responseData != null)
        {
            try {
                val resType = ProfileGetResponseType().type
                networkController.core.json.adapter<ResponseModel<ProfileGet.Response>>(resType)
                    .fromJson(responseData)?.apply {
                        // result and error come from the decoded model and are checked separately,
                        // so a reply carrying both runs ProfileSaveAction and also signals the
                        // error.
                        result?.apply {
                            NCPCore.instance.database.run(
                                ProfileSaveAction(
                                    walletController,
                                    this,
                                    emitter
                                )
                            )
                        }
                        error?.apply {
                            Logger.log(this)
                            emitter.tryOnError(this)
                        }
                    }
                    
                    // Nothing decoded: report a network error instead
                    ?: ResponseModel<ProfileGet.Response>(
                        method = request.method,
                        id = request.id,
                        version = request.version,
                        error = EndpointError.requestNetworkError,
                    ).apply {
                        // This fallback has requestNetworkError as its error, so a null decode is
                        // reported as a network failure rather than the decode error
                        // ProfileGetDecodeAction uses.
                        result?.apply {
                            NCPCore.instance.database.run(
                                ProfileSaveAction(
                                    walletController,
                                    this,
                                    emitter
                                )
                            )
                        }
                        error?.apply {
                            Logger.log(this)
                            emitter.tryOnError(this)
                        }
                    }
            }
            catch (ex: Exception)
            {
                // Catches any exception from decoding or from the steps that use the decoded
                // model, and logs it under the tag with a :decode suffix before reporting a
                // network error.
                Logger.log(networkController.TAG+":decode", ex, true)
                ResponseModel<ProfileGet.Response?>(
                    method = request.method,
                    id = request.id,
                    version = request.version,
                    error = EndpointError.requestNetworkError,
                ).apply {
                    result?.apply {
                        NCPCore.instance.database.run(
                            ProfileSaveAction(
                                walletController,
                                this,
                                emitter
                            )
                        )
                    }
                    error?.apply {
                        Logger.log(this)
                        emitter.tryOnError(this)
                    }
                }
            }
        }
        else
        {
            // Reached for a non-2xx status or a null body; any body text has already been logged
            // above but is not decoded.
            ResponseModel<ProfileGet.Response?>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestNetworkError,
            ).apply {
                result?.apply {
                    NCPCore.instance.database.run(
                        ProfileSaveAction(
                            walletController,
                            this,
                            emitter
                        )
                    )
                }
                error?.apply {
                    Logger.log(this)
                    emitter.tryOnError(this)
                }
            }
        }
    }
}
