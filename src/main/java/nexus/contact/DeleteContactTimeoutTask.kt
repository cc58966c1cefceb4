/*
 * Timer task that fails a single-contact delete request that did not answer in time. It builds a
 * requestTimeOutError ResponseModel from the request and passes that error to the emitter, which
 * ignores it if already disposed. It then cancels the shared timer, drops the request id from
 * networkController.requests and logs the method.
 */
package nexus.contact

import android.util.Log

import io.reactivex.rxjava3.core.ObservableEmitter

import java.util.Timer
import java.util.TimerTask

import nexus.contact.methods.DeleteContact
import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel

internal class DeleteContactTimeoutTask (
    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val networkController: NetworkController,
    private val localId: String,
    private val emitter: ObservableEmitter<Boolean>
) : TimerTask() {

    override fun run() {
        val response: ResponseModel<DeleteContact.Response> =
            ResponseModel(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestTimeOutError
            )

        response.result?.let {
            NCPCore.instance.database.run(DeleteContactAction(localId, emitter))
        }

        response.error?.let { err ->
            emitter.tryOnError(err)
        }

        // Cancelling the timer also discards any other task still scheduled on it.
        timer.cancel()
        networkController.requests.remove(request.id)
        Log.e(networkController.TAG, "TimeOut: ${request.method}")
    }
}
