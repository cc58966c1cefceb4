/*
 * Timer task that fails a pending update-participant-permissions request with requestTimeOutError
 * when it fires. After signalling the emitter, it cancels the whole Timer, which discards any
 * other tasks still scheduled on it. It then removes the request id from controller.requests.
 */
package nexus.chat

import android.util.Log
import io.reactivex.rxjava3.core.ObservableEmitter
import java.util.Timer
import java.util.TimerTask
import nexus.chat.methods.chat.UpdateParticipantPermissions
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger

class UpdatePermissionsTimeoutTask(
    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val controller: NetworkController,
    private val emitter: ObservableEmitter<Any>
) : TimerTask() {
    override fun run() {
        val errorResponse =
            ResponseModel<UpdateParticipantPermissions.Response>(
                request.method,
                request.id,
                request.version,
                null,
                EndpointError.requestTimeOutError
            )
        // The result is null here, so only the error branch below runs; tryOnError is ignored if a
        // response already ended the stream.
        errorResponse.result?.let {
            emitter.onNext(it)
            emitter.onComplete()
        }
        errorResponse.error?.also {
            Logger.log(it)
            emitter.tryOnError(it)
        }
        this.timer.cancel()
        controller.requests.remove(request.id)
        Log.e(controller.TAG, "TimeOut: " + request.method)
    }
}
