/*
 * Fires when a source-get request takes too long and reports requestTimeOutError on the emitter.
 * run builds an error model from the request's method, id and version. It passes any result to the
 * description lookup and any error to obs.onError, then cancels the timer and drops the request id
 * from networkController.requests.
 */
package nexus.wallet

import android.util.Log
import io.reactivex.rxjava3.core.ObservableEmitter
import java.util.Timer
import java.util.TimerTask
import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import nexus.wallet.common.Descriptions
import nexus.wallet.common.Source
import nexus.wallet.methods.source.SourceGet

internal class SourceGetPairTimeoutTask(private val request: EndpointRequestType<*, *>, private val timer: Timer, private val networkController: NetworkController, private val controller: WalletController, private val sourceId: String, private val obs: ObservableEmitter<Pair<Source, Descriptions>>): TimerTask() {
    override fun run() {

        val errorResponse = ResponseModel<SourceGet.Response>(
            request.method,
            request.id,
            request.version,
            error = EndpointError.requestTimeOutError
        )

        val response = errorResponse.result
        if (response != null) {
            controller.getDescription(sourceId, NCPCore.currentLanguage, SourceGetDescriptionsHandler(controller, obs, response))

        }

        val error = errorResponse.error
        if(error != null) {
            Logger.log(error)

            obs.onError(error)

        }

        // Timer.cancel discards any other tasks scheduled on this timer, while the task that is
        // running still completes.
        timer.cancel()

        // Runs only after the error has been emitted, so the pending entry keyed by this id is
        // removed last.
        networkController.requests.remove(request.id)

        Log.e(networkController.TAG, "TimeOut: ${request.method}")

    }
}
