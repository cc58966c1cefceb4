/*
 * Timer task that ends a source-update descriptions request when no reply came in time. It builds
 * a requestTimeOutError response from the request's method, id and version, logs that error, stops
 * the timer, drops the request from the controller's pending requests and writes a timeout line to
 * the Android log.
 */
package nexus.wallet

import android.util.Log
import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import nexus.wallet.methods.descriptions.DescriptionsGet
import nexus.wallet.methods.notify.SourceUpdateNotify
import java.util.Timer
import java.util.TimerTask

internal class SourceUpdateTimeout(private val request: EndpointRequestType<*, *>,
                                   private val timer: Timer,
                                   private val controller: NetworkController,
                                   private val source: SourceUpdateNotify.Params): TimerTask() {
    override fun run() {
        val res = ResponseModel<DescriptionsGet.Response>(
            method = request.method,
            id = request.id,
            version = request.version,
            result = null,
            error = EndpointError.requestTimeOutError)
        res.result?.let {
            if (it.descriptions.isNotEmpty()) {
                NCPCore.instance.database.run(SourceInfoSaver(source, it))
            } else {
                Logger.log("WalletController:sourceUpdate", WalletController.WalletControllerError.descriptionsNotFound.error, true)
            }
        }
        res.error?.let {
            Logger.log(it)
        }
        // cancel() stops the whole Timer, discarding any other task scheduled on it, not only this
        // one.
        timer.cancel()
        // Removes the entry keyed by this request's id from the controller's pending requests.
        controller.requests.remove(request.id)
        Log.e(controller.TAG, "TimeOut: " + request.method)
    }
}
