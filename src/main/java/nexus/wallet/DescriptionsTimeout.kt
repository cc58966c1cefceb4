/*
 * Runs when a descriptions request has not answered in time. It settles the emitter with a
 * requestTimeOutError model, stops the timer and drops the request's entry from the controller's
 * request map.
 */
package nexus.wallet

import android.util.Log

import io.reactivex.rxjava3.core.ObservableEmitter

import java.util.Timer
import java.util.TimerTask

import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import nexus.wallet.common.Descriptions
import nexus.wallet.methods.descriptions.DescriptionsGet

/**
 * @suppress
 */
internal class DescriptionsTimeout(
    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val networkController: NetworkController,
    private val controller: WalletController,
    private val obs: ObservableEmitter<Array<Descriptions>>,
    private val language: String
) : TimerTask() {

    override fun run() {
        // The model is built with a null fourth argument and requestTimeOutError, then handled
        // like any reply, so the outcome reaches the emitter before cleanup.
        ResponseModel<DescriptionsGet.Response>(
            request.method,
            request.id,
            request.version,
            null,
            EndpointError.requestTimeOutError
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

        // Cancelling from inside a running task is allowed; this run finishes, and no further
        // tasks of this timer execute.
        timer.cancel()
        networkController.requests.remove(request.id)

        Log.e(networkController.TAG, "TimeOut: ${request.method}")
    }
}
