/*
 * Runs when a validate-profile-source-topup request has had no reply in time. It signals a model
 * carrying requestTimeOutError on the emitter through tryOnError, which is skipped if the emitter
 * has already terminated. It then cancels its timer, removes the request id from the network
 * controller's pending requests and logs the method.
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
import nexus.wallet.methods.validate.ValidateProfileSourceTopup

internal class ValidateProfileSourceTopupTimeoutTask(
    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val networkController: NetworkController,
    private val emitter: ObservableEmitter<Any>
): TimerTask() {

    override fun run() {
        ResponseModel<ValidateProfileSourceTopup.Response>(
            method = request.method,
            id = request.id,
            version = request.version,
            error = EndpointError.requestTimeOutError
        ).apply {
            result?.let {
                emitter.onNext(it)
                emitter.onComplete()
            }
            error?.let {
                Logger.log(it)
                emitter.tryOnError(it)
            }
        }

        // Cancelling discards any other tasks still scheduled on this timer, while this run
        // completes.
        timer.cancel()
        // Removing the id ends the network controller's tracking of this request.
        networkController.requests.remove(request.id)
        Log.e(networkController.TAG, "TimeOut: ${request.method}")
    }
}
