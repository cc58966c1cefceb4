/*
 * Decodes a descriptions response delivered as raw text and settles the emitter from it. Missing
 * text, a null parse or a thrown exception all fall back to a model built with requestDecodeError.
 * A decoded model is handled as in the HTTP callback: descriptions are stored and emitted through
 * DescriptionsStore, an empty list becomes descriptionsNotFound, and a model error is passed to
 * tryOnError.
 */
package nexus.wallet

import io.reactivex.rxjava3.core.ObservableEmitter

import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger
import nexus.wallet.common.Descriptions
import nexus.wallet.methods.descriptions.DescriptionsGet

/**
 * @suppress
 */
internal class DescriptionsHandler(
    private val request: EndpointRequestType<*, *>,
    private val networkController: NetworkController,
    private val controller: WalletController,
    private val obs: ObservableEmitter<Array<Descriptions>>,
    private val language: String
) : (String?) -> Unit {

    override fun invoke(responseData: String?) {
        try {
            // The default decode-error model is created first; the outer elvis uses it whenever
            // responseData is null or the adapter returns null.
            ResponseModel<DescriptionsGet.Response>(
                request.method,
                request.id,
                request.version,
                null,
                EndpointError.requestDecodeError
            ).run {
                responseData?.run {
                    networkController.core.json.adapter<ResponseModel<DescriptionsGet.Response>>(
                        DescriptionsHandlerToken().type
                    ).fromJson(this).run {
                        this ?: this@run
                    }
                } ?: this
            }.run {
                // If a decoded model carries both descriptions and an error, both branches run,
                // and the emitter keeps only the first terminal event.
                result?.run {
                    if (descriptions.isNotEmpty()) {
                        // The write runs DescriptionsStore against the shared database; a write
                        // that throws is logged and sent through onError.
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
        } catch (ex: Exception) {
            // The last argument is false only when this request is the PostEndpointErrors method,
            // and the message falls back to the exception's string form when it is null.
            Logger.log(
                networkController.TAG,
                ex.message ?: "$ex",
                request.method,
                request.method != PostEndpointErrors.method
            )

            ResponseModel<DescriptionsGet.Response>(
                request.method,
                request.id,
                request.version,
                null,
                EndpointError.requestDecodeError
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
