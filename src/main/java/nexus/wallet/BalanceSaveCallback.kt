/*
 * Each outcome of an OkHttp balance call is turned into a ResponseModel, which then goes through
 * the same result-then-error handling. Transport failures, unsuccessful statuses, empty bodies,
 * JSON that decodes to null and decoding exceptions all produce the same fallback model. That
 * fallback carries the request's method, id and version plus EndpointError.requestNetworkError.
 * The server's own error object can reach the log only on the decoded path.
 */
package nexus.wallet

import java.io.IOException

import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import nexus.wallet.methods.profile.ProfileSourceBalanceGet

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * OkHttp callback for a balance request. A decoded result is stored through BalanceSaver,
 * and every error is logged.
 */
class BalanceSaveCallback(
        private val networkController: NetworkController,
        private val request: EndpointRequestType<*, *>,
        private val profileSourceId: String,
        private val controller: WalletController

) : Callback {

    /**
     * OkHttp calls this when no response arrived at all. The exception is logged with its stack
     * before the fallback model is handled.
     */
    override fun onFailure(call: Call, e: IOException) {
        Logger.log(networkController.TAG + ":onFailure", e, true)
        ResponseModel<ProfileSourceBalanceGet.Response>(request.method, request.id, request.version, error = EndpointError.requestNetworkError).run {
            result?.run {
                NCPCore.instance.database.run(
                        BalanceSaver(profileSourceId, this, controller)
                )
            }
            error?.run(Logger::log)
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // A response body can be read only once, so it is kept as a string for both the log line
        // and decoding. The value is null when the response has no body.
        val responseBody = response.body?.string()
        Logger.log(networkController.TAG, "responseBody: $responseBody")
        // A non-2xx status or a missing body is reported as a network error without decoding, even
        // if the server sent an error payload.
        if (response.isSuccessful && responseBody != null) {
            try {
                val resType = BalanceResponseTypeToken().type
                // The Type from BalanceResponseTypeToken carries the generic arguments, so the
                // adapter builds the nested Response type rather than working from an erased raw
                // type.
                val modelResponse: ResponseModel<ProfileSourceBalanceGet.Response>? = networkController.core.json.adapter<ResponseModel<ProfileSourceBalanceGet.Response>>(resType).fromJson(responseBody)
                if (modelResponse != null) {
                    modelResponse.run {
                        // The result and the error are each handled if present, so a model that
                        // holds both is saved and also logged.
                        result?.run {
                            NCPCore.instance.database.run(
                                    BalanceSaver(profileSourceId, this, controller)
                            )
                        }
                        error?.run(Logger::log)
                    }
                } else {
                    // fromJson returned null, for instance for a body that is the literal JSON
                    // null. This case is treated like a failed request.
                    ResponseModel<ProfileSourceBalanceGet.Response>(request.method, request.id, request.version, error = EndpointError.requestNetworkError).run {
                        result?.run {
                            NCPCore.instance.database.run(
                                    BalanceSaver(profileSourceId, this, controller)
                            )
                        }
                        error?.run(Logger::log)
                    }
                }
            } catch (e: Exception) {
                // This catches decoding exceptions and anything thrown while dispatching the save,
                // then falls back to the network-error model.
                Logger.log(networkController.TAG + ":decode", e, true)
                ResponseModel<ProfileSourceBalanceGet.Response>(request.method, request.id, request.version, error = EndpointError.requestNetworkError).run {
                    result?.run {
                        NCPCore.instance.database.run(
                                BalanceSaver(profileSourceId, this, controller)
                        )
                    }
                    error?.run(Logger::log)
                }
            }
        } else {
            ResponseModel<ProfileSourceBalanceGet.Response>(request.method, request.id, request.version, error = EndpointError.requestNetworkError).run {
                result?.run {
                    NCPCore.instance.database.run(
                            BalanceSaver(profileSourceId, this, controller)
                    )
                }
                error?.run(Logger::log)
            }
        }

    }
}
