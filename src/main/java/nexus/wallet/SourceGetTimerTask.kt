/*
 * Fires when a descriptions request has waited too long. It reports requestTimeOutError on the
 * emitter and then cancels its own Timer. It also removes the request's entry from
 * network.requests by id and logs the method name.
 */
package nexus.wallet

import android.util.Log
import io.reactivex.rxjava3.core.ObservableEmitter
import java.util.Timer
import java.util.TimerTask
import kotlin.Pair
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import nexus.wallet.common.Descriptions
import nexus.wallet.common.Source
import nexus.wallet.methods.descriptions.DescriptionsGet
import nexus.wallet.methods.source.SourceGet

internal class SourceGetTimerTask(
    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val network: NetworkController,
    private val controller: WalletController,
    private val emitter: ObservableEmitter<Pair<Source, Descriptions>>,
    private val sourceResponse: SourceGet.Response?
) : TimerTask() {

    override fun run() {
        // The model is built with requestTimeOutError, so the error branch below signals the
        // emitter.
        val response = ResponseModel<DescriptionsGet.Response>(
            method = request.method,
            id = request.id,
            version = request.version,
            error = EndpointError.requestTimeOutError
        )
        response.result?.let { result ->
            result.descriptions.firstOrNull()?.let {
                emitter.onNext((sourceResponse as Source) to it)
            } ?: run {
                emitter.tryOnError(WalletController.WalletControllerError.descriptionsNotFound.error)
            }
        }
        response.error?.let { error ->
            Logger.log(error)
            // If the emitter has already terminated, tryOnError does not deliver the error.
            emitter.tryOnError(error)
        }
        // Calling Timer.cancel from inside a running task makes this execution the timer's last
        // one and lets its thread end.
        timer.cancel()
        // The entry is removed only after the emitter has been signalled.
        network.requests.remove(request.id)
        Log.e(network.TAG, "TimeOut: ${request.method}")
    }
}
