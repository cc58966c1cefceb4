/*
 * Receives the HTTP reply for a descriptions request and turns every outcome into a ResponseModel
 * that is then handled the same way. A reply body is decoded with the DescriptionsCallbackToken
 * type. A transport failure, an unsuccessful status, a missing body, a null parse or a decode
 * exception each build a model with requestNetworkError instead. A model carrying descriptions is
 * written to the database through DescriptionsStore, which also emits the array and completes the
 * emitter; an empty list or a model error ends the stream with an error.
 */
package nexus.wallet

import io.reactivex.rxjava3.core.ObservableEmitter

import java.io.IOException

import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import nexus.wallet.common.Descriptions
import nexus.wallet.methods.descriptions.DescriptionsGet

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * @suppress
 */
internal class DescriptionsCallback(
    private val networkController: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val controller: WalletController,
    private val obs: ObservableEmitter<Array<Descriptions>>,
    private val language: String
) : Callback {

    /**
     * OkHttp calls this when the call fails at the transport level, for example on a lost
     * connection, a timeout or a cancellation, so no body is available here.
     */
    override fun onFailure(call: Call, e: IOException) {
        Logger.log("${networkController.TAG}:onFailure", e, true)
        // The fallback model is built from the request's method, id and version, with a null
        // fourth argument and requestNetworkError, and then goes through the same result and error
        // branches as a decoded reply.
        ResponseModel<DescriptionsGet.Response>(
            request.method,
            request.id,
            request.version,
            null,
            EndpointError.requestNetworkError
        ).run {
            // Any descriptions go through one shared database write; an empty array is reported as
            // descriptionsNotFound rather than emitted as an empty success.
            result?.run {
                if (descriptions.isNotEmpty()) {
                    try {
                        controller.core.database.run(
                            DescriptionsStore(this, obs, language)
                        )
                    } catch (ex: Exception) {
                        // A failed write is logged and sent with onError, which, unlike
                        // tryOnError, hands the exception to RxJava's global error handler if the
                        // subscriber is already gone.
                        Logger.log("WalletController", ex, true)
                        obs.onError(ex)
                    }
                } else obs.tryOnError(WalletController.WalletControllerError.descriptionsNotFound.error)
            }

            // This runs independently of the result branch; tryOnError delivers nothing and
            // returns false once the emitter has terminated or been disposed.
            error?.run {
                Logger.log(this)
                obs.tryOnError(this)
            }
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // string() reads and closes the body, so it can be consumed only once; the text is kept as
        // the receiver for logging and parsing.
        response.body?.string().run {
            Logger.log(networkController.TAG, "responseBody: $this")

            // A non-2xx status is treated as a network error even if the body holds a JSON error
            // object, because the body is not parsed in that case.
            if (response.isSuccessful && this != null) {
                try {
                    // The TypeToken subclass supplies the full generic type, so the adapter can
                    // decode the nested DescriptionsGet.Response.
                    networkController.core.json.adapter<ResponseModel<DescriptionsGet.Response>>(
                        DescriptionsCallbackToken().type
                    ).fromJson(this).run {
                        // fromJson can return null, for instance for a literal JSON null; that
                        // case falls through to the network-error model below.
                        if (this != null) {
                            result?.run {
                                if (descriptions.isNotEmpty()) {
                                    try {
                                        controller.core.database.run(
                                            DescriptionsStore(this, obs, language)
                                        )
                                    } catch (ex: Exception) {
                                        Logger.log("WalletController", ex, true)
                                        obs.onError(ex)
                                    }
                                } else obs.tryOnError(WalletController.WalletControllerError.descriptionsNotFound.error)
                            }

                            error?.run {
                                Logger.log(this)
                                obs.tryOnError(this)
                            }
                        } else {
                            ResponseModel<DescriptionsGet.Response>(
                                request.method,
                                request.id,
                                request.version,
                                null,
                                EndpointError.requestNetworkError
                            ).run {
                                result?.run {
                                    if (descriptions.isNotEmpty()) {
                                        try {
                                            controller.core.database.run(
                                                DescriptionsStore(this, obs, language)
                                            )
                                        } catch (ex: Exception) {
                                            Logger.log("WalletController", ex, true)
                                            obs.onError(ex)
                                        }
                                    } else obs.tryOnError(WalletController.WalletControllerError.descriptionsNotFound.error)
                                }

                                error?.run {
                                    Logger.log(this)
                                    obs.tryOnError(this)
                                }
                            }
                        }
                    }
                } catch (ex: Exception) {
                    // Malformed JSON lands here; it is logged under the controller's tag with a
                    // decode suffix and reported with requestNetworkError, not with a decode
                    // error.
                    Logger.log("${networkController.TAG}:decode", ex, true)
                    ResponseModel<DescriptionsGet.Response>(
                        request.method,
                        request.id,
                        request.version,
                        null,
                        EndpointError.requestNetworkError
                    ).run {
                        result?.run {
                            if (descriptions.isNotEmpty()) {
                                try {
                                    controller.core.database.run(
                                        DescriptionsStore(
                                            this,
                                            obs,
                                            language
                                        )
                                    )
                                } catch (ex: Exception) {
                                    Logger.log("WalletController", ex, true)
                                    obs.onError(ex)
                                }
                            } else obs.tryOnError(WalletController.WalletControllerError.descriptionsNotFound.error)
                        }

                        error?.run {
                            Logger.log(this)
                            obs.tryOnError(this)
                        }
                    }
                }
            } else {
                ResponseModel<DescriptionsGet.Response>(
                    request.method,
                    request.id,
                    request.version,
                    null,
                    EndpointError.requestNetworkError
                ).run {
                    result?.run {
                        if (descriptions.isNotEmpty()) {
                            try {
                                controller.core.database.run(
                                    DescriptionsStore(this, obs, language)
                                )
                            } catch (ex: Exception) {
                                Logger.log("WalletController", ex, true)
                                obs.onError(ex)
                            }
                        } else obs.tryOnError(WalletController.WalletControllerError.descriptionsNotFound.error)
                    }

                    error?.run {
                        Logger.log(this)
                        obs.tryOnError(this)
                    }
                }
            }
        }
    }
}
