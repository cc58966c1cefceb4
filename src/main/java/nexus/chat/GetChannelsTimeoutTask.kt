/*
 * TimerTask that ends a channels request that has waited too long. It builds a requestTimeOutError
 * response from the request's method, id and version and runs the usual result-then-error checks.
 * It then cancels the timer, drops the request's entry from networkController.requests and writes
 * a line to the Android error log.
 */
package nexus.chat

import nexus.core.methods.publicmethods.PublicChannel
import android.util.Log
import io.reactivex.rxjava3.core.ObservableEmitter
import java.util.Timer
import java.util.TimerTask
import nexus.chat.methods.chat.GetChannel
import nexus.chat.models.ChannelObject
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger

class GetChannelsTimeoutTask(
    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val networkController: NetworkController,
    private val emitter: ObservableEmitter<Array<PublicChannel>>
) : TimerTask() {

    override fun run() {
        val response = ResponseModel<GetChannel.Response>(
            method = request.method,
            id = request.id,
            version = request.version,
            error = EndpointError.requestTimeOutError
        )
        response.result?.let {
            emitter.onNext(it.channels)
            emitter.onComplete()
        }
        response.error?.let { Logger.log(it) }
        // Timer.cancel stops the whole Timer and discards all of its scheduled tasks, not just
        // this one.
        timer.cancel()
        // The entry is removed by request.id, the same id copied into the timeout response.
        networkController.requests.remove(request.id)
        Log.e(networkController.TAG, "TimeOut: ${request.method}")
    }
}
